/*
 * Finds and validates a TD3 passport MRZ in free OCR text, returning the document number and two
 * dates, or null. parse() uppercases and cleans each OCR line, tries every pair of neighbouring
 * lines, and then retries on all lines joined together. parsePair checks the first row's shape,
 * and parseSecond validates the fields and check digits of the second row.
 */
package lv.taltavex.passportprobe;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Parses a TD3 passport MRZ out of OCR text. */
final class MrzScannerParser {
    /**
     * key() joins the three values with '/' so successive reads can be compared as one string.
     */
    static final class Fields {
        final String document, birth, expiry;
        Fields(String document, String birth, String expiry) {
            this.document = document; this.birth = birth; this.expiry = expiry;
        }
        String key() { return document + "/" + birth + "/" + expiry; }
    }

    static Fields parse(String ocr) {
        // Null or oversized input yields null; the size cap bounds the regex and scanning work.
        if (ocr == null || ocr.length() > 20_000) return null;
        List<String> rows = new ArrayList<>();
        for (String raw : ocr.toUpperCase(Locale.ROOT).split("\\R")) {
            String normalized = normalize(raw); if (!normalized.isEmpty()) rows.add(normalized);
        }
        for (int index = 0; index + 1 < rows.size(); index++) {
            Fields parsed = parsePair(rows.get(index), rows.get(index + 1));
            if (parsed != null) return parsed;
        }
        // OCR may join the two MRZ rows; look for a 44 + 44 character pair
        // starting with 'P' in the joined text.
        String joined = String.join("", rows);
        // Every 'P' is tried as a start, so stray text before the MRZ does not block a match.
        for (int index = 0; index + 88 <= joined.length(); index++) {
            if (joined.charAt(index) != 'P') continue;
            Fields parsed = parsePair(joined.substring(index, index + 44),
                joined.substring(index + 44, index + 88));
            if (parsed != null) return parsed;
        }
        return null;
    }

    /**
     * Maps three angle-bracket look-alikes that OCR may produce to '<'. It then drops everything
     * outside A-Z, 0-9 and '<', including spaces.
     */
    private static String normalize(String raw) {
        return raw.replace('\u00ab', '<').replace('\u2039', '<').replace('\u3008', '<')
            .replaceAll("[^A-Z0-9<]", "");
    }

    private static Fields parsePair(String first, String second) {
        // The pair is only trusted after the ICAO 9303 check digits pass.
        if (first.length() != 44 || second.length() != 44) return null;
        // The first row must be 'P', one type character, then 42 letters or fillers; any digit
        // there rejects the pair.
        if (!first.matches("P[A-Z<][A-Z<]{3}[A-Z<]{39}")) return null;
        return parseSecond(second);
    }

    private static Fields parseSecond(String line) {
        if (!line.matches("[A-Z0-9<]{44}")) return null;
        // Repair only positions that must hold digits. Letters in document or
        // issuer fields stay intact so checksum failures remain failures.
        char[] cells = line.toCharArray();
        // Check-digit and date positions: 9, 13-19, 21-27, 42 and 43.
        int[] digitOnly = { 9, 13, 14, 15, 16, 17, 18, 19,
            21, 22, 23, 24, 25, 26, 27, 42, 43 };
        for (int index : digitOnly) {
            if (cells[index] == 'O') cells[index] = '0';
            else if (cells[index] == 'I') cells[index] = '1';
        }
        String pair = new String(cells);
        String document = pair.substring(0, 9);
        String birth = pair.substring(13, 19);
        String expiry = pair.substring(21, 27);
        String optional = pair.substring(28, 42);
        // The number must be letters or digits followed only by fillers, the nationality three
        // letters or fillers, and the sex M, F or '<'.
        if (!document.matches("[A-Z0-9]+<*") || !pair.substring(10, 13).matches("[A-Z<]{3}") ||
                "MF<".indexOf(pair.charAt(20)) < 0) return null;
        if (!valid(document, pair.charAt(9))) return null;
        if (!valid(birth, pair.charAt(19))) return null;
        if (!valid(expiry, pair.charAt(27))) return null;
        // An all-filler optional field may carry '<' as its check digit.
        if (!(optional.matches("<+") && pair.charAt(42) == '<') && !valid(optional, pair.charAt(42))) return null;
        // The composite check covers positions 0-9, 13-19 and 21-42.
        String composite = pair.substring(0, 10) + pair.substring(13, 20) + pair.substring(21, 43);
        if (!valid(composite, pair.charAt(43))) return null;
        // Trailing fillers are stripped first, and any exception from Checks turns into null.
        try {
            return new Fields(Checks.documentNumber(document.replaceAll("<+$", "")),
                Checks.mrzDate(birth), Checks.mrzDate(expiry));
        } catch (RuntimeException invalid) {
            return null;
        }
    }

    /**
     * Weights 7, 3, 1 repeat over the field; '<' counts 0, digits their value and A-Z 10-35, and
     * the sum modulo 10 must equal check. Example: "740812" gives 49+12+0+56+3+2 = 122, so check
     * '2' passes. A non-digit check or any other character fails.
     */
    private static boolean valid(String field, char check) {
        if (check < '0' || check > '9') return false;
        int total = 0; int[] weights = { 7, 3, 1 };
        for (int i = 0; i < field.length(); i++) {
            char ch = field.charAt(i); int value;
            if (ch == '<') value = 0;
            else if (ch >= '0' && ch <= '9') value = ch - '0';
            else if (ch >= 'A' && ch <= 'Z') value = ch - 'A' + 10;
            else return false;
            total += weights[i % 3] * value;
        }
        return total % 10 == check - '0';
    }
}
