// Stand-in for com.gemalto.jp2.JP2Decoder (not served): decodes JPEG 2000 (JP2 file or raw
// codestream) for real with the served pure-Java decoder jj2000, into an Android Bitmap.
package com.gemalto.jp2;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import jj2000.j2k.codestream.HeaderInfo;
import jj2000.j2k.codestream.reader.BitstreamReaderAgent;
import jj2000.j2k.codestream.reader.HeaderDecoder;
import jj2000.j2k.decoder.Decoder;
import jj2000.j2k.decoder.DecoderSpecs;
import jj2000.j2k.entropy.decoder.EntropyDecoder;
import jj2000.j2k.fileformat.reader.FileFormatReader;
import jj2000.j2k.image.BlkImgDataSrc;
import jj2000.j2k.image.Coord;
import jj2000.j2k.image.DataBlkInt;
import jj2000.j2k.image.ImgDataConverter;
import jj2000.j2k.image.invcomptransf.InvCompTransf;
import jj2000.j2k.io.RandomAccessIO;
import jj2000.j2k.quantization.dequantizer.Dequantizer;
import jj2000.j2k.roi.ROIDeScaler;
import jj2000.j2k.util.ISRandomAccessIO;
import jj2000.j2k.util.ParameterList;
import jj2000.j2k.wavelet.synthesis.InverseWT;

public final class JP2Decoder {
    private static final byte[] JP2_SIGNATURE = {0, 0, 0, 0x0C, 0x6A, 0x50, 0x20, 0x20, 0x0D, 0x0A, (byte) 0x87, 0x0A};
    private static final byte[] J2K_SIGNATURE = {(byte) 0xFF, 0x4F, (byte) 0xFF, 0x51};

    /**
     * The library's Header also reports hasAlpha and numQualityLayers, while this stub's Header
     * carries only width, height and numResolutions.
     */
    public static final class Header {
        public int width;
        public int height;
        public int numResolutions;
    }

    private final byte[] data;
    private int skipResolutions;

    public JP2Decoder(byte[] data) {
        this.data = data;
    }

    public static boolean isJPEG2000(byte[] data) {
        return startsWith(data, JP2_SIGNATURE) || startsWith(data, J2K_SIGNATURE);
    }

    public JP2Decoder setSkipResolutions(int skipResolutions) {
        this.skipResolutions = skipResolutions;
        return this;
    }

    /** Reads the main header only; null when the data is no readable JPEG 2000 image. */
    public Header readHeader() {
        try {
            Pipeline pipeline = new Pipeline(data, 0);
            Header header = new Header();
            header.width = pipeline.header.getImgWidth();
            header.height = pipeline.header.getImgHeight();
            header.numResolutions = pipeline.specs.dls.getMin() + 1;
            return header;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Decodes the image, each skipped resolution level halving both sides; null on failure. */
    public Bitmap decode() {
        try {
            Pipeline pipeline = new Pipeline(data, skipResolutions);
            return pipeline.toBitmap();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static boolean startsWith(byte[] data, byte[] prefix) {
        if (data == null || data.length < prefix.length) return false;
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) return false;
        }
        return true;
    }

    /** jj2000's decoding chain: codestream header, bit stream, entropy decoding, dequantisation,
     *  inverse wavelet and inverse component transform. */
    private static final class Pipeline {
        final HeaderDecoder header;
        final DecoderSpecs specs;
        final BlkImgDataSrc source;

        Pipeline(byte[] data, int skip) throws IOException {
            ParameterList defaults = new ParameterList();
            for (String[] parameter : Decoder.getAllParameters()) {
                if (parameter[3] != null) defaults.put(parameter[0], parameter[3]);
            }
            ParameterList parameters = new ParameterList(defaults);
            RandomAccessIO in = new ISRandomAccessIO(new ByteArrayInputStream(data));
            FileFormatReader fileFormat = new FileFormatReader(in);
            fileFormat.readFileFormat();
            if (fileFormat.JP2FFUsed) in.seek(fileFormat.getFirstCodeStreamPos());
            HeaderInfo info = new HeaderInfo();
            header = new HeaderDecoder(in, parameters, info);
            specs = header.getDecoderSpecs();
            int levels = specs.dls.getMin();
            if (skip > 0) parameters.put("res", Integer.toString(Math.max(0, levels - skip)));
            int[] depth = new int[header.getNumComps()];
            for (int c = 0; c < depth.length; c++) depth[c] = header.getOriginalBitDepth(c);
            BitstreamReaderAgent reader = BitstreamReaderAgent.createInstance(in, header, parameters, specs, false, info);
            EntropyDecoder entropy = header.createEntropyDecoder(reader, parameters);
            ROIDeScaler roi = header.createROIDeScaler(entropy, parameters, specs);
            Dequantizer dequantizer = header.createDequantizer(roi, depth, specs);
            InverseWT wavelet = InverseWT.createInstance(dequantizer, specs);
            wavelet.setImgResLevel(reader.getImgRes());
            source = new InvCompTransf(new ImgDataConverter(wavelet, 0), specs, depth, parameters);
        }

        Bitmap toBitmap() {
            int width = source.getImgWidth();
            int height = source.getImgHeight();
            // At most three components are read, and every pixel is made opaque below. So a fourth
            // (alpha) component is dropped, and a gray-plus-alpha image shows only its gray plane.
            // The library's decoder instead keeps transparency in the Bitmap it returns.
            int comps = Math.min(source.getNumComps(), 3);
            int[] pixels = new int[width * height];
            int[][] planes = new int[comps][width * height];
            Coord tiles = source.getNumTiles(null);
            for (int ty = 0; ty < tiles.y; ty++) {
                for (int tx = 0; tx < tiles.x; tx++) {
                    source.setTile(tx, ty);
                    for (int c = 0; c < comps; c++) readTile(c, planes[c], width, height);
                }
            }
            for (int i = 0; i < pixels.length; i++) {
                int r = planes[0][i];
                int g = comps == 3 ? planes[1][i] : r;
                int b = comps == 3 ? planes[2][i] : r;
                pixels[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        }

        private void readTile(int c, int[] plane, int width, int height) {
            int offsetX = source.getCompULX(c) - (int) Math.ceil(source.getImgULX() / (double) source.getCompSubsX(c));
            int offsetY = source.getCompULY(c) - (int) Math.ceil(source.getImgULY() / (double) source.getCompSubsY(c));
            int tileWidth = source.getTileCompWidth(source.getTileIdx(), c);
            int tileHeight = source.getTileCompHeight(source.getTileIdx(), c);
            int bits = source.getNomRangeBits(c);
            int fixedPoint = source.getFixedPoint(c);
            int shift = 1 << (bits - 1);
            int max = (1 << bits) - 1;
            DataBlkInt block = new DataBlkInt(0, 0, tileWidth, tileHeight);
            block = (DataBlkInt) source.getInternCompData(block, c);
            int[] values = block.getDataInt();
            for (int y = 0; y < tileHeight; y++) {
                for (int x = 0; x < tileWidth; x++) {
                    int px = offsetX + x;
                    int py = offsetY + y;
                    if (px >= width || py >= height) continue;
                    int value = (values[block.offset + y * block.scanw + x] >> fixedPoint) + shift;
                    value = Math.max(0, Math.min(max, value));
                    plane[py * width + px] = bits == 8 ? value : value * 255 / max;
                }
            }
        }
    }
}
