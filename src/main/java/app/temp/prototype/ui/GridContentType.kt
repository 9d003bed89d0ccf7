/*
 * Turns a per-file content-type function into a lookup by grid index.
 */
package app.temp.prototype.ui

internal class GridContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<app.temp.core.TempFile>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
