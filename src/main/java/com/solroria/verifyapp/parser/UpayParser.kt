/*
 * Turns a notification from one package into a ParsedNotification for incoming money, and returns
 * null for anything else. parse checks the package through canParse, drops outgoing messages, and
 * then tries each pattern list in order, keeping the first match. The amount is required. Sender
 * and transaction id may be null.
 */
package com.solroria.verifyapp.parser

class UpayParser : NotificationParser {

    companion object {
        private const val UPAY_PACKAGE = "bd.com.upay"

        private val AMOUNT_PATTERNS = listOf(
            Regex("""Tk\.?\s*([\d,]+\.?\d*)""", RegexOption.IGNORE_CASE),
            Regex("""BDT\s*([\d,]+\.?\d*)""", RegexOption.IGNORE_CASE)
        )
        /**
         * The second pattern is a fallback that picks up any mobile number anywhere in the text
         * when "from" is absent.
         */
        private val SENDER_PATTERNS = listOf(
            Regex("""from\s+(01[3-9]\d{8})""", RegexOption.IGNORE_CASE),
            Regex("""(01[3-9]\d{8})""")
        )
        private val TXN_PATTERNS = listOf(
            Regex("""TxnID\s+([A-Z0-9]+)""", RegexOption.IGNORE_CASE),
            Regex("""Ref[:.]\s*([A-Z0-9]+)""", RegexOption.IGNORE_CASE)
        )
        private val RECEIVED_KEYWORDS = listOf("received", "added", "cash in", "refund")
    }

    override fun canParse(packageName: String): Boolean = packageName == UPAY_PACKAGE

    override fun parse(text: String, packageName: String): ParsedNotification? {
        if (!canParse(packageName)) return null

        val lower = text.lowercase()
        val isReceived = RECEIVED_KEYWORDS.any { lower.contains(it) }
        // Text containing "sent" is dropped only when no received keyword matched, so "refund
        // sent" is still parsed.
        if (!isReceived && lower.contains("sent")) return null

        // Commas are removed before conversion, so "Tk 1,250.50" becomes 1250.5. If neither
        // pattern yields a number, the whole notification is rejected.
        val amount = AMOUNT_PATTERNS.firstNotNullOfOrNull { pattern ->
            pattern.find(text)?.groupValues?.get(1)?.replace(",", "")?.toDoubleOrNull()
        } ?: return null

        val senderPhone = SENDER_PATTERNS.firstNotNullOfOrNull { pattern ->
            pattern.find(text)?.groupValues?.get(1)
        }

        val transactionId = TXN_PATTERNS.firstNotNullOfOrNull { pattern ->
            pattern.find(text)?.groupValues?.get(1)?.takeIf { it.length >= 4 }
        }

        return ParsedNotification(
            amount = amount,
            sender = senderPhone,
            txnId = transactionId,
            method = "upay",
            rawText = text,
            appPackage = packageName
        )
    }
}
