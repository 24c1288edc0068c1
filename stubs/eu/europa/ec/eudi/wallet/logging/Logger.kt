// Stand-in for the EU wallet core (its Android library needs an identity library that is not
// served): the logger the wallet reports to, one record at a time.
package eu.europa.ec.eudi.wallet.logging

fun interface Logger {
    fun log(record: Record)

    /** level: 1 error, 2 info, 3 debug. */
    data class Record(
        val level: Int,
        val message: String,
        val thrown: Throwable? = null,
        val sourceClassName: String? = null,
    )
}
