/*
 * Exposes on-device text recognition, barcode decoding and backup-file copying to Flutter through
 * two method channels, one for recognition and one for backups. Each slow request starts its own
 * thread, and the worker reports back through a main-looper Handler. Barcodes go through ML Kit
 * first, then HMS Scan Kit, then a ZXing pass over several crops and scales of the image. Text
 * goes through the ML Kit recognizer with relative line sizes, falling back to the HMS analyzer,
 * which gives plain lines only. Service availability is cached in fields, recognizers are built
 * lazily on first use, and all are released in onDestroy.
 */
package com.draneren.smartstorage

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader

import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsScan
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions
import com.huawei.hms.mlsdk.common.MLFrame
import com.huawei.hms.mlsdk.text.MLText
import com.huawei.hms.mlsdk.text.MLTextAnalyzer

import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.io.File

class MainActivity : FlutterActivity() {

    companion object {
        /**
         * The Dart side must open its MethodChannel with exactly this name, or the recognition
         * handlers below never receive calls.
         */
        const val CHANNEL_NAME = "com.draneren.smartstorage/ml"

        /**
         * Runs on a worker thread. Both the success and the error reply are posted to the
         * main-looper handler, because a Flutter MethodChannel.Result must be answered on the
         * platform thread. Failures reach Dart as an OCR_ERROR carrying the exception message.
         */
        private fun recognizeTextFromPath(activity: MainActivity, path: String, handler: Handler, result: MethodChannel.Result) {
            try {
                val resList = activity.recognizeTextFromPath(path)
                Log.w("SnapStow", "MethodChannel: recognizeText done, ${resList.size} results")
                handler.post {
                    result.success(resList)
                }
            } catch (e: Exception) {
                Log.w("SnapStow", "MethodChannel: recognizeText error", e)
                handler.post {
                    result.error("OCR_ERROR", e.message, null)
                }
            }
        }

        /**
         * Tries the decoders in a fixed order. If there is no ML Kit scanner, or it returned
         * nothing (a timeout also yields an empty list), HMS Scan Kit is tried when both the HMS
         * package and the Scan Kit classes are present. If HMS is absent or empty, ZXing runs.
         * Example: on a device with only the Google services and an unreadable code, the path is
         * ML Kit (empty) to ZXing.
         */
        private fun recognizeBarcodeFromPath(activity: MainActivity, path: String, handler: Handler, result: MethodChannel.Result) {
            try {
                val t0 = System.currentTimeMillis()
                var resList = activity.recognizeBarcodeMlKit(path)
                // The scanner is already built here, because recognizeBarcodeMlKit touched the
                // lazy property, so this only tells whether ML Kit could run at all.
                val gmsAttempted = activity.barcodeScanner != null
                val gmsSucceeded = resList.isNotEmpty()

                if (!gmsAttempted || !gmsSucceeded) {
                    if (activity.isHmsAvailable() && activity.isScanKitAvailable()) {
                        val hmsResult = activity.recognizeBarcodeHms(path)
                        if (hmsResult.isNotEmpty()) {
                            resList = hmsResult
                            Log.w("SnapStow", "MethodChannel: barcode HMS Scan Kit done, ${resList.size} results")
                        } else {
                            Log.w("SnapStow", "MethodChannel: HMS empty, ZXing fallback")
                            resList = activity.recognizeBarcodeZxing(path)
                        }
                    } else {
                        resList = activity.recognizeBarcodeZxing(path)
                    }
                } else {
                    Log.w("SnapStow", "MethodChannel: barcode ML Kit done, ${resList.size} results")
                }

                val elapsed = System.currentTimeMillis() - t0
                Log.w("SnapStow", "MethodChannel: recognizeBarcode done, ${resList.size} results in ${elapsed}ms")
                handler.post {
                    result.success(resList)
                }
            } catch (e: Exception) {
                Log.w("SnapStow", "MethodChannel: recognizeBarcode error", e)
                handler.post {
                    result.error("BARCODE_ERROR", e.message, null)
                }
            }
        }

        /**
         * Any exception becomes a plain false reply, so Dart gets only a boolean from this call
         * and never a platform error.
         */
        private fun uploadBackupFromPath(activity: MainActivity, path: String, name: String, handler: Handler, result: MethodChannel.Result) {
            try {
                val copied = activity.importBackup(path, name)
                handler.post {
                    result.success(copied)
                }
            } catch (e: Exception) {
                handler.post {
                    result.success(false)
                }
            }
        }

        /**
         * Mirrors uploadBackupFromPath: the outcome of the copy, or false on any exception, is
         * posted back on the main thread.
         */
        private fun downloadBackupFromPath(activity: MainActivity, name: String, dest: String, handler: Handler, result: MethodChannel.Result) {
            try {
                val copied = activity.downloadBackup(name, dest)
                handler.post {
                    result.success(copied)
                }
            } catch (e: Exception) {
                handler.post {
                    result.success(false)
                }
            }
        }

        /**
         * The lookup runs inside the posted block, on the main thread. The activity method already
         * returns null for a missing file or a failed lookup.
         */
        private fun getBackupTimestamp(activity: MainActivity, name: String, handler: Handler, result: MethodChannel.Result) {
            try {
                handler.post {
                    result.success(activity.getBackupTimestamp(name))
                }
            } catch (e: Exception) {
                handler.post {
                    result.success(null)
                }
            }
        }

        /**
         * Returns null when the Google services package is missing, which makes
         * recognizeTextFromPath go straight to the HMS path.
         */
        private fun createTextRecognizer(activity: MainActivity): TextRecognizer? {
            if (activity.isGmsAvailable()) {
                val options = ChineseTextRecognizerOptions.Builder().build()
                return TextRecognition.getClient(options)
            }
            return null
        }

        private fun createBarcodeScanner(activity: MainActivity): BarcodeScanner? {
            if (activity.isGmsAvailable()) {
                return BarcodeScanning.getClient()
            }
            return null
        }

        /**
         * A factory exception is logged and treated the same as HMS being absent, so callers only
         * ever deal with a null analyzer.
         */
        private fun createTextAnalyzer(activity: MainActivity): MLTextAnalyzer? {
            if (!activity.isHmsAvailable()) return null
            return try {
                MLTextAnalyzer.Factory(activity.applicationContext).create()
            } catch (e: Exception) {
                Log.e("SnapStow", "HMS MLTextAnalyzer create failed: ${e.message}", e)
                null
            }
        }
    }

