/*
 * Checks the optional data groups against the hashes listed in a document's SOD and builds a
 * report for them. inspect walks a fixed list of group numbers and reads each listed group through
 * the given ChipSupport.Source. It compares each group's hash with Checks.hashMatches, and for
 * DG11 and DG12 it parses the bytes with JMRTD into label/value pairs via field and joined. A
 * single Result collects the report text and fields; its two failure flags stop further reads, and
 * an integrity failure also empties the fields before returning. The raw bytes of each group are
 * zeroed once that group is handled.
 */
package lv.taltavex.passportprobe;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;

import net.sf.scuba.smartcards.CardServiceException;

import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.DG12File;

final class AdditionalGroups {

    /** Report text and the DG11/DG12 fields read from groups whose hash matched the SOD. */
    static final class Result {
        /**
         * Set only at the end of inspect, so it stays null until inspect returns.
         */
        String text;
        /**
         * Each entry is a two-element array holding a label and then a value, added by field in
         * the order the groups are read.
         */
        final List<String[]> fields = new ArrayList<>();
        boolean integrityFailure; // a group's hash mismatched: all fields are discarded
        boolean sessionFailure; // reading a group failed: remaining groups are skipped
    }

    /**
     * digest is the MessageDigest algorithm name used for every group, and hashes maps a group
     * number to the SOD's expected hash; a group not in that map is never read. A
     * CancellationException from the source escapes to the caller, while card, I/O and runtime
     * errors are caught for each group separately.
     */
    static Result inspect(String digest, Map<Integer, byte[]> hashes, ChipSupport.Source source) throws Exception {
        Result result = new Result();
        StringBuilder out = new StringBuilder("Papildu DG (pēc SOD):\n");

        // DG3/4/6 are never read; only whether the SOD lists them is reported.
        for (int number : new int[]{ 3, 4, 6 }) {
            out.append("DG").append(number)
                    .append(hashes.containsKey(number) ? ": SOD ir; " : ": SOD nav; ")
                    .append(number == 6 ? "rezervēts, netiek lasīts.\n" : "EAC biometrika, netiek lasīta.\n");
        }

        // Order matters here: once a failure flag is set, the groups later in this array are
        // skipped, so DG11 and DG12 are tried first.
        for (int number : new int[]{ 11, 12, 5, 7, 8, 9, 10, 13, 16 }) {
            if (!hashes.containsKey(number)) {
                out.append("DG").append(number).append(": SOD nav.\n");
                continue;
            }
            // After any failure the remaining groups are skipped. A session failure keeps the
            // fields already read; an integrity failure discards them all at the end.
            if (result.sessionFailure || result.integrityFailure) {
                out.append("DG").append(number).append(": izlaists pēc kļūdas.\n");
                continue;
            }
            // Declared outside the try so that finally can wipe whatever was read, even when the
            // hash check or the parser throws.
            byte[] bytes = null;
            try {
                bytes = source.read(number);
                // hashMatches is false both when the digests differ and when the SOD entry is
                // null. Either case marks an integrity failure, and the continue still passes
                // through finally, so these bytes are zeroed too.
                if (!Checks.hashMatches(digest, bytes, hashes.get(number))) {
                    result.integrityFailure = true;
                    out.append("DG").append(number).append(": kontrolsumma NESAKRĪT.\n");
                    continue;
                }
                out.append("DG").append(number).append(": nolasīts; kontrolsumma sakrīt (")
                        .append(bytes.length).append(" baiti).\n");
                switch (number) {
                    case 11: {
                        // Each getter result goes through field, so absent or blank DG11 entries
                        // add no row; list-valued entries are first joined into one string.
                        DG11File dg = new DG11File(new ByteArrayInputStream(bytes));
                        field(result, "Pilns vārds (DG11)", dg.getNameOfHolder());
                        field(result, "Citi vārdi (DG11)", joined(dg.getOtherNames()));
                        field(result, "Personas numurs (DG11)", dg.getPersonalNumber());
                        field(result, "Dzimšana (DG11, YYYYMMDD)", dg.getFullDateOfBirth());
                        field(result, "Dzimšanas vieta", joined(dg.getPlaceOfBirth()));
                        field(result, "Adrese", joined(dg.getPermanentAddress()));
                        field(result, "Tālrunis", dg.getTelephone());
                        field(result, "Profesija", dg.getProfession());
                        field(result, "Tituls", dg.getTitle());
                        field(result, "Papildu ziņas (DG11)", dg.getPersonalSummary());
                        field(result, "Citi dokumenti", joined(dg.getOtherValidTDNumbers()));
                        field(result, "Aizbildnības ziņas", dg.getCustodyInformation());
                        break;
                    }
                    case 12: {
                        DG12File dg = new DG12File(new ByteArrayInputStream(bytes));
                        field(result, "Izdevējiestāde", dg.getIssuingAuthority());
                        field(result, "Izdota (YYYYMMDD)", dg.getDateOfIssue());
                        field(result, "Citas personas (DG12)", joined(dg.getNamesOfOtherPersons()));
                        field(result, "Atzīmes", dg.getEndorsementsAndObservations());
                        field(result, "Nodokļu / izceļošanas prasības", dg.getTaxOrExitRequirements());
                        break;
                    }
                    default:
                        // Other groups are only hash-checked; their contents are not shown.
                        out.append("Saturs netiek attēlots; pārbaudīti sākotnējie baiti.\n");
                        break;
                }
            } catch (CancellationException e) {
                throw e;
            } catch (CardServiceException e) {
                // The status word is masked to 16 bits and printed as four uppercase hex digits,
                // so 0x6A82 appears as "6A82", followed by the last command the source sent.
                out.append("DG").append(number).append(": SW=")
                        .append(String.format(Locale.ROOT, "%04X", e.getSW() & 0xFFFF))
                        .append(" · ").append(source.lastCommand()).append('\n');
                int sw = e.getSW() & 0xFFFF;
                // Only these three status words leave the session usable, so later groups are
                // still tried. Any other status word, 0 included, sets the flag and stops further
                // reads.
                result.sessionFailure = sw != 0x6A82 && sw != 0x6982 && sw != 0x6985;
            } catch (IOException e) {
                result.sessionFailure = true;
                out.append("DG").append(number).append(": lasīšana/apstrāde pārtraukta.\n");
            } catch (RuntimeException e) {
                // Parser or source errors are reported without any exception details.
                result.sessionFailure = true;
                out.append("DG").append(number).append(": apstrādes kļūda.\n");
            } finally {
                // Wipes the group's raw bytes whether it parsed, mismatched or failed; field
                // values already extracted remain as Strings.
                if (bytes != null) Arrays.fill(bytes, (byte) 0);
            }
        }
        // Clearing at the end rather than at the mismatch also drops fields from groups that were
        // read and matched before the bad one.
        if (result.integrityFailure) result.fields.clear();
        result.text = out.toString();
        return result;
    }

    /**
     * Skips null and blank values. Filler '<' characters become spaces and the ends are trimmed,
     * so "SMITH<<JOHN<" is stored as "SMITH  JOHN".
     */
    static void field(Result result, String label, String value) {
        if (value != null && !value.isBlank()) {
            result.fields.add(new String[]{
                    label, value.replace('<', ' ').trim()
            });
        }
    }

    /**
     * Joins entries with ", ". A null list yields null and an empty list yields "", and field
     * skips both.
     */
    static String joined(List<String> parts) {
        return parts == null ? null : String.join(", ", parts);
    }
}
