/*
 * Wraps a list of URI strings; as a data class, equality compares the whole list.
 */
package app.temp.prototype

data class PendingShare(val uris: List<String>)
