/*
 * Formats sex and the MRZ optional-data field from DG1 as Latvian display lines, with a note that
 * the value is neither reformatted nor checked against a register.
 */
package lv.taltavex.passportprobe;

import net.sf.scuba.data.Gender;

import org.jmrtd.lds.icao.MRZInfo;

final class IdentityFields {
    static String display(MRZInfo info) {
        Gender gender = info.getGenderCode();
        String sex = gender == Gender.MALE ? "M — vīrietis"
                : gender == Gender.FEMALE ? "F — sieviete" : "Nav norādīts / nezināms";
        String extra = info.getPersonalNumber();
        // MRZ filler '<' becomes spaces and is trimmed, so an all-filler field falls through to
        // the fallback text.
        if (extra != null) extra = extra.replace('<', ' ').trim();
        if (extra == null || extra.isEmpty()) extra = "Nav norādīts DG1 MRZ papildu laukā";
        return "\nDzimums (DG1 MRZ): " + sex + "\nPersonas numurs / papildu lauks (DG1 MRZ): " + extra
                + "\nPiezīme: MRZ papildu lauks ne vienmēr ir Latvijas personas kods; "
                + "vērtība nav pārformatēta vai pārbaudīta reģistrā.";
    }
}
