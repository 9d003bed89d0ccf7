/*
 * Canonical paths confine file operations to a root folder, throwing SecurityException otherwise.
 */
package app.temp.core

import java.io.File

object OwnedPaths {
    /** Throws unless [target] lies under [root]. */
    fun assertOwned(root: File, target: File) {
        // The trailing separator stops a sibling such as rootX from passing, and makes the root
        // itself fail.
        val rootPath = root.canonicalFile.path + File.separator
        val targetPath = target.canonicalFile.path
        if (!targetPath.startsWith(rootPath)) {
            throw SecurityException("Refusing to touch a file TEMP does not own")
        }
    }
}
