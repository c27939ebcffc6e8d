package com.solroria.verifyapp.parser

/**
 * Normalized parsed payment notification.
 */
data class ParsedNotification(
    val amount: Double?,
    val sender: String?,
    val txnId: String?,
    val method: String,
    val rawText: String,
    val appPackage: String,
    val timestamp: Long = System.currentTimeMillis()
)
