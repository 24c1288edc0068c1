/*
 * Generalises the DG14 reader to any LDS file chosen by a two-byte file ID and an expected tag,
 * allowing lengths of up to three bytes and offsets past 0x7FFF. read(Source, ...) drives the
 * sequence: SELECT, a 4-byte header, an optional fifth header byte, then blocks of up to 160
 * bytes. command builds each READ BINARY, and payload unwraps long-offset replies. The Source
 * indirection lets the same logic run over any transport. The PassportService overload routes it
 * through DirectDg14.exchange for MAC-checked secure messaging.
 */
package lv.taltavex.passportprobe;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;

import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CommandAPDU;

import org.jmrtd.PassportService;
import org.jmrtd.protocol.SecureMessagingAPDUSender;

final class DirectLds {
    interface Source { byte[] exchange(CommandAPDU command) throws Exception; }

    /**
     * Offsets up to 0x7FFF fit in P1/P2 of the plain B0 READ BINARY; larger ones go in a 0x54 data
     * object of the B1 form, so offset 0x12345 gives data 54 03 01 23 45. The expected length adds
     * the reply's 0x53 tag and length bytes. A request of 100 expects 102, and one of 160 expects
     * 163 because its length needs the 0x81 form.
     */
    static CommandAPDU command(int offset, int request) {
        if (offset < 0 || offset > 0xffffff || request < 1 || request > 160)
            throw new IllegalArgumentException();
        if (offset <= 0x7fff)
            return new CommandAPDU(0, 0xb0, offset >> 8, offset & 0xff, request);
        // Offsets beyond 15 bits use the odd READ BINARY with an offset data object (tag 0x54)
        int bytes = offset <= 0xffff ? 2 : 3;
        byte[] data = new byte[bytes + 2];
        data[0] = 0x54; data[1] = (byte) bytes;
        for (int i = 0; i < bytes; i++) data[i + 2] = (byte) (offset >> 8 * (bytes - 1 - i));
        return new CommandAPDU(0, 0xb1, 0, 0, data, request + (request < 128 ? 2 : 3));
    }

    /**
     * Only B1 replies are wrapped. It requires tag 0x53 with a short or 0x81 length that exactly
     * covers the rest, returns a copy of the value, and zero-fills the raw reply whatever the
     * outcome.
     */
    static byte[] payload(byte[] response, int offset) throws IOException {
        if (offset <= 0x7fff) return response;
        try {
            if (response.length < 2 || response[0] != 0x53) throw new IOException("Long read tag");
            int length = response[1] & 255, skip = 2;
            if (length == 0x81) {
                if (response.length < 3) throw new IOException("Long read length");
                length = response[2] & 255; skip = 3;
            } else if (length >= 128) throw new IOException("Long read length");
            if (response.length != skip + length) throw new IOException("Long read size");
            return Arrays.copyOfRange(response, skip, response.length);
        } finally { Arrays.fill(response, (byte) 0); }
    }

    static byte[] read(Source source, int file, int tag, int max) throws Exception {
        byte[] header = null, result = null;
        try {
            byte[] select = source.exchange(new CommandAPDU(0, 0xa4, 2, 12,
                    new byte[] {(byte) (file >> 8), (byte) file}));
            Arrays.fill(select, (byte) 0);
            header = source.exchange(command(0, 4));
            if (header.length != 4 || (header[0] & 255) != tag) throw new IOException("LDS header invalid");
            int length = header[1] & 255, headerLength = 2;
            if (length >= 128) {
                int bytes = length & 127;
                if (bytes < 1 || bytes > 3) throw new IOException("LDS length unsupported");
                headerLength += bytes;
                // A three-byte length needs five header bytes, so the fifth is fetched with a
                // one-byte read at offset 4. For example, tag 83 01 00 00 gives length 65536 and
                // total 65541.
                if (bytes == 3) {
                    byte[] extra = source.exchange(command(4, 1));
                    try {
                        if (extra.length != 1) throw new IOException("LDS header short");
                        header = Arrays.copyOf(header, 5); header[4] = extra[0];
                    } finally { Arrays.fill(extra, (byte) 0); }
                }
                length = 0;
                for (int i = 0; i < bytes; i++) length = length << 8 | header[i + 2] & 255;
            }
            int total = headerLength + length;
            // The total must cover the header bytes already held and stay within the caller's max.
            if (total < header.length || total > max) throw new IOException("LDS size limit");
            result = new byte[total];
            System.arraycopy(header, 0, result, 0, header.length);
            for (int offset = header.length; offset < total;) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                int request = Math.min(160, total - offset);
                byte[] block = payload(source.exchange(command(offset, request)), offset);
                try {
                    if (block.length < 1 || block.length > request) throw new IOException("LDS block size");
                    System.arraycopy(block, 0, result, offset, block.length);
                    offset += block.length;
                } finally { Arrays.fill(block, (byte) 0); }
            }
            byte[] complete = result; result = null; return complete;
        } finally {
            if (header != null) Arrays.fill(header, (byte) 0);
            if (result != null) Arrays.fill(result, (byte) 0);
        }
    }

    static byte[] read(PassportService passport, CardService service, int file, int tag, int max) throws Exception {
        SecureMessagingAPDUSender sender = new SecureMessagingAPDUSender(service);
        return read(command -> DirectDg14.exchange(sender, passport, command).getData(), file, tag, max);
    }
}
