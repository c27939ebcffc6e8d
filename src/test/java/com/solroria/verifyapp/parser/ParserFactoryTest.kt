/*
 * Feeds ParserFactory sample texts from each supported package and compares the outcome. fields
 * reduces a parse result to amount, sender, txnId and method, so one assertEquals checks all four,
 * and a null result means the text was rejected. The cases cover thousands separators, outgoing
 * and amount-less texts, a missing sender, a short transaction number before the real one, and an
 * unknown package.
 */
package com.solroria.verifyapp.parser

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class ParserFactoryTest {

    private fun fields(text: String, packageName: String) =
        ParserFactory.parse(text, packageName)?.let { listOf(it.amount, it.sender, it.txnId, it.method) }

    /**
     * "1,250.50" must parse to 1250.5 and "Tk. 1,000" to 1000.0, so commas and the "Tk." form are
     * part of what each app's wording exercises.
     */
    @Test
    fun parsesIncomingPaymentOfEachApp() {
        assertEquals(listOf(1250.5, "01712345678", "BKA1B2C3D4", "bkash"),
            fields("You have received Tk 1,250.50 from 01712345678. TrxID BKA1B2C3D4", "com.bKash.customerapp"))
        assertEquals(listOf(1000.0, "01812345678", "NGD7A8B9C0", "nagad"),
            fields("Money received Tk. 1,000 from 01812345678. TxnNo: NGD7A8B9C0", "com.konasl.nagad"))
        assertEquals(listOf(300.0, "01912345678", "RKT1234567", "rocket"),
            fields("Received Tk 300.00 from 01912345678. TxnId: RKT1234567", "com.dbbl.mbs.apps.main"))
        assertEquals(listOf(750.0, "01612345678", "UPY9876543", "upay"),
            fields("You have received Tk 750 from 01612345678. TxnID UPY9876543", "bd.com.upay"))
    }

    @Test
    fun dropsSentUnlessReceivedAndNoAmountAndSkipsShortTxnIds() {
        // An outgoing "sent … to" message yields no result.
        assertNull(fields("You have sent Tk 500 to 01712345678. TrxID BKA1B2C3D4", "com.bKash.customerapp"))
        // With no "from" in the text, sender is null while the amount and txnId are still parsed.
        assertEquals(listOf(200.0, null, "UPY5555555", "upay"),
            fields("Refund sent to you: Tk 200. TxnID UPY5555555", "bd.com.upay"))
        // A text with no amount is rejected even though it says "received".
        assertNull(fields("You have received money from 01712345678", "com.konasl.nagad"))
        // The two-character "12" after "Txn No:" is passed over, and the later "NGD7A8B9C0" is
        // taken as the txnId.
        assertEquals("NGD7A8B9C0", ParserFactory.parse("Received Tk 100. Txn No: 12 Ref: NGD7A8B9C0", "com.konasl.nagad")?.txnId)
    }

    @Test
    fun otherPackagesAreNotPaymentApps() {
        // Text the parser would accept is still rejected when the package is not a payment app.
        assertNull(fields("You have received Tk 500 from 01712345678", "com.whatsapp"))
        assertFalse(ParserFactory.isPaymentApp("com.whatsapp"))
        assertEquals("unknown", ParserFactory.getMethodFromPackage("com.whatsapp"))
        assertEquals("nagad", ParserFactory.getMethodFromPackage("com.konasl.nagad"))
    }
}
