/*
 * Builds a text report on chip-authentication support. It reads DG14 and DG15 through a
 * caller-supplied Source and checks each against its SOD hash. When a hash matches, it summarises
 * the CA protocol entries and key counts from DG14, or the AA public key algorithm from DG15. No
 * challenge is sent, and the report always ends by saying that no CA/AA check was done. Hash
 * mismatches and errors are recorded for each data group, while a secure messaging status word
 * stops the loop.
 */
package lv.taltavex.passportprobe;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;

import net.sf.scuba.smartcards.CardServiceException;

import org.jmrtd.lds.ChipAuthenticationInfo;
import org.jmrtd.lds.icao.DG14File;
import org.jmrtd.lds.icao.DG15File;

final class ChipSupport {
    /**
     * integrityFailure is set when any read group fails its hash. sessionFailure is set only on
     * status words 6988 or 6987.
     */
    static final class Result {
        String text;
        boolean integrityFailure;
        boolean sessionFailure;
    }

    /**
     * Supplies data group bytes by number. lastCommand is asked for only after a
     * CardServiceException and defaults to a fixed text.
     */
    interface Source {
        byte[] read(int number) throws Exception;
        default String lastCommand() {
            return "nav noteikta";
        }
    }

    static Result inspect(String digest, Map<Integer, byte[]> hashes,
                          Source source) throws Exception {
        Result result = new Result();
        StringBuilder out = new StringBuilder("Čipa autentifikācijas atbalsta diagnostika:\n");
        // DG14 is handled before DG15, so a session break while reading DG14 leaves DG15 unread.
        for (int number : new int[]{14, 15}) {
            byte[] dg = null;
            try {
                if (!hashes.containsKey(number)) {
                    out.append("DG").append(number).append(": SOD sarakstā NAV; atbalsts nav noteikts.\n");
                    continue;
                }
                // The returned array is treated as owned here and is zeroed in the finally block.
                dg = source.read(number);
                if (!Checks.hashMatches(digest, dg, hashes.get(number))) {
                    result.integrityFailure = true;
                    out.append("DG").append(number)
                            .append(" kontrolsumma: NESAKRĪT. Saturs netiek izmantots.\n");
                    continue;
                }
                out.append("DG").append(number).append(" kontrolsumma: SAKRĪT.\n");
                if (number == 14) {
                    DG14File dg14 = new DG14File(new ByteArrayInputStream(dg));
                    out.append("CA protokola ieraksti: ").append(dg14.getChipAuthenticationInfos().size())
                            .append("; CA publiskās atslēgas: ")
                            .append(dg14.getChipAuthenticationPublicKeyInfos().size()).append(".\n");
                    // At most 8 CA entries are listed
                    int shown = 0;
                    for (ChipAuthenticationInfo info : dg14.getChipAuthenticationInfos()) {
                        // The comparison uses the value before the increment, so entries 0 to 7
                        // are printed and the ninth adds the notice instead. With 10 entries, that
                        // gives 8 OID lines plus the notice.
                        if (shown++ == 8) {
                            out.append("Papildu CA ieraksti nav parādīti.\n");
                            break;
                        }
                        out.append("CA OID: ").append(info.getObjectIdentifier())
                                .append(" · v").append(info.getVersion()).append("\n");
                    }
                    out.append("AA algoritma ieraksti DG14: ")
                            .append(dg14.getActiveAuthenticationInfos().size()).append(".\n");
                } else {
                    DG15File dg15 = new DG15File(new ByteArrayInputStream(dg));
                    out.append("AA publiskā atslēga atrasta: ")
                            .append(dg15.getPublicKey().getAlgorithm()).append(".\n");
                }
            } catch (CancellationException cancelled) {
                throw cancelled;
            } catch (CardServiceException e) {
                // The status word is masked to 16 bits and printed as four uppercase hex digits,
                // for example 6A82.
                out.append("DG").append(number).append(": NAV PĀRBAUDĪTS · SW=")
                        .append(String.format(Locale.ROOT, "%04X", e.getSW() & 0xFFFF))
                        .append(" · pēdējā apmainītā komanda: ").append(source.lastCommand()).append(".\n");
                // Secure messaging errors end the session
                if (e.getSW() == 0x6988 || e.getSW() == 0x6987) {
                    result.sessionFailure = true;
                    out.append("Aizsargātās saziņas kļūda; sesija apturēta. Atlikušās datu grupas netiek lasītas.\n");
                    // Leaves the loop at once, although the finally block still zeroes the buffer.
                    break;
                }
            } catch (IOException | RuntimeException e) {
                // Read or parse failures are noted and the loop moves on to the next data group.
                out.append("DG").append(number).append(": diagnostika nepabeigta (")
                        .append(e.getClass().getSimpleName()).append(").\n");
            } finally {
                if (dg != null) {
                    Arrays.fill(dg, (byte) 0);
                }
            }
        }
        // Appended on every path, including after a session break.
        out.append("CA/AA izaicinājuma pārbaude NAV VEIKTA. Atbalsta ieraksti nav čipa autentiskuma pierādījums.\n");
        result.text = out.toString();
        return result;
    }
}
