/*
 * Sends a notification to the first parser in its list whose canParse accepts the package. It also
 * answers package lookups from AppConfig.PAYMENT_PACKAGES, separately from that list.
 */
package com.solroria.verifyapp.parser

import com.solroria.verifyapp.config.AppConfig

/**
 * Factory to get parser for any payment app.
 */
object ParserFactory {

    private val parsers = listOf(
        BkashParser(),
        NagadParser(),
        RocketParser(),
        UpayParser()
    )

    fun isPaymentApp(packageName: String): Boolean {
        return packageName in AppConfig.PAYMENT_PACKAGES
    }

    /**
     * Only the first accepting parser is asked, and its null result is returned without trying
     * later parsers.
     */
    fun parse(text: String, packageName: String): ParsedNotification? {
        for (parser in parsers) {
            if (parser.canParse(packageName)) {
                return parser.parse(text, packageName)
            }
        }
        return null
    }

    /**
     * Packages not listed in the map give "unknown".
     */
    fun getMethodFromPackage(packageName: String): String {
        return AppConfig.PAYMENT_PACKAGES[packageName] ?: "unknown"
    }
}
