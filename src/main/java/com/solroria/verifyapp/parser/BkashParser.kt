/*
 * Turns bKash notification text into a ParsedNotification. parse first filters by package and by
 * direction, then three extractors each try their own regex list in order and keep the first
 * match. Only the amount is required; the sender and transaction ID may be null.
 */
package com.solroria.verifyapp.parser

/**
 * bKash notification parser.
 */
class BkashParser : NotificationParser {

    companion object {
        private const val BKASH_PACKAGE = "com.bKash.customerapp"

        /**
         * The first pattern that finds a match decides the amount, even if its capture then fails
         * to convert. Example: "Tk 1,250.50" captures "1,250.50", which becomes 1250.5.
         */
        private val AMOUNT_PATTERNS = listOf(
            Regex("""Tk\s*([\d,]+\.?\d*)""", RegexOption.IGNORE_CASE),
            Regex("""BDT\s*([\d,]+\.?\d*)""", RegexOption.IGNORE_CASE),
            Regex("""Taka\s*([\d,]+\.?\d*)""", RegexOption.IGNORE_CASE),
            Regex("""৳\s*([\d,]+\.?\d*)""")
        )

        /**
         * The bare-number fallback takes the first mobile number anywhere in the text, wherever it
         * appears.
         */
        private val SENDER_PATTERNS = listOf(
            Regex("""from\s+(01[3-9]\d{8})""", RegexOption.IGNORE_CASE),
            Regex("""from\s+(?:agent\s+)?(01[3-9]\d{8})""", RegexOption.IGNORE_CASE),
            Regex("""(01[3-9]\d{8})""")
        )

        /**
         * extractTxnId rejects captures shorter than four characters and moves on to the next
         * pattern.
         */
        private val TXN_PATTERNS = listOf(
            Regex("""Tr[xn]\.?\s*(?:ID|No)?\.?\s*[:.]?\s*([A-Z0-9]+)""", RegexOption.IGNORE_CASE),
            Regex("""TrxID\s+([A-Z0-9]+)""", RegexOption.IGNORE_CASE)
        )

        private val RECEIVED_KEYWORDS = listOf(
            "received", "cash in", "payment received", "refund"
        )
    }

    override fun canParse(packageName: String): Boolean {
        return packageName == BKASH_PACKAGE
    }

    override fun parse(text: String, packageName: String): ParsedNotification? {
        if (!canParse(packageName)) return null

        val textLower = text.lowercase()
        // A received keyword outweighs "sent", so text containing both is kept. Text containing
        // neither word is also kept.
        val isReceived = RECEIVED_KEYWORDS.any { it in textLower }
        if (!isReceived && "sent" in textLower) return null

        val amount = extractAmount(text)
        val sender = extractSender(text)
        val txnId = extractTxnId(text)

        // All three extractions run before this check, but only a missing or unconvertible amount
        // rejects the notification.
        if (amount == null) return null

        return ParsedNotification(
            amount = amount,
            sender = sender,
            txnId = txnId,
            method = "bkash",
            rawText = text,
            appPackage = packageName
        )
    }

    private fun extractAmount(text: String): Double? {
        for (pattern in AMOUNT_PATTERNS) {
            val match = pattern.find(text)
            if (match != null) {
                // A capture made only of commas becomes an empty string and converts to null. This
                // returns null at once; later patterns are never tried.
                val amountStr = match.groupValues[1].replace(",", "")
                return amountStr.toDoubleOrNull()
            }
        }
        return null
    }

    private fun extractSender(text: String): String? {
        for (pattern in SENDER_PATTERNS) {
            val match = pattern.find(text)
            if (match != null) return match.groupValues[1]
        }
        return null
    }

    private fun extractTxnId(text: String): String? {
        for (pattern in TXN_PATTERNS) {
            val match = pattern.find(text)
            if (match != null) {
                val id = match.groupValues[1]
                // If no pattern yields at least four characters, the ID is null.
                if (id.length >= 4) return id
            }
        }
        return null
    }
}
