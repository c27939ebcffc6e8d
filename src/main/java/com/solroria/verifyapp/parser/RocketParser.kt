/*
 * Turns Rocket notification text into a ParsedNotification, with the extraction written inline in
 * parse. The amount is found first and missing amounts return early, so the sender and ID searches
 * run only for accepted text. Amounts are recognised only after "Tk" or "BDT".
 */
package com.solroria.verifyapp.parser

/**
 * Rocket notification parser.
 */
class RocketParser : NotificationParser {

    companion object {
        private const val ROCKET_PACKAGE = "com.dbbl.mbs.apps.main"

        private val AMOUNT_PATTERNS = listOf(
            Regex("""Tk\.?\s*([\d,]+\.?\d*)""", RegexOption.IGNORE_CASE),
            Regex("""BDT\s*([\d,]+\.?\d*)""", RegexOption.IGNORE_CASE)
        )

        private val SENDER_PATTERNS = listOf(
            Regex("""from\s+(01[3-9]\d{8})""", RegexOption.IGNORE_CASE),
            Regex("""(01[3-9]\d{8})""")
        )

        /**
         * The first and third patterns need a colon or dot before the ID. "Ref" needs whitespace.
         */
        private val TXN_PATTERNS = listOf(
            Regex("""TxnId[:.]\s*([A-Z0-9]+)""", RegexOption.IGNORE_CASE),
            Regex("""Ref\s+([A-Z0-9]+)""", RegexOption.IGNORE_CASE),
            Regex("""Tr[xn]\.?\s*(?:ID)?[:.]\s*([A-Z0-9]+)""", RegexOption.IGNORE_CASE)
        )

        private val RECEIVED_KEYWORDS = listOf(
            "received", "cash in", "refund"
        )
    }

    override fun canParse(packageName: String): Boolean {
        return packageName == ROCKET_PACKAGE
    }

    override fun parse(text: String, packageName: String): ParsedNotification? {
        if (!canParse(packageName)) return null

        val textLower = text.lowercase()
        val isReceived = RECEIVED_KEYWORDS.any { it in textLower }
        // Text is dropped only when it says "sent" without any received keyword.
        if (!isReceived && "sent" in textLower) return null

        var amount: Double? = null
        for (p in AMOUNT_PATTERNS) {
            // Unlike the other parsers, a capture that fails to convert leaves amount null and the
            // loop tries the next pattern. Example: "Tk ," gives null, so a later "BDT 300" gives
            // 300.0.
            amount = p.find(text)?.groupValues?.get(1)?.replace(",", "")?.toDoubleOrNull()
            if (amount != null) break
        }

        if (amount == null) return null

        var sender: String? = null
        for (p in SENDER_PATTERNS) {
            sender = p.find(text)?.groupValues?.get(1)
            if (sender != null) break
        }

        var txnId: String? = null
        for (p in TXN_PATTERNS) {
            val match = p.find(text)?.groupValues?.get(1)
            // IDs under four characters are skipped; if none qualifies the ID stays null.
            if (match != null && match.length >= 4) { txnId = match; break }
        }

        return ParsedNotification(amount = amount, sender = sender, txnId = txnId, method = "rocket", rawText = text, appPackage = packageName)
    }
}
