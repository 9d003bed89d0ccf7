/*
 * Checks each route out of the vault: a kept copy in MediaStore, the view and share intents from
 * Keeper, the documents provider's child list and thumbnails, the cloud media provider behind the
 * photo picker, and the share shortcut that follows a session. Files go in through the
 * repository's importStream, and the view model's messages are awaited by idling the main looper.
 * setUp gives each test its own app from freshApp.
 */
package app.temp.prototype.data

import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.CloudMediaProviderContract
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.core.content.pm.ShortcutManagerCompat
import app.temp.core.Origin
import app.temp.core.TempFile
import app.temp.prototype.MainActivity
import app.temp.prototype.TempApplication
import app.temp.prototype.TempViewModel
import app.temp.prototype.freshApp
import app.temp.stubs.StubMediaProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.xmlpull.v1.XmlPullParser
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException

/** Keep, open, the pickers and direct share: what carries a TEMP file out of the app. */
@RunWith(RobolectricTestRunner::class)
class OutwardTest {
    /**
     * Reassigned before every test.
     */
    private lateinit var app: TempApplication

    @Before
    fun setUp() {
        app = freshApp()
    }

    /**
     * By default the content is the name's own bytes, so note.pdf holds the 8 bytes of "note.pdf";
     * the size passed is that length, and null gives no expiry.
     */
    private fun add(name: String, mime: String, bytes: ByteArray = name.toByteArray()): TempFile =
        app.repository.importStream(name, mime, Origin.FIRST, null, bytes.size.toLong(), { bytes.inputStream() })

    /**
     * Waits up to 5 s for a message other than null or old, idling the main looper every 10 ms; it
     * returns whatever is there at the deadline, so a timeout shows up as a failed comparison.
     */
    private fun TempViewModel.awaitMessage(old: String? = null): String? {
        val deadline = System.currentTimeMillis() + 5_000
        while (state.value.message in setOf(null, old) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
        }
        return state.value.message
    }

