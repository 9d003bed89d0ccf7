/*
 * Turns a per-file key function into a lookup by list index.
 */
package app.temp.prototype.ui

internal class FileItemKey(
    private val key: (Any) -> Any,
    private val items: List<app.temp.core.TempFile>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