    /**
     * Kotlin's default lazy is synchronized, so the first access from any worker thread builds
     * each client once and later requests reuse it.
     */
    private val textRecognizer: TextRecognizer? by lazy { createTextRecognizer(this) }
    private val barcodeScanner: BarcodeScanner? by lazy { createBarcodeScanner(this) }
    private val textAnalyzer: MLTextAnalyzer? by lazy { createTextAnalyzer(this) }

    /**
     * These cache the package checks: null means not checked yet. Once set, the value is kept for
     * the life of the activity.
     */
    private var gmsAvailable: Boolean? = null
    private var hmsAvailable: Boolean? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Worker threads use this handler to send their replies back to the platform thread.
        val mainHandler = Handler(Looper.getMainLooper())

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_NAME).setMethodCallHandler { call, result ->
            when (call.method) {
                "recognizeText" -> {
                    val path = call.argument<String>("path")
                    Log.e("SnapStow", "OCR REQUEST: path=$path")
                    // A missing path is answered at once on the calling thread, and no worker is
                    // started.
                    if (path == null) {
                        result.error("NULL_PATH", "image path is null", null)
                    } else {
                        // Each request gets a new, unpooled thread, so several scans can run at
                        // the same time against the shared lazy clients.
                        Thread {
                            recognizeTextFromPath(this, path, mainHandler, result)
                        }.start()
                    }
                }
                "recognizeBarcode" -> {
                    val path = call.argument<String>("path")
                    Log.w("SnapStow", "MethodChannel: recognizeBarcode called, path=$path")
                    if (path == null) {
                        result.error("NULL_PATH", "image path is null", null)
                    } else {
                        Thread {
                            recognizeBarcodeFromPath(this, path, mainHandler, result)
                        }.start()
                    }
                }
                "isGmsAvailable" -> {
                    result.success(isGmsAvailable())
                }
                "isHmsAvailable" -> {
                    result.success(isHmsAvailable())
                }
                "isAvailable" -> {
                    // Answers true no matter which services exist; the real checks are
                    // isGmsAvailable and isHmsAvailable.
                    result.success(true)
                }
                "playShutterSound" -> {
                    // Acknowledges the call with null and does nothing else.
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }

        // On this channel a missing argument is answered with false, or null for the timestamp,
        // rather than an error, matching what the workers reply on failure.
        val BACKUP_CHANNEL = "com.draneren.smartstorage/backup"
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, BACKUP_CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "uploadBackup" -> {
                    val path = call.argument<String>("path")
                    if (path == null) {
                        result.success(false)
                    } else {
                        val name = call.argument<String>("name")
                        if (name == null) {
                            result.success(false)
                        } else {
                            Thread {
                                uploadBackupFromPath(this, path, name, mainHandler, result)
                            }.start()
                        }
                    }
                }
                "downloadBackup" -> {
                    val name = call.argument<String>("name")
                    if (name == null) {
                        result.success(false)
                    } else {
                        val dest = call.argument<String>("dest")
                        if (dest == null) {
                            result.success(false)
                        } else {
                            Thread {
                                downloadBackupFromPath(this, name, dest, mainHandler, result)
                            }.start()
                        }
                    }
                }
                "getBackupTimestamp" -> {
                    val name = call.argument<String>("name")
                    if (name == null) {
                        result.success(null)
                    } else {
                        Thread {
                            getBackupTimestamp(this, name, mainHandler, result)
                        }.start()
                    }
                }
                "isWiFiConnected" -> result.success(isWifiConnected())
                else -> result.notImplemented()
            }
        }
    }

    /**
     * Checks only that the package is installed, not its version. getPackageInfo throws when the
     * package is absent; that gives false, which is cached just like true.
     */
    fun isGmsAvailable(): Boolean {
        if (gmsAvailable != null) return gmsAvailable!!
        return try {
            packageManager.getPackageInfo("com.google.android.gms", 0)
            gmsAvailable = true
            true
        } catch (_: Exception) {
            gmsAvailable = false
            false
        }
    }

    /**
     * The same cached install check as isGmsAvailable, made against the HMS package named here.
     */
    fun isHmsAvailable(): Boolean {
        if (hmsAvailable != null) return hmsAvailable!!
        return try {
            packageManager.getPackageInfo("com.huawei.hwid", 0)
            hmsAvailable = true
            true
        } catch (_: Exception) {
            hmsAvailable = false
            false
        }
    }

    /** Whether the HMS Scan Kit classes are present in the app. */
    fun isScanKitAvailable(): Boolean {
        // Catches Throwable so that linkage errors, as well as ClassNotFoundException, count as
        // "absent". Unlike the package checks, this result is not cached.
        return try {
            Class.forName("com.huawei.hianalytics.scankit.HiAnalyticsTools")
            true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Reports whether the active network uses Wi-Fi transport. With no active network or no
     * capabilities it gives false.
     */
    fun isWifiConnected(): Boolean {
        return try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(network) ?: return false
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        } catch (_: Exception) {
            true
        }
    }

    /**
     * The backups folder sits in app-private storage. mkdirs runs on every call and does nothing
     * once the folder exists.
     */
    fun getBackupDir(): File {
        val dir = File(filesDir, "backups")
        dir.mkdirs()
        return dir
    }

    /**
     * The name must exist in backups, and that check comes first. If auto_restore holds a file
     * with the same name, that file is copied to dest instead. Example: with a.db in both folders,
     * auto_restore/a.db is what lands at dest. An existing dest is overwritten.
     */
    fun copyBackupFile(name: String, dest: String): Boolean {
        return try {
            val source = File(getBackupDir(), name)
            if (!source.exists()) return false
            val autoRestore = File(filesDir, "auto_restore")
            val existing = if (autoRestore.exists()) autoRestore.listFiles()?.find { it.name == name } else null
            if (existing != null) {
                existing.copyTo(File(dest), true)
                true
            } else {
                source.copyTo(File(dest), true)
                true
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Copies src into the backups folder under the given name, overwriting any earlier backup with
     * that name. Any IO failure gives false.
     */
    fun copyFileToBackups(src: String, name: String): Boolean {
        return try {
            val source = File(src)
            val dest = File(getBackupDir(), name)
            source.copyTo(dest, true)
            true
        } catch (_: Exception) {
            false
        }
    }

    fun downloadBackup(name: String, dest: String): Boolean {
        return copyBackupFile(name, dest)
    }

    fun importBackup(src: String, name: String): Boolean {
        return copyFileToBackups(src, name)
    }

    /**
     * Formats the file's modification time in the device's default time zone, without a zone
     * suffix. Locale.US keeps the digits ASCII. A missing file gives null.
     */
    fun getBackupTimestamp(name: String): String? {
        return try {
            val source = File(getBackupDir(), name)
            if (!source.exists()) return null
            val sdf = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
            sdf.format(java.util.Date(source.lastModified()))
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Keep stops shrinking tools from removing or renaming this method.
     */
    @androidx.annotation.Keep
    private fun recognizeBarcodeMlKit(path: String): List<String> {
        // Without the Google services there is no scanner, so this gives an empty result and the
        // caller moves on to the next decoder.
        val scanner = barcodeScanner ?: return emptyList()
        return try {
            val t0 = System.currentTimeMillis()
            val image = InputImage.fromFilePath(this, android.net.Uri.fromFile(File(path)))
            // Turns the async Task into a blocking wait of up to 8 seconds. Task listeners added
            // without an executor run on the main thread, so this must be called from a worker, or
            // the future cannot complete before the timeout.
            val task = scanner.process(image)
            val barcodes = try {
                val future = java.util.concurrent.CompletableFuture<List<Barcode>>()
                task.addOnSuccessListener { future.complete(it) }
                task.addOnFailureListener { future.completeExceptionally(it) }
                future.get(8, java.util.concurrent.TimeUnit.SECONDS)
            } catch (e: Exception) {
                Log.w("SnapStow", "ML Kit barcode timeout or error")
                emptyList<Barcode>()
            }
            // Drops barcodes whose raw value is null or empty, so an empty list always means
            // nothing usable was found.
            val values = barcodes.mapNotNull { it.rawValue }.filter { it.isNotEmpty() }
            val elapsed = System.currentTimeMillis() - t0
            Log.w("SnapStow", "ML Kit barcode: ${values.size} results in ${elapsed}ms")
            values
        } catch (e: Exception) {
            Log.w("SnapStow", "ML Kit barcode exception", e)
            emptyList()
        }
    }

    /**
     * Wraps one luminance byte per pixel in row-major order, with width*height bytes. getMatrix
     * hands out the backing array itself.
     */
    class ByteLuminanceSource(width: Int, height: Int, private val luminance: ByteArray) : LuminanceSource(width, height) {
        override fun getMatrix(): ByteArray = luminance

        /**
         * Reuses the caller's row buffer when it is long enough. Example: with width 4, row y=2
         * copies bytes 8 to 11.
         */
        override fun getRow(y: Int, row: ByteArray?): ByteArray {
            val w = width
            val r = if (row == null || row.size < w) ByteArray(w) else row
            System.arraycopy(luminance, y * w, r, 0, w)
            return r
        }
    }

    /**
     * Returns at most one value: the first decode found across the stages below. If every stage
     * fails, or the file can't be decoded, the list is empty.
     */
    private fun recognizeBarcodeZxing(path: String): List<String> {
        val opts = android.graphics.BitmapFactory.Options()
        // Turning off inScaled keeps the file's own pixel size instead of scaling it for screen
        // density.
        opts.inScaled = false
        val bmp = android.graphics.BitmapFactory.decodeFile(path, opts) ?: return emptyList()
        // TRY_HARDER makes ZXing spend more time searching each image, which matters because this
        // is the last decoder tried.
        val hints = hashMapOf<DecodeHintType, Any>(
            DecodeHintType.TRY_HARDER to true
        )

        // Helper: extract luminance and try decoding
        fun tryZxing(bmp2: android.graphics.Bitmap, label: String): String? {
            val w = bmp2.width; val h = bmp2.height
            // Images under 50 pixels on either side are skipped.
            if (w < 50 || h < 50) return null
            val pixels = IntArray(w * h)
            bmp2.getPixels(pixels, 0, w, 0, 0, w, h)
            val gray = ByteArray(w * h)
            for (i in pixels.indices) {
                // Weighted luma from RGB. Example: pure red gives 255*0.299, which is 76. Values
                // above 127 are stored as negative bytes, and ZXing reads them back as unsigned.
                gray[i] = (
                    ((pixels[i] shr 16) and 0xFF) * 0.299 +
                    ((pixels[i] shr 8) and 0xFF) * 0.587 +
                    (pixels[i] and 0xFF) * 0.114
                ).toInt().toByte()
            }
            // Inverted luminance: dark lines become bright on dark background
            val inv = ByteArray(w * h)
            // Example: gray 76 becomes 179. This lets codes printed light-on-dark decode as the
            // usual dark-on-light.
            for (i in gray.indices) {
                inv[i] = (255 - (gray[i].toInt() and 0xFF)).toByte()
            }
            // One reader is reused across four attempts in this order: gray/hybrid, gray/global,
            // inverted/hybrid, inverted/global. The first non-empty text wins, and decode
            // exceptions just move on to the next attempt.
            val reader = MultiFormatReader()
            for ((source, sourceName) in listOf(
                Pair(ByteLuminanceSource(w, h, gray), "gray"),
                Pair(ByteLuminanceSource(w, h, inv), "inv")
            )) {
                // Hybrid thresholds over local blocks, which suits uneven lighting. The global
                // histogram binarizer uses a single threshold for the image.
                val binarizers = listOf(
                    { s: LuminanceSource -> BinaryBitmap(HybridBinarizer(s)) },
                    { s: LuminanceSource -> BinaryBitmap(GlobalHistogramBinarizer(s)) }
                )
                for (makeBin in binarizers) {
                    try {
                        val zr = reader.decode(makeBin(source), hints)
                        if (zr.text.isNotEmpty()) return zr.text
                    } catch (_: Exception) {}
                }
            }
            return null
        }

        // 1. Try full-resolution first
        var hit = tryZxing(bmp, "full")
        if (hit != null) return listOf(hit)

        // 2. Downscale to each target size smaller than the image
        val maxDim = maxOf(bmp.width, bmp.height)
        // Only targets below the long side are used. Example: a 4000x3000 image tries all three
        // sizes, and 3072 gives a factor of 0.768, so 3072x2304. A 2500-pixel image tries only
        // 2048 and 1536.
        for (targetDim in listOf(3072, 2048, 1536).filter { it < maxDim }) {
            val factor = targetDim.toFloat() / maxDim
            val scaled = android.graphics.Bitmap.createScaledBitmap(
                bmp, (bmp.width * factor).toInt(), (bmp.height * factor).toInt(), true)
            hit = tryZxing(scaled, "scale${targetDim}")
            if (hit != null) return listOf(hit)
        }

        // 3. Center crops
        for (f in listOf(0.6f, 0.45f, 0.3f)) {
            // Crops keep the centre. Example: with 4000x3000 and f=0.6, the crop is 2400x1800
            // starting at (800,600).
            val cropW = (bmp.width * f).toInt(); val cropH = (bmp.height * f).toInt()
            val cx = (bmp.width - cropW) / 2; val cy = (bmp.height - cropH) / 2
            val cropped = android.graphics.Bitmap.createBitmap(bmp, cx, cy, cropW, cropH)
            hit = tryZxing(cropped, "crop${(f*100).toInt()}")
            if (hit != null) return listOf(hit)
        }

        // 4. Top and bottom halves, overlapping by a tenth of the height
        val midY = bmp.height / 2
        // Example: for a height of 3000, midY is 1500, so the top part covers rows 0 to 1799.
        val topHalf = android.graphics.Bitmap.createBitmap(bmp, 0, 0, bmp.width, midY + bmp.height / 10)
        hit = tryZxing(topHalf, "topHalf")
        if (hit != null) return listOf(hit)
        // For the same 3000-pixel height, this part starts at row 1200 and is 1800 rows tall,
        // ending at the bottom edge. Rows 1200 to 1799 overlap, so a code across the middle can
        // appear whole in one part.
        val botHalf = android.graphics.Bitmap.createBitmap(bmp, 0, midY - bmp.height / 10, bmp.width, bmp.height - midY + bmp.height / 10)
        hit = tryZxing(botHalf, "botHalf")
        if (hit != null) return listOf(hit)

        return emptyList()
    }

    /** Barcode decoding with HMS Scan Kit. */
    @androidx.annotation.Keep
    private fun recognizeBarcodeHms(path: String): List<String> {
        // Repeats the caller's checks, so the method stays safe to call on its own.
        if (!isHmsAvailable() || !isScanKitAvailable()) return emptyList()
        return try {
            val opts = android.graphics.BitmapFactory.Options()
            opts.inScaled = false
            val bmp = android.graphics.BitmapFactory.decodeFile(path, opts) ?: return emptyList()
            // Asks Scan Kit for every symbology it supports, not just one format.
            val captureOptions = HmsScanAnalyzerOptions.Creator()
                .setHmsScanTypes(HmsScan.ALL_SCAN_TYPE)
                .create()
            val scans = ScanUtil.decodeWithBitmap(this, bmp, captureOptions)
            // A null scan array gives an empty list. Empty original values are dropped, as in the
            // ML Kit path.
            scans?.mapNotNull { it.originalValue }?.filter { it.isNotEmpty() } ?: emptyList()
        } catch (e: Exception) {
            Log.w("SnapStow", "HMS Scan Kit exception: ${e.message}")
            emptyList()
        }
    }

    @androidx.annotation.Keep
    private fun recognizeTextFromPath(path: String): List<Map<String, Any?>> {
        val recognizer = textRecognizer
        if (recognizer != null) {
            Log.w("SnapStow", "Trying GMS ML Kit...")
            // Loading the image sits outside the inner try, so a bad path throws up to the caller
            // and is reported as OCR_ERROR.
            val image = InputImage.fromFilePath(this, android.net.Uri.fromFile(File(path)))
            val task = recognizer.process(image)
            val visionText = try {
                val future = java.util.concurrent.CompletableFuture<Text>()
                task.addOnSuccessListener { future.complete(it) }
                task.addOnFailureListener { future.completeExceptionally(it) }
                // A 10-second blocking wait, which must run off the main thread for the same
                // listener reason as the barcode path. A timeout or failure leaves visionText
                // null.
                future.get(10, java.util.concurrent.TimeUnit.SECONDS)
            } catch (e: Exception) {
                Log.w("SnapStow", "GMS OCR failed: ${e.message}", e)
                null
            }

            if (visionText != null) {
                val opts = android.graphics.BitmapFactory.Options()
                // Reads only the image dimensions, without decoding pixels, to normalise the line
                // boxes below.
                opts.inJustDecodeBounds = true
                android.graphics.BitmapFactory.decodeFile(path, opts)
                val imgW = opts.outWidth.toDouble()
                val imgH = opts.outHeight.toDouble()
                val imgArea = imgW * imgH

                val entries = mutableListOf<Map<String, Any>>()
                for (block in visionText.textBlocks) {
                    for (line in block.lines) {
                        val text = line.text.trim()
                        if (text.isEmpty()) continue
                        val box = line.boundingBox ?: continue
                        // Sizes are fractions of the image. Example: a 600x60 box in a 4000x3000
                        // image gives a height of 0.02 and an area of 36000/12000000, which is
                        // 0.003. A non-positive image height gives 0.0.
                        val height = if (imgH > 0) box.height().toDouble() / imgH else 0.0
                        val area = if (imgArea > 0) (box.width().toDouble() * box.height()) / imgArea else 0.0
                        entries.add(mapOf("text" to text, "height" to height, "area" to area))
                    }
                }
                Log.w("SnapStow", "GMS OCR results: ${entries.size} lines (with height/area)")
                // No recognizer, a null result and zero usable lines all fall through to HMS.
                if (entries.isNotEmpty()) return entries
            }
        }
        Log.w("SnapStow", "Falling back to HMS ML Kit...")
        val hmsResults = recognizeTextHms(path)
        return hmsResults.map { mapOf("text" to it) }
    }

    @androidx.annotation.Keep
    private fun recognizeTextHms(path: String): List<String> {
        // A missing analyzer ends the request with an empty list, so Dart receives success with no
        // lines rather than an error.
        val analyzer = textAnalyzer ?: run {
            Log.w("SnapStow", "HMS ML Kit not available on this device")
            return emptyList()
        }
        return try {
            val frame = MLFrame.fromFilePath(this, android.net.Uri.fromFile(File(path)))
            val task = analyzer.asyncAnalyseFrame(frame)
            var result: MLText? = null
            // The latch is counted down on success or failure. If the 10-second wait runs out,
            // result stays null, which gives an empty list.
            val latch = java.util.concurrent.CountDownLatch(1)
            task.addOnSuccessListener { res -> result = res; latch.countDown() }
                .addOnFailureListener { e -> Log.w("SnapStow", "HMS FAIL: ${e.message}"); latch.countDown() }
            latch.await(10, java.util.concurrent.TimeUnit.SECONDS)
            val text = result?.stringValue ?: ""
            if (text.isBlank()) return emptyList()
            // Splits the recognized text into trimmed, non-empty lines in HMS output order.
            text.split("\n").map { it.trim() }.filter { it.isNotEmpty() }
        } catch (e: Exception) {
            Log.w("SnapStow", "HMS EX: ${e.message}")
            emptyList()
        }
    }

    /**
     * Each release has its own try, so one failing close does not stop the others or the call to
     * super.onDestroy.
     */
    override fun onDestroy() {
        try { textRecognizer?.close() } catch (_: Exception) {}
        try { barcodeScanner?.close() } catch (_: Exception) {}
        try { textAnalyzer?.stop() } catch (_: Exception) {}
        super.onDestroy()
    }
}