    @Test
    fun keepSavesOneRealCopyIntoPicturesTemp() {
        // MediaStore writes go to the stub, which the query below reads back.
        Robolectric.setupContentProvider(StubMediaProvider::class.java, "media")
        val bytes = byteArrayOf(1, 2, 3, 4)
        val file = add("cat.jpg", "image/jpeg", bytes)
        val vm = TempViewModel(app)
        vm.keep(file.id)
        assertEquals("Saved a copy to Pictures/TEMP", vm.awaitMessage())
        val uri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        app.contentResolver.query(uri, null, null, null, null)!!.use {
            assertEquals(1, it.count); it.moveToFirst()
            assertEquals("Pictures/TEMP", it.getString(it.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)))
            // IS_PENDING of 0 means the entry was published after it was written.
            assertEquals(0, it.getInt(it.getColumnIndexOrThrow(MediaStore.MediaColumns.IS_PENDING)))
            assertEquals(4L, it.getLong(it.getColumnIndexOrThrow("bytes")))
        }
        // A second keep reports the earlier copy; the first message is passed as old so that the
        // wait skips it.
        vm.keep(file.id)
        assertEquals("Already saved to Pictures/TEMP", vm.awaitMessage("Saved a copy to Pictures/TEMP"))
    }

    @Test
    fun openHandsOutAReadOnlyUriThatReadsTheFile() {
        val file = add("note.pdf", "application/pdf")
        val chooser = Keeper.viewIntent(app, file)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data!!
        assertArrayEquals("note.pdf".toByteArray(), app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
        // Opening the URI for writing fails with FileNotFoundException.
        assertTrue(runCatching { app.contentResolver.openOutputStream(uri) }.exceptionOrNull() is FileNotFoundException)
        // Only the app picked in the chooser gets the read grant, through the intent's own flag.
        val granted = mutableListOf<String>()
        // Records every explicit grantUriPermission call that Keeper makes through this context.
        val recording = object : ContextWrapper(app) {
            override fun grantUriPermission(toPackage: String, uri: Uri, modeFlags: Int) { granted += toPackage }
        }
        val share = Keeper.shareIntent(recording, file)
        Keeper.viewIntent(recording, file)
        assertEquals(emptyList<String>(), granted)
        // The share intent carries the read-grant flag instead.
        assertTrue(share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun documentsListLiveFilesNewestFirst() {
        val older = add("a.txt", "text/plain")
        // Keeps the two addedAt values apart, so the newest-first order is fixed.
        Thread.sleep(5)
        val newer = add("b.txt", "text/plain")
        val gone = add("c.txt", "text/plain")
        // c.txt is removed, so only the two live files are listed.
        app.repository.removeToGone(gone.id)
        // The authority is the package name plus .documents, and root is the parent document id.
        val children = DocumentsContract.buildChildDocumentsUri("${app.packageName}.documents", "root")
        // Passing a Bundle picks the query overload that takes query arguments.
        val ids = app.contentResolver.query(children, null, Bundle(), null)!!.use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        }
        assertEquals(listOf(newer.id, older.id), ids)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun anImageGetsAThumbnailThatThePickerServes() {
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val image = add("big.png", "image/png", png)
        // thumb gives the thumbnail's file, which appears later, so the loop polls up to 5 s for
        // it.
        val thumb = app.repository.thumb(image.id)
        val deadline = System.currentTimeMillis() + 5_000
        while (!thumb.exists() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        val served = Robolectric.buildContentProvider(TempDocumentsProvider::class.java).create().get()
            .openDocumentThumbnail(image.id, null, null)
        val decoded = served.createInputStream().use { BitmapFactory.decodeStream(it) }
        // Sampled down by two until both sides are at most 512.
        assertEquals(300, decoded.width)
    }

    @Test
    fun photoPickerSeesImagesAndVideosOnly() {
        val image = add("a.png", "image/png")
        val video = add("b.mp4", "video/mp4")
        add("c.pdf", "application/pdf")
        // Past its expiry but not yet purged: no longer live, as in the documents provider.
        val expired = app.repository.importStream("d.png", "image/png", Origin.FIRST, System.currentTimeMillis() - 1, 1, { "d".byteInputStream() })
        // Enabled from API 33 on, where its base class exists.
        assertTrue(app.packageManager.getProviderInfo(ComponentName(app, TempCloudMediaProvider::class.java), 0).enabled)
        // The media query carries the collection id in its cursor extras and one row for each live
        // image or video.
        val ids = app.contentResolver.query(Uri.parse("content://${app.packageName}.cloudmedia/media"), null, Bundle(), null)!!.use { c ->
            assertEquals("temp", c.extras.getString(CloudMediaProviderContract.EXTRA_MEDIA_COLLECTION_ID))
            generateSequence { if (c.moveToNext()) c.getString(c.getColumnIndexOrThrow(CloudMediaProviderContract.MediaColumns.ID)) else null }.toSet()
        }
        assertEquals(setOf(image.id, video.id), ids)
        val media = { id: String -> Uri.parse("content://${app.packageName}.cloudmedia/media/$id") }
        val picker = Robolectric.buildContentProvider(TempCloudMediaProvider::class.java).create().get()
        // Neither the file nor its preview is served once it is no longer live.
        assertEquals(expired.id, runCatching { picker.openFile(media(expired.id), "r") }.exceptionOrNull()?.message)
        assertEquals(expired.id, runCatching { app.contentResolver.openAssetFileDescriptor(media(expired.id), "r") }.exceptionOrNull()?.message)
        // An open picker read is counted, so maintenance holds the file while it is read.
        picker.openFile(media(image.id), "r").use { assertEquals(1, Leases.count(image.id)) }
        // deleted_media answers with the same collection id.
        app.contentResolver.query(Uri.parse("content://${app.packageName}.cloudmedia/deleted_media"), null, Bundle(), null)!!.use {
            assertEquals("temp", it.extras.getString(CloudMediaProviderContract.EXTRA_MEDIA_COLLECTION_ID))
        }
    }

    @Test
    fun shareShortcutFollowsTheSession() {
        // Starting a session publishes one dynamic shortcut whose label comes from the session
        // name.
        app.repository.startSession("Trip")
        val shortcut = ShortcutManagerCompat.getDynamicShortcuts(app).single()
        assertEquals("Add to Trip", shortcut.longLabel)
        assertEquals(MainActivity::class.java.name, shortcut.intent.component!!.className)
        // The share sheet offers it only for a share target declared with its category.
        val info = app.packageManager.getActivityInfo(ComponentName(app, MainActivity::class.java), PackageManager.GET_META_DATA)
        // Reads the shortcuts XML declared in MainActivity's meta-data.
        val xml = info.loadXmlMetaData(app.packageManager, "android.app.shortcuts")!!
        val declared = mutableMapOf<String, String>()
        while (xml.next() != XmlPullParser.END_DOCUMENT) {
            // Flattens every attribute of every tag into a tag.attribute key; a repeated key keeps
            // its last value.
            if (xml.eventType == XmlPullParser.START_TAG) for (i in 0 until xml.attributeCount) declared["${xml.name}.${xml.getAttributeName(i)}"] = xml.getAttributeValue(i)
        }
        val expected = mapOf("share-target.targetClass" to MainActivity::class.java.name, "data.mimeType" to "*/*", "category.name" to ShareTargets.CATEGORY)
        // Map equality also fails on any extra declared attribute.
        assertEquals(expected, declared)
    }
}
