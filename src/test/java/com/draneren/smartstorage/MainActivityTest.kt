/*
 * Robolectric tests that play the Dart side against MainActivity's `backup` and `ml` channels,
 * using the start, send, device and wifi helpers and checking each reply's value, error code or
 * notImplemented flag. Backup tests place files under filesDir's backups and auto_restore folders
 * and check copies, timestamps and false or null replies on bad input. ML tests draw PNGs into a
 * temporary folder, QR codes with ZXing or text with AWT, and check recognizeBarcode and
 * recognizeText with no services, with GMS or with HMS installed. Each test calls device before
 * starting the activity it sends to.
 */
package com.draneren.smartstorage

import android.os.Looper
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Holds the generated images and the source and destination files; JUnit deletes the folder
     * after each test.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Drawn by textImage, and also the exact texts, in order, that recognizeText must give back.
     */
    private val lines = listOf("HELLO WORLD", "SMART STORAGE")

    private fun png(image: BufferedImage): String {
        // newFile throws if the name already exists, so nanoTime keeps names apart when a test
        // writes several images.
        val file = tmp.newFile("${System.nanoTime()}.png")
        ImageIO.write(image, "png", file)
        return file.path
    }

    /** A white image with each value drawn as a QR code, side by side. */
    private fun qrCodes(vararg values: String): String {
        // Each value gets its own 340 by 340 tile, so two values make a 680 by 340 image.
        val image = BufferedImage(340 * values.size, 340, BufferedImage.TYPE_INT_RGB)
        values.forEachIndexed { i, value ->
            val matrix = QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, 340, 340)
            for (x in 0 until 340) for (y in 0 until 340) {
                // Dark modules become black (0) and the rest white; the 340 * i offset places
                // value i in its own tile.
                image.setRGB(340 * i + x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
            }
        }
        return png(image)
    }

    private fun textImage(): BufferedImage {
        val image = BufferedImage(900, 300, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color.WHITE
        g.fillRect(0, 0, 900, 300)
        g.color = Color.BLACK
        g.font = Font("DejaVu Sans", Font.BOLD, 56)
        // Baselines fall at y 110 and 230, so line i sits inside the band from 120 * i + 20 to 120
        // * i + 140 that the recognizeText test measures.
        lines.forEachIndexed { i, line -> g.drawString(line, 40, 110 + 120 * i) }
        g.dispose()
        return image
    }

    /** The ink's height and width in rows from top until bottom. */
    private fun ink(image: BufferedImage, top: Int, bottom: Int): Pair<Int, Int> {
        // Only the low byte, blue, is read; on this black and white image it stands for
        // brightness.
        val dark = { x: Int, y: Int -> (image.getRGB(x, y) and 0xFF) < 128 }
        val rows = (top until bottom).filter { y -> (0 until image.width).any { dark(it, y) } }
        val cols = (0 until image.width).filter { x -> (top until bottom).any { dark(x, it) } }
        // Ink from row 70 through row 110 gives a height of 41; a band with no dark pixel throws,
        // because first() is called on an empty list.
        return Pair(rows.last() - rows.first() + 1, cols.last() - cols.first() + 1)
    }

    /**
     * The folder where uploadBackup writes its copies and where downloadBackup looks if there is
     * no auto_restore copy.
     */
    private fun backups(activity: MainActivity) = File(activity.filesDir, "backups")

    /** Sends a backup call and waits until its worker posts the reply, without running the main thread. */
    private fun sendUntilPosted(activity: MainActivity, method: String, args: Map<String, Any?>) {
        activity.flutterEngine!!.dartExecutor.binaryMessenger
            .send("com.draneren.smartstorage/backup", MethodCall(method, args), Reply())
        val deadline = System.currentTimeMillis() + 10_000
        // A reply posted by the worker leaves a message waiting, so the looper stops being idle;
        // the looper is never run, so the Reply passed here never completes.
        while (shadowOf(Looper.getMainLooper()).isIdle) {
            check(System.currentTimeMillis() < deadline) { "no reply to $method" }
            Thread.sleep(5)
        }
    }

    @Test
    fun uploadBackupCopiesTheFileIntoBackups() {
        val activity = start()
        val src = tmp.newFile("a.db").apply { writeText("first") }
        assertEquals(true, send(activity, "backup", "uploadBackup", mapOf("path" to src.path, "name" to "a.db")).value)
        assertEquals("first", File(backups(activity), "a.db").readText())

        // Without a name, or with a source that does not exist, the call answers false rather than
        // an error.
        assertEquals(false, send(activity, "backup", "uploadBackup", mapOf("path" to src.path)).value)
        assertEquals(false, send(activity, "backup", "uploadBackup", mapOf("path" to "/no/such.db", "name" to "b.db")).value)

        // The copy is done on the worker thread, before the reply reaches the main thread.
        sendUntilPosted(activity, "uploadBackup", mapOf("path" to src.path, "name" to "c.db"))
        assertEquals("first", File(backups(activity), "c.db").readText())
    }

    @Test
    fun downloadBackupPrefersTheAutoRestoreCopy() {
        val activity = start()
        // A freshly started activity may have no backups folder yet, so it is created before the
        // file is written.
        File(backups(activity).apply { mkdirs() }, "a.db").writeText("backup")
        val dest = File(tmp.root, "out.db")
        assertEquals(true, send(activity, "backup", "downloadBackup", mapOf("name" to "a.db", "dest" to dest.path)).value)
        assertEquals("backup", dest.readText())

        // Once a copy exists in auto_restore it wins over the one in backups, so dest now holds
        // "auto".
        File(File(activity.filesDir, "auto_restore").apply { mkdirs() }, "a.db").writeText("auto")
        assertEquals(true, send(activity, "backup", "downloadBackup", mapOf("name" to "a.db", "dest" to dest.path)).value)
        assertEquals("auto", dest.readText())

        assertEquals(false, send(activity, "backup", "downloadBackup", mapOf("name" to "none.db", "dest" to dest.path)).value)
        // Without dest the reply is false.
        assertEquals(false, send(activity, "backup", "downloadBackup", mapOf("name" to "a.db")).value)

        val worker = File(tmp.root, "worker.db")
        sendUntilPosted(activity, "downloadBackup", mapOf("name" to "a.db", "dest" to worker.path))
        assertEquals("auto", worker.readText())
    }

    @Test
    fun getBackupTimestampGivesTheLastChangeInLocalTime() {
        val activity = start()
        // A whole number of seconds, since the expected pattern has no milliseconds.
        val time = 1_700_000_001_000L
        File(backups(activity).apply { mkdirs() }, "a.db").apply { writeText("x") }.setLastModified(time)
        // Built in the system default zone, so the check holds whatever zone the test runs in.
        val expected = LocalDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"))
        assertEquals(expected, send(activity, "backup", "getBackupTimestamp", mapOf("name" to "a.db")).value)

        val missing = send(activity, "backup", "getBackupTimestamp", mapOf("name" to "none.db"))
        // A missing file still gets an answer, and its value is null.
        assertTrue(missing.done)
        assertNull(missing.value)
    }

    @Test
    fun isWiFiConnectedFollowsTheActiveNetwork() {
        val activity = start()
        // wifi changes the active network after start, so each reply follows the state at the time
        // of that call.
        wifi(true)
        assertEquals(true, send(activity, "backup", "isWiFiConnected").value)
        wifi(false)
        assertEquals(false, send(activity, "backup", "isWiFiConnected").value)
    }

    @Test
    fun serviceChecksFollowTheInstalledPackages() {
        val without = start()
        assertEquals(false, send(without, "ml", "isGmsAvailable").value)
        assertEquals(false, send(without, "ml", "isHmsAvailable").value)

        device(hms = true)
        val withHms = start()
        assertEquals(false, send(withHms, "ml", "isGmsAvailable").value)
        assertEquals(true, send(withHms, "ml", "isHmsAvailable").value)
        // HMS stays installed here, so this third activity sees both services.
        device(gms = true)
        assertEquals(true, send(start(), "ml", "isGmsAvailable").value)
    }

    @Test
    fun isAvailableAndPlayShutterSoundAnswerAtOnce() {
        val activity = start()
        assertEquals(true, send(activity, "ml", "isAvailable").value)
        // Answers success with a null value, not notImplemented.
        val shutter = send(activity, "ml", "playShutterSound")
        assertFalse(shutter.notImplemented)
        assertNull(shutter.value)
    }

    @Test
    fun unknownMethodsAreNotImplemented() {
        val activity = start()
        // Each channel answers notImplemented for a method it does not handle.
        assertTrue(send(activity, "ml", "translate").notImplemented)
        assertTrue(send(activity, "backup", "deleteBackup").notImplemented)
    }

    @Test
    fun recognizeBarcodeWithNoServicesUsesTheZxingChain() {
        val activity = start()
        assertEquals(listOf("https://example.com/box/17"), send(activity, "ml", "recognizeBarcode", mapOf("path" to qrCodes("https://example.com/box/17"))).value)
        // With no path argument the call is an error, not an empty list.
        assertEquals("NULL_PATH", send(activity, "ml", "recognizeBarcode").errorCode)
    }

    @Test
    fun recognizeTextWithGmsGivesEachLineWithHeightAndArea() {
        device(gms = true)
        val activity = start()
        val image = textImage()
        @Suppress("UNCHECKED_CAST")
        val found = send(activity, "ml", "recognizeText", mapOf("path" to png(image))).value as List<Map<String, Any>>
        assertEquals(lines, found.map { it["text"] })
        found.forEachIndexed { i, line ->
            val (inkHeight, inkWidth) = ink(image, 120 * i + 20, 120 * i + 140)
            // Height is the line's ink height over the image height of 300, so 42 pixels give
            // 0.14, within 4 pixels.
            assertEquals(inkHeight / 300.0, line["height"] as Double, 4 / 300.0)
            // Area is the ink box over the whole 900 by 300 image, so a 42 by 500 box gives about
            // 0.078.
            assertEquals(inkHeight * inkWidth / (900.0 * 300), line["area"] as Double, 0.01)
        }
        // An unreadable path gives OCR_ERROR, while a missing path gives NULL_PATH.
        assertEquals("OCR_ERROR", send(activity, "ml", "recognizeText", mapOf("path" to "/no/such.png")).errorCode)
        assertEquals("NULL_PATH", send(activity, "ml", "recognizeText").errorCode)
    }

    @Test
    fun recognizeBarcodeWithGmsGivesEveryCode() {
        device(gms = true)
        val found = send(start(), "ml", "recognizeBarcode", mapOf("path" to qrCodes("box-1", "box-2"))).value as List<*>
        // Compared as sets, since the order in which the two side-by-side codes are found is not
        // checked.
        assertEquals(setOf("box-1", "box-2"), found.toSet())
    }

    @Test
    fun recognizeTextWithHmsOnlyGivesTextMaps() {
        device(hms = true)
        val found = send(start(), "ml", "recognizeText", mapOf("path" to png(textImage()))).value
        // With HMS only, each map holds just the text, with no height or area.
        assertEquals(lines.map { mapOf("text" to it) }, found)
    }

    @Test
    fun recognizeBarcodeWithHmsOnlyGivesEveryCode() {
        device(hms = true)
        val found = send(start(), "ml", "recognizeBarcode", mapOf("path" to qrCodes("box-1", "box-2"))).value as List<*>
        assertEquals(setOf("box-1", "box-2"), found.toSet())
    }
}
