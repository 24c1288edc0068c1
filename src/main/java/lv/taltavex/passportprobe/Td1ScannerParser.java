/*
 * Extracts the document number, birth date and expiry date from scanned text of a three-line,
 * 30-character TD1 MRZ. Lines are uppercased and reduced to letters, digits and filler. Every run
 * of three consecutive lines is tried first. If none passes, the concatenated text is scanned for
 * 90-character windows that start with I, which covers text whose line breaks were lost or
 * misplaced. A candidate must pass the patterns, the field check digits, the composite check digit
 * and Checks normalisation. The first candidate that passes is returned, and null is returned when
 * none does.
 */
package lv.taltavex.passportprobe;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Td1ScannerParser {
    static final class Fields {
        final String document, birth, expiry;
        Fields(String document, String birth, String expiry) { this.document = document; this.birth = birth; this.expiry = expiry; }
        String key() { return document + "/" + birth + "/" + expiry; }
    }

    static Fields parse(String scanned) {
        // Null input, or input over 20,000 characters, returns null; the cap bounds the window
        // scan below, where each start runs regex matching.
        if (scanned == null || scanned.length() > 20_000) return null;
        List<String> lines = new ArrayList<>();
        for (String raw : scanned.toUpperCase(Locale.ROOT).split("\\R")) {
            String line = normalize(raw);
            if (!line.isEmpty()) lines.add(line);
        }
        for (int i = 0; i + 2 < lines.size(); i++) {
            Fields fields = parseTriple(lines.get(i), lines.get(i + 1), lines.get(i + 2));
            if (fields != null) return fields;
        }
        String joined = String.join("", lines);
        // Each start position needs a full 90 characters after it, so text shorter than 90
        // characters skips this scan entirely.
        for (int start = 0; start + 90 <= joined.length(); start++) {
            if (joined.charAt(start) != 'I') continue;
            Fields fields = parseTriple(joined.substring(start, start + 30),
                    joined.substring(start + 30, start + 60), joined.substring(start + 60, start + 90));
            if (fields != null) return fields;
        }
        return null;
    }

    private static String normalize(String raw) {
        // Look-alike angle characters are mapped to filler before the strip, which would otherwise
        // delete them along with spaces and punctuation.
        return raw.replace('«', '<').replace('‹', '<').replace('〈', '<').replaceAll("[^A-Z0-9<]", "");
    }

    private static Fields parseTriple(String first, String second, String third) {
        // The third line holds the name, so it may contain only letters and filler.
        if (first.length() != 30 || second.length() != 30 || third.length() != 30
                || !first.matches("I[A-Z<][A-Z<]{3}[A-Z0-9<]{25}") || !second.matches("[A-Z0-9<]{30}")
                || !third.matches("[A-Z<]{30}")) return null;
        char[] firstChars = first.toCharArray();
        char[] secondChars = second.toCharArray();
        correctDigit(firstChars, 14);
        for (int index : new int[] {0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14, 29}) correctDigit(secondChars, index);
        String firstRow = new String(firstChars);
        String secondRow = new String(secondChars);
        String document = firstRow.substring(5, 14);
        String birth = secondRow.substring(0, 6);
        String expiry = secondRow.substring(8, 14);
        // The sex character must be M, F or filler, and the nationality at 15–17 must be letters
        // or filler.
        if ("MF<".indexOf(secondRow.charAt(7)) < 0 || !secondRow.substring(15, 18).matches("[A-Z<]{3}")) return null;
        if (!valid(document, firstRow.charAt(14)) || !valid(birth, secondRow.charAt(6)) || !valid(expiry, secondRow.charAt(14))) return null;
        // The composite covers the first line from the document number onward, birth and expiry
        // each with their check digit, and the optional data at 18–28.
        String composite = firstRow.substring(5, 30) + secondRow.substring(0, 7) + secondRow.substring(8, 15) + secondRow.substring(18, 29);
        if (!valid(composite, secondRow.charAt(29))) return null;
        try {
            // Trailing filler is trimmed from the document number. A Checks rejection returns
            // null, so the search moves on to the next candidate.
            return new Fields(Checks.documentNumber(document.replaceAll("<+$", "")), Checks.mrzDate(birth), Checks.mrzDate(expiry));
        } catch (RuntimeException invalid) { return null; }
    }

    private static void correctDigit(char[] chars, int index) {
        if (chars[index] == 'O') chars[index] = '0';
        else if (chars[index] == 'I') chars[index] = '1';
    }

    /**
     * Check digit: weights 7, 3, 1 repeating, with digits at face value, A=10 to Z=35 and filler
     * 0, compared with the sum mod 10. For "520727": 35+6+0+49+6+7=103, so the check digit is 3.
     */
    private static boolean valid(String value, char check) {
        if (check < '0' || check > '9') return false;
        int sum = 0; int[] weights = {7, 3, 1};
        for (int index = 0; index < value.length(); index++) {
            char symbol = value.charAt(index); int score = symbol == '<' ? 0
                    : symbol >= '0' && symbol <= '9' ? symbol - '0'
                    : symbol >= 'A' && symbol <= 'Z' ? symbol - 'A' + 10 : -1;
            // Any character outside digits, letters and filler fails the check rather than being
            // scored.
            if (score < 0) return false;
            sum += weights[index % 3] * score;
        }
        return sum % 10 == check - '0';
    }
}
