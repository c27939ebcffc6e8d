package com.solroria.verifyapp.config

/**
 * Values match the lowercase method names ParserFactoryTest expects for each package.
 */
object AppConfig {
    /**
     * Package name of each supported payment app → the method name its parser reports.
     */
    val PAYMENT_PACKAGES = mapOf(
        "com.bKash.customerapp" to "bkash",
        "com.konasl.nagad" to "nagad",
        "com.dbbl.mbs.apps.main" to "rocket",
        "bd.com.upay" to "upay"
    )
}
