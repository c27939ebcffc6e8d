/*
 * Contract each payment app parser implements; ParserFactory dispatches by package.
 */
package com.solroria.verifyapp.parser

/**
 * Notification parser interface.
 */
interface NotificationParser {
    fun canParse(packageName: String): Boolean
    fun parse(text: String, packageName: String): ParsedNotification?
}
