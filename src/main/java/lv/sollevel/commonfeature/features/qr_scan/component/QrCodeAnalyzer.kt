/*
 * Decodes QR codes from CameraX analysis frames, first with ML Kit and, when ML Kit yields no
 * value, with ZXing on the luminance plane at most once per ZXING_RETRY_INTERVAL_MS. analyze
 * drives each frame: it reports the largest ML Kit detection as a candidate box, then hands a
 * decoded value to onQrCodeScanned unless it matches the value delivered last. The ZXing path
 * copies the first plane into a packed array, rotates it by the frame's rotation, and tries the
 * full frame and a centered crop, each normal and inverted. close releases only the ML Kit
 * scanner, while analyze closes each frame itself.
 */
package lv.sollevel.commonfeature.features.qr_scan.component

import android.annotation.SuppressLint
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.ZoomSuggestionOptions
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.Binarizer
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.nio.ByteBuffer
import java.util.EnumMap

/**
 * A maxSupportedZoomRatio below 1 is raised to 1. onQrCandidate is called once per decoded frame,
 * with null when nothing is detected or the frame has no media image.
 */
class QrCodeAnalyzer(
    maxSupportedZoomRatio: Float,
    private val onZoomSuggested: (Float) -> Boolean,
    private val onQrCandidate: (QrCandidate?) -> Unit,
    private val onQrCodeScanned: (String) -> Unit
) : ImageAnalysis.Analyzer, AutoCloseable {

    private val mlKitScanner: BarcodeScanner = BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .enableAllPotentialBarcodes()
            .setZoomSuggestionOptions(
                ZoomSuggestionOptions.Builder { zoomRatio ->
                    onZoomSuggested(zoomRatio)
                }
                    .setMaxSupportedZoomRatio(maxSupportedZoomRatio.coerceAtLeast(1f))
                    .build()
            )
            .build()
    )

    /**
     * Shared by every reader built in decodeBitmap: QR only, the slower thorough search, and UTF-8
     * text.
     */
    private val decodeHints = EnumMap<DecodeHintType, Any>(DecodeHintType::class.java).apply {
        put(DecodeHintType.POSSIBLE_FORMATS, listOf(BarcodeFormat.QR_CODE))
        put(DecodeHintType.TRY_HARDER, true)
        put(DecodeHintType.CHARACTER_SET, Charsets.UTF_8.name())
    }

    /**
     * Only the latest delivered value is remembered, so the sequence A, B, A delivers all three.
     */
    private var deliveredValue: String? = null
    /**
     * Starts at 0, so the first frame where ML Kit finds no value runs ZXing at once.
     */
    private var lastZxingAttemptAt = 0L

    @SuppressLint("UnsafeOptInUsageError")
    override fun analyze(image: ImageProxy) {
        try {
            val mlKitResult = decodeWithMlKit(image)
            onQrCandidate(mlKitResult.candidate)

            val now = SystemClock.elapsedRealtime()
            // Example: ML Kit misses at 1000 ms and ZXing runs, a miss at 1200 skips ZXing, and a
            // miss at 1300 runs it again.
            val shouldTryZxing = mlKitResult.value == null && now - lastZxingAttemptAt >= ZXING_RETRY_INTERVAL_MS
            val value =
                mlKitResult.value
                    ?: if (shouldTryZxing) {
                        // Set before decoding, so a ZXing attempt that fails still starts the
                        // interval.
                        lastZxingAttemptAt = now
                        decodeWithZxing(image)
                    } else {
                        null
                    }
            // Each code is delivered once, not again in later frames; a different code (after one
            // the screen could not use) is delivered in turn.
            if (!value.isNullOrBlank() && value != deliveredValue) {
                deliveredValue = value
                // Parsed only so the log can show the scheme and length rather than the content.
                val parsedUri = Uri.parse(value)
                Log.i(
                    TAG,
                    "QR decoded scheme=${parsedUri.scheme} length=${value.length}"
                )
                onQrCodeScanned(value)
            }
        } catch (e: Exception) {
            // Any failure, including an ML Kit task failure rethrown by Tasks.await, drops this
            // frame only, and the next frame is tried normally.
            Log.e(
                TAG,
                "QR analysis failed: ${e.javaClass.simpleName}: ${e.message}",
                e
            )
        } finally {
            // Closed whatever happens, because CameraX holds back further frames until the proxy
            // is closed.
            image.close()
        }
    }

    private fun decodeWithMlKit(imageProxy: ImageProxy): MlKitResult {
        val mediaImage = imageProxy.image ?: return MlKitResult()
        val inputImage = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
        // Blocks the analysis thread until ML Kit finishes, which Tasks.await refuses to do on the
        // main thread.
        val barcodes = Tasks.await(mlKitScanner.process(inputImage))
        // Picks the largest box by area, computed in Long to avoid Int overflow; barcodes without
        // a box count as 0.
        val bestBarcode = barcodes.maxByOrNull {
            it.boundingBox?.let { bounds -> bounds.width().toLong() * bounds.height() } ?: 0L
        }
        val rotationDegrees = imageProxy.imageInfo.rotationDegrees
        val candidate = bestBarcode?.boundingBox?.let { bounds ->
            val metadataWidth = when (rotationDegrees) {
                // For 90 and 270 the sizes swap to match upright coordinates; a 640x480 frame at
                // 90 gives 480x640.
                90, 270 -> imageProxy.height
                else -> imageProxy.width
            }
            val metadataHeight = when (rotationDegrees) {
                90, 270 -> imageProxy.width
                else -> imageProxy.height
            }
            QrCandidate(
                left = bounds.left,
                top = bounds.top,
                right = bounds.right,
                bottom = bounds.bottom,
                imageWidth = metadataWidth,
                imageHeight = metadataHeight,
                hasRawValue = !bestBarcode.rawValue.isNullOrBlank()
            )
        }

        // Taken from the first barcode with a non-blank trimmed value, which need not be the
        // barcode chosen for the candidate.
        val value = barcodes
            .firstNotNullOfOrNull { barcode -> barcode.rawValue?.trim()?.takeIf(String::isNotBlank) }
            ?.also { Log.d(TAG, "QR decoded via ML Kit format=${describeFormats(barcodes)}") }

        return MlKitResult(value = value, candidate = candidate)
    }

    private fun decodeWithZxing(imageProxy: ImageProxy): String? {
        // Only the first plane, the Y plane of a YUV frame, is read.
        val plane = imageProxy.planes.firstOrNull() ?: return null
        val luminance = extractLuminance(
            planeBuffer = plane.buffer,
            width = imageProxy.width,
            height = imageProxy.height,
            rowStride = plane.rowStride,
            pixelStride = plane.pixelStride
        )
        // For 90 and 270 the returned width and height are swapped.
        val (rotatedData, rotatedWidth, rotatedHeight) = rotateLuminance(
            data = luminance,
            width = imageProxy.width,
            height = imageProxy.height,
            rotationDegrees = imageProxy.imageInfo.rotationDegrees
        )
        return decodeQr(rotatedData, rotatedWidth, rotatedHeight)?.trim()
    }

    // Tries the full frame and a centered crop, each in normal and inverted form.
    private fun decodeQr(
        data: ByteArray,
        width: Int,
        height: Int
    ): String? {
        // With ratio 0.72 a 1280x720 frame gives a 921x518 crop at left 179, top 101.
        val regions = listOf(
            DecodeRegion(0, 0, width, height),
            centerCrop(width, height, 0.72f)
        )

        for (region in regions) {
            val source = PlanarYUVLuminanceSource(
                data,
                width,
                height,
                region.left,
                region.top,
                region.width,
                region.height,
                false
            )

            // The list holds one factory, so each region gets exactly two attempts.
            for (binarizerFactory in listOf(::HybridBinarizer)) {
                decodeBitmap(source, binarizerFactory)?.takeIf { it.isNotBlank() }?.let { return it }

                // The inverted source covers light modules on a dark background.
                source.invert()?.let { invertedSource ->
                    decodeBitmap(invertedSource, binarizerFactory)?.takeIf { it.isNotBlank() }?.let { decoded ->
                        Log.d(TAG, "QR decoded via inverted ZXing region=$region")
                        return decoded
                    }
                }
            }
        }

        return null
    }

    private fun decodeBitmap(
        source: LuminanceSource,
        binarizerFactory: (LuminanceSource) -> Binarizer
    ): String? {
        return try {
            // A fresh reader per attempt uses the shared hints, which decodeWithState reads once
            // they are set.
            MultiFormatReader().apply {
                setHints(decodeHints)
            }.useReader { reader ->
                reader.decodeWithState(BinaryBitmap(binarizerFactory(source))).text
            }
        } catch (_: NotFoundException) {
            null
        }
    }

    private inline fun <T> MultiFormatReader.useReader(block: (MultiFormatReader) -> T): T {
        try {
            return block(this)
        } finally {
            reset()
        }
    }

    private fun extractLuminance(
        planeBuffer: ByteBuffer,
        width: Int,
        height: Int,
        rowStride: Int,
        pixelStride: Int
    ): ByteArray {
        // Absolute reads through the duplicate leave the plane buffer's own position untouched.
        val buffer = planeBuffer.duplicate()
        val output = ByteArray(width * height)
        var outputOffset = 0

        for (row in 0 until height) {
            // rowStride can exceed width because of row padding; with rowStride 704 and
            // pixelStride 1, row 2 column 5 is byte 1413.
            val rowStart = row * rowStride
            for (column in 0 until width) {
                output[outputOffset++] = buffer.get(rowStart + column * pixelStride)
            }
        }

        return output
    }

    private fun rotateLuminance(
        data: ByteArray,
        width: Int,
        height: Int,
        rotationDegrees: Int
    ): Triple<ByteArray, Int, Int> {
        // Normalizes negative angles so that -90 becomes 270; angles that are not multiples of 90
        // leave the data unrotated.
        return when (((rotationDegrees % 360) + 360) % 360) {
            90 -> Triple(
                rotate90(data, width, height),
                height,
                width
            )

            180 -> Triple(
                rotate180(data),
                width,
                height
            )

            270 -> Triple(
                rotate270(data, width, height),
                height,
                width
            )

            else -> Triple(data, width, height)
        }
    }

    private fun rotate90(
        data: ByteArray,
        width: Int,
        height: Int
    ): ByteArray {
        val rotated = ByteArray(data.size)
        var destinationIndex = 0
        // Rotates clockwise: source column x becomes output row x, read bottom to top, so in a 3x2
        // source the top-left pixel ends at the top-right.
        for (x in 0 until width) {
            for (y in height - 1 downTo 0) {
                rotated[destinationIndex++] = data[y * width + x]
            }
        }
        return rotated
    }

    private fun rotate180(data: ByteArray): ByteArray {
        val rotated = ByteArray(data.size)
        for (index in data.indices) {
            // Reversing the whole array is a 180 degree turn, and width and height stay the same.
            rotated[index] = data[data.lastIndex - index]
        }
        return rotated
    }

    private fun rotate270(
        data: ByteArray,
        width: Int,
        height: Int
    ): ByteArray {
        val rotated = ByteArray(data.size)
        var destinationIndex = 0
        // Rotates counterclockwise: the last source column becomes the first output row, so the
        // top-left pixel ends at the bottom-left.
        for (x in width - 1 downTo 0) {
            for (y in 0 until height) {
                rotated[destinationIndex++] = data[y * width + x]
            }
        }
        return rotated
    }

    private fun centerCrop(
        width: Int,
        height: Int,
        ratio: Float
    ): DecodeRegion {
        // The floor of 1 keeps the crop non-empty when a dimension times the ratio truncates to 0.
        val cropWidth = (width * ratio).toInt().coerceAtLeast(1)
        val cropHeight = (height * ratio).toInt().coerceAtLeast(1)
        val left = ((width - cropWidth) / 2).coerceAtLeast(0)
        val top = ((height - cropHeight) / 2).coerceAtLeast(0)
        return DecodeRegion(
            left = left,
            top = top,
            width = cropWidth.coerceAtMost(width),
            height = cropHeight.coerceAtMost(height)
        )
    }

    override fun close() {
        mlKitScanner.close()
    }

    private fun describeFormats(barcodes: List<Barcode>): String {
        // Prints each format as ML Kit's integer constant, such as [256] for a QR code.
        return barcodes.joinToString(prefix = "[", postfix = "]") { barcode ->
            barcode.format.toString()
        }
    }

    private data class DecodeRegion(
        val left: Int,
        val top: Int,
        val width: Int,
        val height: Int
    )

    private data class MlKitResult(
        val value: String? = null,
        val candidate: QrCandidate? = null
    )

    private companion object {
        private const val TAG = "QrCodeAnalyzer"
        /**
         * Limits the slower ZXing fallback to at most one attempt per 300 ms while ML Kit keeps
         * missing.
         */
        private const val ZXING_RETRY_INTERVAL_MS = 300L
    }
}
