/*
 * Serves fixed answers from a JDK HttpServer on a free loopback port and checks how UrlIntake.open
 * names accepted downloads and words its refusals, as well as CappedStream's limit and peek. The
 * second test starts TempTransferService on a slow link, cancels through TransferCenter in the
 * middle of the copy, and checks that the job ends CANCELLED and the vault has no file. serve
 * wraps each handler so that the exchange closes even when the handler throws.
 */
package app.temp.prototype.data

import android.content.Intent
import app.temp.prototype.transfer.TempTransferService
import app.temp.prototype.transfer.TransferCenter
import app.temp.prototype.transfer.TransferRequest
import app.temp.prototype.transfer.TransferState
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import app.temp.prototype.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Links reach a loopback server as files.example.test, mapped by the test JVM's hosts file. */
@RunWith(RobolectricTestRunner::class)
class LinkIntakeTest {
    /**
     * Port 0 takes a free port, which link reads back through server.address.port; the cached pool
     * lets the slow handler block without stalling other requests.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        start()
    }

    /**
     * Stops with no delay after each test.
     */
    @After
    fun stop() = server.stop(0)

    @Test
    fun linksAreAnsweredAsTheCodeSays() {
        serve("/doc") { exchange ->
            exchange.responseHeaders.add("Content-Disposition", "attachment; filename=\"report.pdf\"")
            reply(exchange, 200, "application/pdf", "%PDF-1.4")
        }
        // Context paths match by prefix, so /odd/ answers any name below it.
        serve("/odd/") { reply(it, 200, "application/pdf", "%PDF-1.4") }
        serve("/page") { reply(it, 200, "text/html", "<html><body>hi</body></html>") }
        serve("/blocked") { reply(it, 403, "text/plain", "no") }
        // Redirects to itself, so following it never reaches a final answer.
        serve("/loop") { exchange ->
            exchange.responseHeaders.add("Location", "/loop")
            exchange.sendResponseHeaders(302, -1)
        }

        val remote = UrlIntake.open(link("/doc"))
        assertEquals("report.pdf", remote.name)
        assertEquals("%PDF-1.4", remote.stream.readBytes().decodeToString())
        remote.close()
        // The name is percent-decoded, so %25 becomes %, while a + in a path stays a literal plus.
        assertEquals("50%off.pdf", UrlIntake.open(link("/odd/50%25off.pdf")).apply { close() }.name)
        assertEquals("a+b.pdf", UrlIntake.open(link("/odd/a+b.pdf")).apply { close() }.name)
        assertTrue(refusal(link("/page")).startsWith("That's a web page, not a file"))
        assertEquals("Source blocked direct access (403)", refusal(link("/blocked")))
        assertEquals("That link redirected too many times.", refusal(link("/loop")))
        // The same path reached through the bare loopback address is refused, while the host-name
        // links above are fetched.
        assertEquals(
            "TEMP won't download from that address.",
            refusal("http://127.0.0.1:${server.address.port}/doc"),
        )
        // A body past the cap fails even with no declared length; peeking reads nothing away.
        val capped = CappedStream("0123456789AB".byteInputStream(), 10)
        assertEquals("0123", capped.peek(4))
        // Reading all 12 bytes goes past the cap of 10 and throws; the message says 1 GB even with
        // this small cap.
        val over = assertThrows(IOException::class.java) { capped.readBytes() }
        assertEquals("That file is over 1 GB. TEMP didn't save it.", over.message)
    }

    @Test
    fun aLinkCancelledMidCopyEndsCancelledAndLeavesNoFile() {
        // Holds the handler after its first 4,096 bytes until the test releases it.
        val release = CountDownLatch(1)
        serve("/slow.bin") { exchange ->
            exchange.responseHeaders.add("Content-Type", "video/mp4")
            // A length of 0 sends the body chunked, so the client gets no size in advance.
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.apply { write(ByteArray(4096)); flush() }
            // Waits at most 10 s, so the handler ends even if the release never comes.
            release.await(10, TimeUnit.SECONDS)
            exchange.responseBody.write(ByteArray(4096))
        }
        val url = link("/slow.bin")
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, TempTransferService::class.java).putExtra(
            TempTransferService.EXTRA_REQUESTS,
            TempTransferService.encode(listOf(TransferRequest(null, url, url, imported = false))),
        )
        // Plays Android's part by starting the service with the encoded request.
        Robolectric.buildService(TempTransferService::class.java, intent).create().startCommand(0, 1)

        // The cancel is asked for only once the job is RUNNING while the handler is still held, so
        // it lands in the middle of the copy.
        waitFor { TransferCenter.running(url)?.state == TransferState.RUNNING }
        val id = TransferCenter.running(url)!!.id
        TransferCenter.requestCancel(id)
        // Releasing after the cancel lets the handler finish its second write instead of waiting
        // out the latch.
        release.countDown()
        waitFor { TransferCenter.jobs.value.first { it.id == id }.state == TransferState.CANCELLED }
        assertTrue(Vaults.get(app).state().files.none { it.name == "slow.bin" })
    }

    private fun link(path: String) = "http://files.example.test:${server.address.port}$path"

    private fun serve(path: String, handle: (HttpExchange) -> Unit) {
        server.createContext(path) { exchange ->
            try {
                // close in the finally block ends every exchange, even when a handler throws, so
                // the client is not left waiting.
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
    }

    private fun reply(exchange: HttpExchange, code: Int, type: String, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", type)
        // Declares the exact body length, so the client reads a fixed-length body.
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /**
     * Refusals surface as IllegalStateException; a null message becomes empty, which then fails
     * the comparisons.
     */
    private fun refusal(url: String): String =
        assertThrows(IllegalStateException::class.java) { UrlIntake.open(url) }.message.orEmpty()
}
