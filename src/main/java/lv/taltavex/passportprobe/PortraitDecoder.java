/*
 * Decodes a DG2 portrait into a Bitmap with a status line. BitmapFactory is tried first; the
 * JPEG2000 decoder is used only when BitmapFactory cannot read the bounds. Both paths downscale by
 * the exponent from PortraitLimits.reduction. Runtime, linkage and out-of-memory failures never
 * escape: they become a failure status with a null bitmap.
 */
package lv.taltavex.passportprobe;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.gemalto.jp2.JP2Decoder;

final class PortraitDecoder {
    static final class Result {
        String status; Bitmap bitmap;
    }

    static Result decode(byte[] image) {
        Result output = new Result(); String format = "nezināms";
        try {
            // Null, empty or oversized input goes straight to the catch, so its status keeps the
            // default format name.
            if (image == null || image.length == 0 || image.length > PortraitLimits.MAX_INPUT_BYTES) throw new IllegalArgumentException();
            BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(image, 0, image.length, options);
            if (options.outWidth > 0 && options.outHeight > 0) {
                format = options.outMimeType == null ? "Android" : options.outMimeType;
                // The exponent becomes a power-of-two sample size: a 3000×2000 image gives
                // exponent 2, sample size 4 and about 750×500 pixels.
                options.inSampleSize = 1 << PortraitLimits.reduction(options.outWidth, options.outHeight);
                options.inJustDecodeBounds = false; output.bitmap = BitmapFactory.decodeByteArray(image, 0, image.length, options);
            } else if (JP2Decoder.isJPEG2000(image)) {
                format = "JPEG2000"; JP2Decoder decoder = new JP2Decoder(image); JP2Decoder.Header header = decoder.readHeader();
                if (header == null) throw new IllegalArgumentException(); int reduction = PortraitLimits.reduction(header.width, header.height);
                // The decoder can skip only fewer resolution levels than the image has, so a
                // reduction that needs more levels is rejected.
                if (header.numResolutions < 1 || reduction >= header.numResolutions) throw new IllegalArgumentException();
                output.bitmap = decoder.setSkipResolutions(reduction).decode();
            }
            // A null bitmap here means neither path produced an image, for example an unknown
            // format, and this is reported as read but not decoded.
            output.status = output.bitmap != null
                    ? "Portrets dekodēts: " + format + " · " + output.bitmap.getWidth() + " × " + output.bitmap.getHeight()
                    : "Portrets nolasīts, bet nav dekodēts (" + format + "). DG2 integritāte pārbaudīta.";
        } catch (RuntimeException | LinkageError | OutOfMemoryError failure) {
            // A bitmap that was already built is recycled, so a failure result never carries
            // pixels.
            if (output.bitmap != null) { output.bitmap.recycle(); output.bitmap = null; }
            output.status = "Portrets nolasīts, bet dekodēšana neizdevās (" + format + "): " + failure.getClass().getSimpleName() + ". DG2 integritāte pārbaudīta.";
        }
        return output;
    }
}
