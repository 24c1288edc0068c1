/*
 * Produces the Latvian status texts for a document. expiry classifies a six-digit YYMMDD expiry
 * against today, and rows pairs fixed labels with the results of the issuer-chain and
 * chip-authentication checks.
 */
package lv.taltavex.passportprobe;

import java.time.LocalDate;

final class DocumentStatus {
    static String expiry(String value, LocalDate today) {
        try {
            if (value == null || !value.matches("[0-9]{6}")) return "Nav noteikts";
            // The century is guessed from today: the two digits are placed in the current century
            // and moved back one if that lands more than 20 years ahead. A result still more than
            // 20 years behind is reported as needing the century confirmed.
            int year = today.getYear() / 100 * 100 + Integer.parseInt(value.substring(0, 2));
            if (year > today.getYear() + 20) year -= 100;
            if (year < today.getYear() - 20) return "Nav noteikts — precizē gadsimtu";
            LocalDate date = LocalDate.of(year, Integer.parseInt(value.substring(2, 4)),
                    Integer.parseInt(value.substring(4, 6)));
            if (date.isBefore(today.minusYears(20)) || date.isAfter(today.plusYears(20)))
                return "Nav noteikts — precizē gadsimtu";
            return date.isBefore(today) ? "Beidzies" : date.equals(today) ? "Beidzas šodien" : "Nav beidzies";
        } catch (RuntimeException e) { return "Nav noteikts"; }
    }

    static String[][] rows(String expiry, boolean trusted, boolean caRequested, boolean caVerified) {
        return new String[][] {
                {"Dokumenta termiņš", expiry},
                {"Izdevēja uzticamība", trusted ? "CSCA ķēde derīga" : "Nav apstiprināta"},
                {"Čipa autentifikācija", caVerified ? "CA izieta" : caRequested ? "CA nav apstiprināta" : "Nav veikta"},
                {"Sertifikātu atsaukumi", "Nav pārbaudīti"}
        };
    }
}
