/*
 * Wraps a stream in a buffer and counts every byte handed out by read, throwing an IOException
 * once the running total passes max. peek looks ahead with mark and reset on that buffer, so bytes
 * it looks at are counted only when they are read for real.
 */
package app.temp.prototype.data

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream

/**
 * Reads [stream] through, failing once more than [max] bytes would be read, so a body with no
 * declared length still can't exceed the cap.
 */
class CappedStream(stream: InputStream, private val max: Long) : InputStream() {
    private val source = BufferedInputStream(stream)
    private var count = 0L

    override fun read(): Int {
        val byte = source.read()
        if (byte >= 0) counted(1)
        return byte
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val read = source.read(b, off, len)
        if (read > 0) counted(read)
        return read
    }

    override fun available(): Int = source.available()

    override fun close() = source.close()

    /** The first up-to-[n] bytes as text; they are read again by the next read. */
    fun peek(n: Int): String {
        source.mark(n)
        val head = ByteArray(n)
        var got = 0
        while (got < n) {
            val read = source.read(head, got, n - got)
            if (read < 0) break
            got += read
        }
        source.reset()
        return String(head, 0, got, Charsets.ISO_8859_1)
    }

    private fun counted(read: Int) {
        count += read
        // The check runs after the bytes are delivered, so exactly max bytes pass; with max 10,
        // reads of 6 and then 5 reach 11 and the second read throws.
        if (count > max) throw IOException("That file is over 1 GB. TEMP didn't save it.")
    }
}
