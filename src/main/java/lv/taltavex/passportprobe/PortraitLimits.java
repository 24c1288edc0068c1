/*
 * Sets the size limits for portrait decoding. Dimensions above 8192 per side or 16 million pixels
 * are rejected. reduction returns the smallest power-of-two exponent that brings both sides to at
 * most 1200 pixels.
 */
package lv.taltavex.passportprobe;

final class PortraitLimits {
    static final int MAX_INPUT_BYTES = 5 * 1024 * 1024;
    private static final int MAX_DECODED_DIMENSION = 1200;
    private static final long MAX_DECODED_PIXELS = 16_000_000L;

    static int reduction(int width, int height) {
        if (width <= 0 || height <= 0 || width > 8192 || height > 8192
                || (long) width * height > MAX_DECODED_PIXELS) {
            throw new IllegalArgumentException("PORTRAIT_DIMENSIONS");
        }
        int bits = 0;
        // Mazākais divnieka pakāpes samazinājums, pie kura abas malas (noapaļotas uz augšu) nepārsniedz robežu.
        while (width + (1 << bits) - 1 >> bits > MAX_DECODED_DIMENSION
                || height + (1 << bits) - 1 >> bits > MAX_DECODED_DIMENSION) bits++;
        // Example: for 2500×1000, exponent 1 gives 1250 (too wide) and exponent 2 gives 625, so
        // the result is 2.
        return bits;
    }
}
