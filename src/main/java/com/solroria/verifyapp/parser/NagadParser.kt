/*
 * Turns Nagad notification text into a ParsedNotification. It uses the same flow as the bKash
 * parser: a package check, a direction filter, then first-match regex lists for amount, sender and
 * transaction ID. The patterns here also accept "Tk.", an "A/C" prefix before the sender and a
 * "Ref" reference. "add money" counts as incoming.
 */
package com.solroria.verifyapp.parser

/**
 * Nagad notification parser.
 */
class NagadParser : NotificationParser {

    companion object {
        private const val NAGAD_PACKAGE = "com.konasl.nagad"

        /**
         * The optional dot lets "Tk. 500" and "Tk500" both yield 500.0. Only the first matching
         * pattern is converted.
         */
        private val AMOUNT_PATTERNS = listOf(
            Regex("""Tk\.?\s*([\d,]+\.?\d*)""", RegexOption.IGNORE_CASE),
            Regex("""BDT\s*([\d,]+\.?\d*)""", RegexOption.IGNORE_CASE),
            Regex("""৳\s*([\d,]+\.?\d*)""")
        )

        /**
         * The first pattern skips an optional "A/C " before the number. Otherwise the first mobile
         * number anywhere in the text is used.
         */
        private val SENDER_PATTERNS = listOf(
            Regex("""from\s+(?:A/C\s+)?(01[3-9]\d{8})""", RegexOption.IGNORE_CASE),
            Regex("""(01[3-9]\d{8})""")
        )

        /**
         * These patterns are tried in order. A "Ref:" capture is used only when neither Txn form
         * gives an ID of four or more characters.
         */
        private val TXN_PATTERNS = listOf(
            Regex("""Txn\s*No\.?\s*[:.]?\s*([A-Z0-9]+)""", RegexOption.IGNORE_CASE),
            Regex("""TxnNo\s+([A-Z0-9]+)""", RegexOption.IGNORE_CASE),
            Regex("""Ref[.:]\s*([A-Z0-9]+)""", RegexOption.IGNORE_CASE)
        )

        private val RECEIVED_KEYWORDS = listOf(
            "received", "cash in", "add money", "refund"
        )
    }

    override fun canParse(packageName: String): Boolean {
        return packageName == NAGAD_PACKAGE
    }

    override fun parse(text: String, packageName: String): ParsedNotification? {
        if (!canParse(packageName)) return null

        val textLower = text.lowercase()
        val isReceived = RECEIVED_KEYWORDS.any { it in textLower }
        // Text is dropped only when it says "sent" and holds no received keyword.
        if (!isReceived && "sent" in textLower) return null

        val amount = extractAmount(text)
        val sender = extractSender(text)
        val txnId = extractTxnId(text)

        if (amount == null) return null

        return ParsedNotification(
            amount = amount,
            sender = sender,
            txnId = txnId,
            method = "nagad",
            rawText = text,
            appPackage = packageName
        )
    }

    private fun extractAmount(text: String): Double? {
        for (pattern in AMOUNT_PATTERNS) {
            val match = pattern.find(text)
            // A failed conversion returns null without trying later patterns, so the notification
            // is then rejected.
            if (match != null) return match.groupValues[1].replace(",", "").toDoubleOrNull()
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
                // Short captures fall through to the next pattern.
                if (id.length >= 4) return id
            }
        }
        return null
    }
}
