/*
 * Checks between read steps whether the secure messaging session survived a pause. Each check logs
 * the elapsed time since the last baseline and whether the wrapper object or its send sequence
 * counter changed without NFC traffic. It then re-reads the start of DG1 through the interceptor
 * and compares the bytes. A successful check resets the baseline. The first failure sets failed,
 * and every later check returns at once. text accumulates the log.
 */
package lv.taltavex.passportprobe;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CancellationException;

import net.sf.scuba.smartcards.CommandAPDU;

import org.jmrtd.PassportService;
import org.jmrtd.protocol.SecureMessagingAPDUSender;
import org.jmrtd.protocol.SecureMessagingWrapper;

final class SessionCheckpoints {
    String text = ""; boolean failed;
    private SecureMessagingWrapper previous; private long counter, time;

    SessionCheckpoints(PassportService service) { capture(service); }
    private void capture(PassportService service) {
        previous = service.getWrapper(); counter = previous.getSendSequenceCounter(); time = System.nanoTime();
    }

    void check(String label, PassportService service, DiagnosticCardService interceptor, byte[] dg1) throws Exception {
        if (failed) return;
        SecureMessagingWrapper wrapper = service.getWrapper(); long ms = (System.nanoTime() - time) / 1_000_000L;
        text += label + ": pauze=" + ms + " ms; wrapper=" + (previous == wrapper ? "tas pats" : "MAINĪTS")
                + "; SSC bez NFC=" + (counter == wrapper.getSendSequenceCounter() ? "nemainīts" : "MAINĪTS") + "\n";
        // The trace is reset so that the interceptor report appended in finally covers only this
        // checkpoint's commands.
        byte[] response = null; interceptor.resetTrace();
        try {
            // Atkārtoti nolasa DG1 sākumu (SELECT 0101 + READ BINARY), lai pārbaudītu, ka SM sesija joprojām derīga.
            SecureMessagingAPDUSender sender = new SecureMessagingAPDUSender(interceptor);
            DirectDg14.exchange(sender, service, new CommandAPDU(0, 0xA4, 0x02, 0x0C, new byte[] {0x01, 0x01}));
            // Asks for at most 16 bytes, or fewer when DG1 itself is shorter.
            response = DirectDg14.exchange(sender, service, new CommandAPDU(0, 0xB0, 0, 0, Math.min(16, dg1.length))).getData();
            if (!ChipAuthentication.proofMatches(response, dg1)) throw new IOException("Checkpoint data mismatch");
            text += "Kontrolnolasījums: MAC un datu sakritība OK (nav CA pierādījums).\n";
            // The control read advances the counter itself, so the baseline is captured again
            // afterwards and the next comparison shows only changes made without NFC.
            capture(service);
        } catch (CancellationException cancelled) { throw cancelled; }
        catch (Exception failure) {
            // Any other failure stops later checks, which keeps further NFC commands off a session
            // that is no longer trusted.
            failed = true; text += "Kontrolnolasījums NEIZDEVĀS: " + ReadDiagnostic.failure(failure) + "; turpmākas NFC komandas apturētas.\n";
        } finally { if (response != null) Arrays.fill(response, (byte) 0); text += interceptor.report() + "\n"; }
    }
}
