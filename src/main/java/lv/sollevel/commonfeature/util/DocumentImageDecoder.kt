/*
 * Turns a document image field, given as raw bytes or as a base64 string that may be a data URL or
 * use the URL-safe alphabet, into a PNG data URL, returning null for oversized, undecodable or
 * failing input. For the data groups dg2, dg5 and dg7 it first pulls out the first embedded image.
 * The bytes are then decoded with the JPEG 2000 decoder or BitmapFactory, scaled down toward 1200
 * px, re-encoded as PNG and kept in a shared LRU cache.
 */
package lv.sollevel.commonfeature.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.LruCache
import com.gemalto.jp2.JP2Decoder
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import org.jmrtd.lds.icao.DG2File
import org.jmrtd.lds.icao.DG5File
import org.jmrtd.lds.icao.DG7File

object DocumentImageDecoder {
    val imageKeys = setOf(
        "portrait", "picture", "enrolment_portrait_image",
        "signature_usual_mark", "dg2", "dg5", "dg7"
    )

    /**
     * Caps decoded input at 4 MiB, and string input is allowed up to twice that many characters
     * before decoding.
     */
    private const val MAX_BYTES = 4 * 1024 * 1024
    /**
     * The 8 MiB budget counts each cached data URL as two bytes per char.
     */
    private val cache = object : LruCache<String, String>(8 * 1024 * 1024) {
        override fun sizeOf(key: String, value: String) = value.length * 2
    }

    fun displayImage(value: Any?, key: String = "portrait"): String? {
        try {
            val raw = when (value) {
                is ByteArray -> value.takeIf { it.size <= MAX_BYTES }
                is String -> value
                    .takeIf { it.length <= MAX_BYTES * 2 }
                    ?.substringAfter("base64,")
                    ?.replace('-', '+')
                    ?.replace('_', '/')
                    ?.let { Base64.decode(it, Base64.DEFAULT).takeIf { b -> b.size <= MAX_BYTES } }
                else -> null
            } ?: return null

            // Cache entries are keyed by the field key plus the SHA-256 of the raw input
            val cacheKey = key + MessageDigest.getInstance("SHA-256").digest(raw).joinToString("") { "%02x".format(it) }
            // A hit returns before any parsing or decoding happens.
            cache.get(cacheKey)?.let { return it }

            // Only the first face or image in a data group is read, and a group without one yields
            // null.
            val bytes = when (key) {
                "dg2" -> DG2File(raw.inputStream()).faceInfos.firstOrNull()?.faceImageInfos?.firstOrNull()?.imageInputStream?.use { it.readBytes() }
                "dg5" -> DG5File(raw.inputStream()).images.firstOrNull()?.imageInputStream?.use { it.readBytes() }
                "dg7" -> DG7File(raw.inputStream()).images.firstOrNull()?.imageInputStream?.use { it.readBytes() }
                else -> raw
            } ?: return null

            val bitmap = if (JP2Decoder.isJPEG2000(bytes)) {
                val decoder = JP2Decoder(bytes)
                // A 4000 by 4000 header gives exactly 16,000,000 pixels and passes, while 4001 by
                // 4000 is rejected.
                val header = decoder.readHeader()?.takeIf { it.width > 0 && it.height > 0 && it.width.toLong() * it.height <= 16_000_000 } ?: return null
                // Skip resolution levels until both sides fit within 1200 px, bounded by the available levels
                val skip = generateSequence(0) { it + 1 }.first { (header.width shr it) <= 1200 && (header.height shr it) <= 1200 }.coerceAtMost((header.numResolutions - 1).coerceAtLeast(0))
                decoder.setSkipResolutions(skip).decode()
            } else {
                // This pass reads only the dimensions, so the size limits are checked before any
                // pixels are allocated.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth.toLong() * bounds.outHeight > 16_000_000) return null
                val options = BitmapFactory.Options().apply {
                    inJustDecodeBounds = false
                    inSampleSize = 1
                }
                // For a 3000 by 2000 image the sample size goes from 1 to 2 to 4, because 1500 is
                // still over 1200 and 750 is not.
                while (bounds.outWidth / options.inSampleSize > 1200 || bounds.outHeight / options.inSampleSize > 1200) options.inSampleSize *= 2
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            } ?: return null

            val out = ByteArrayOutputStream()
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            } finally {
                // The bitmap is recycled in finally, so its pixel memory is freed even if compress
                // throws.
                bitmap.recycle()
            }
            return ("data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)).also { cache.put(cacheKey, it) }
        } catch (e: Exception) {
            return null
        } catch (e: LinkageError) {
            return null
        }
    }
}
