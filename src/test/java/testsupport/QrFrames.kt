/*
 * Builds a camera frame showing a QR code, for tests that feed ImageProxy frames to a scanner.
 * Only the luminance plane is filled, and crop changes, close and EXIF population do nothing.
 */
package testsupport

import android.graphics.Matrix
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.nio.ByteBuffer

/** A camera frame (YUV, its luminance plane only, no media Image) showing [content] as a QR code, white around it. */
fun qrFrame(content: String, size: Int = 400): ImageProxy {
    val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size)
    // Row-major luminance: index i is x = i % size, y = i / size, so with size 400 index 401 is
    // (1, 1). Dark modules are 0 and light ones 0xFF.
    val luminance = ByteArray(size * size) { if (matrix[it % size, it / size]) 0 else 0xFF.toByte() }
    val plane = object : ImageProxy.PlaneProxy {
        // Row stride equal to size and pixel stride 1 mean the rows are packed with no padding.
        override fun getRowStride() = size
        override fun getPixelStride() = 1
        // Each call makes a fresh wrap, so every reader starts at position 0 on the same bytes.
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(luminance)
    }
    val info = object : ImageInfo {
        override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
        override fun getTimestamp() = 0L
        override fun getRotationDegrees() = 0
        override fun getSensorToBufferTransformMatrix() = Matrix()
        override fun populateExifData(exifBuilder: ExifData.Builder) = Unit
    }
    return object : ImageProxy {
        override fun close() = Unit
        override fun getCropRect() = Rect(0, 0, size, size)
        override fun setCropRect(rect: Rect?) = Unit
        override fun getFormat() = android.graphics.ImageFormat.YUV_420_888
        override fun getHeight() = size
        override fun getWidth() = size
        override fun getPlanes() = arrayOf<ImageProxy.PlaneProxy>(plane)
        override fun getImageInfo() = info
        override fun getImage(): Image? = null
    }
}
