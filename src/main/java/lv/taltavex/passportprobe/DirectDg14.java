/*
 * Reads the DG14 file from a passport chip over an established secure-messaging channel. It
 * selects file 0x010E, reads the 4-byte header to learn the full length, then reads the rest in
 * blocks of at most 160 bytes. Every command goes through exchange, which refuses to send unless
 * the wrapper checks MACs and fails on any status other than 0x9000. Before each command the
 * caller's stage array is overwritten, so a failure can be reported with the step that was
 * running. Intermediate buffers are zero-filled once used.
 */
package lv.taltavex.passportprobe;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;

import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;
import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.smartcards.ResponseAPDU;

import org.jmrtd.PassportService;
import org.jmrtd.protocol.SecureMessagingAPDUSender;

final class DirectDg14 {
    /**
     * Parses the BER tag and length from the first four bytes, accepting tag 0x6E with a short
     * length or a one- or two-byte long length. For example, 6E 82 01 2C gives offset 4 and length
     * 300, so the total is 304. Totals under 4 are rejected because the four header bytes are
     * already counted. The 32768 cap keeps every later offset below 0x8000 in P1/P2.
     */
    static int totalLength(byte[] header) throws IOException {
        if (header.length < 4 || (header[0] & 255) != 0x6e)
            throw new IOException("DG14 header invalid");
        int length = header[1] & 255, offset = 2;
        if (length >= 128) {
            int bytes = length & 127;
            if (bytes < 1 || bytes > 2)
                throw new IOException("DG14 length unsupported");
            offset += bytes;
            length = 0;
            for (int i = 0; i < bytes; i++)
                length = length << 8 | header[i + 2] & 255;
        }
        int total = offset + length;
        if (total < 4 || total > 32768)
            throw new IOException("DG14 size invalid");
        return total;
    }

    static void checkStatus(int sw) throws CardServiceException {
        if (sw != 0x9000) throw new CardServiceException("DG14 command failed", sw);
    }

    static ResponseAPDU exchange(SecureMessagingAPDUSender sender, PassportService passport, CommandAPDU command)
            throws Exception {
        // A missing wrapper, or one that does not check MACs, is rejected before any bytes are
        // sent.
        if (passport.getWrapper() == null || !passport.getWrapper().shouldCheckMAC())
            throw new IOException("MAC required");
        ResponseAPDU response = sender.transmit(passport.getWrapper(), command);
        checkStatus(response.getSW());
        return response;
    }

    static byte[] read(PassportService passport, CardService service, String[] stage) throws Exception {
        SecureMessagingAPDUSender sender = new SecureMessagingAPDUSender(service);
        byte[] header = null, result = null;
        try {
            stage[0] = "DG14 SELECT FILE";
            exchange(sender, passport, new CommandAPDU(0, 0xA4, 2, 12, new byte[] {1, 14}));
            stage[0] = "DG14 READ BINARY (4 B)";
            header = exchange(sender, passport, new CommandAPDU(0, 0xB0, 0, 0, 4)).getData();
            if (header.length != 4) throw new IOException("DG14 header response length");
            int total = totalLength(header);
            result = new byte[total];
            System.arraycopy(header, 0, result, 0, 4);
            for (int offset = 4; offset < total;) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                stage[0] = "DG14 READ BINARY";
                int request = Math.min(160, total - offset);
                byte[] block = exchange(sender, passport,
                        new CommandAPDU(0, 0xB0, offset >> 8, offset & 255, request)).getData();
                try {
                    if (block.length < 1 || block.length > request)
                        throw new IOException("DG14 block response length");
                    System.arraycopy(block, 0, result, offset, block.length);
                    offset += block.length;
                } finally {
                    Arrays.fill(block, (byte) 0);
                }
            }
            // Clearing result before returning keeps the finally block from wiping the array
            // handed back; on any earlier exit, the partly filled buffer is zeroed instead.
            byte[] complete = result; result = null; return complete;
        } finally {
            if (header != null) Arrays.fill(header, (byte) 0);
            if (result != null) Arrays.fill(result, (byte) 0);
        }
    }
}
