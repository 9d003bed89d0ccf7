/*
 * A content-type function that ignores its item and always returns null.
 */
package app.temp.prototype.ui

internal object TransferContentTypeDefault : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
