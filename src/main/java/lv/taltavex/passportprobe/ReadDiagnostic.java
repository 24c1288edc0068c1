/*
 * Turns a failure and its chain of causes into a single readable trail, with tags for the card
 * status word and for MAC, padding or lost-contact messages. It also maps APDU instruction bytes
 * to command names.
 */
package lv.taltavex.passportprobe;

import android.nfc.TagLostException;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Set;

import net.sf.scuba.smartcards.CardServiceException;

final class ReadDiagnostic {
    static String failure(Throwable failure) {
        StringBuilder report = new StringBuilder();
        // An identity set stops a cause chain that loops back on itself, and the depth counter
        // caps the trail at eight entries.
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
        Throwable current = failure; int depth = 0;
        while (current != null && seen.add(current) && depth++ < 8) {
            if (report.length() > 0) report.append(" → ");
            report.append(current.getClass().getSimpleName());
            if (current instanceof CardServiceException) {
                // A negative status word means none is available. Otherwise it is printed as four
                // hex digits, so 0x6982 becomes "SW=6982".
                int status = ((CardServiceException) current).getSW();
                report.append(status < 0 ? " [SW nav pieejams]" : String.format(Locale.ROOT, " [SW=%04X]", status));
            }
            String message = current.getMessage() == null ? "" : current.getMessage().toLowerCase(Locale.ROOT);
            // At most one tag is added per cause: the first of these substring tests that matches,
            // checked in this order, on the lowercased message.
            if (message.contains("mac") || message.contains("checksum")) report.append(" [MAC pārbaude]");
            else if (message.contains("padding")) report.append(" [atšifrēšanas padding]");
            else if (message.contains("tag lost") || current instanceof TagLostException) report.append(" [NFC kontakts zudis]");
            current = current.getCause();
        }
        return report.toString();
    }

    /**
     * Any instruction byte not listed here gets the "not defined" label.
     */
    static String commandName(int ins) {
        switch (ins) {
            case 0xA4: return "SELECT FILE";
            case 0xB0: return "READ BINARY";
            case 0xB1: return "READ BINARY (extended offset)";
            case 0x86: return "GENERAL AUTHENTICATE";
            case 0x22: return "MSE (atslēgu/protokola izvēle)";
            default: return "nav noteikta";
        }
    }
}
