/*
 * Validates MRZ-style user input and performs low-level checks on a document security object.
 * mrzDate, documentNumber and can normalize input and throw IllegalArgumentException or a date
 * exception on bad values. hashMatches compares a group's digest with an expected value. sodCms
 * strips the outer wrapper and returns the CMS bytes that verifyCms parses and checks for a valid
 * signature. No state is kept, so the methods can be called in any order.
 */
package lv.taltavex.passportprobe;

import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class Checks {
    private Checks() {}

    /** Accepts YYYY-MM-DD or YYMMDD, returns YYMMDD; rejects impossible dates. */
    public static String mrzDate(String s) {
        s = s.trim();
        if (s.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
            LocalDate.parse(s); // throws DateTimeParseException for 2026-02-30 etc.
            // Keeps only the last two digits of the year, so "1985-07-23" returns "850723".
            return s.substring(2, 4) + s.substring(5, 7) + s.substring(8, 10);
        }
        if (!s.matches("[0-9]{6}")) throw new IllegalArgumentException("Datums: YYYY-MM-DD vai YYMMDD");
        int mm = Integer.parseInt(s.substring(2, 4));
        int dd = Integer.parseInt(s.substring(4, 6));
        // The two-digit year is checked as a 20xx year only to validate the month and day; the
        // input is returned unchanged. For example, "850230" throws, while "000229" passes because
        // 2000 is a leap year.
        LocalDate.of(Integer.parseInt(s.substring(0, 2)) + 2000, mm, dd);
        return s;
    }

    public static String documentNumber(String s) {
        s = s.trim().toUpperCase(Locale.ROOT);
        // Allows at most nine characters, with no '<' padding added, so " ab12 " returns "AB12".
        if (!s.matches("[A-Z0-9<]{1,9}")) {
            throw new IllegalArgumentException(
                    "Pases numurs: 1–9 MRZ simboli (A–Z, 0–9, <). "
                    + "Garie numuri šajā prototipā nav atbalstīti.");
        }
        return s;
    }

    public static String can(String s) {
        s = s.trim();
        if (!s.matches("[0-9]{6}")) throw new IllegalArgumentException("CAN jābūt tieši 6 cipariem");
        return s;
    }

    public static boolean hashMatches(String digestName, byte[] data, byte[] expected) throws Exception {
        // A null expected hash counts as a mismatch. An unknown algorithm name throws
        // NoSuchAlgorithmException rather than returning false.
        return expected != null
                && MessageDigest.isEqual(MessageDigest.getInstance(digestName).digest(data), expected);
    }

    /** Strips the SOD's outer tag (0x77) and its length, returning the CMS bytes inside. */
    public static byte[] sodCms(byte[] sod) {
        int off = 0;
        if (sod.length < 3 || (sod[off++] & 0xff) != 0x77) throw new IllegalArgumentException("SOD tag");
        // In the short form, a byte below 0x80 is the length itself.
        int len = sod[off++] & 0xff;
        if (len >= 0x80) {
            // In the long form, the low seven bits give how many length bytes follow, up to three;
            // for example, 0x82 0x01 0x2C means a length of 300.
            int n = len & 0x7f;
            if (n == 0 || n > 3 || sod.length < off + n) throw new IllegalArgumentException("SOD length");
            len = 0;
            while (n-- > 0) len = (len << 8) | (sod[off++] & 0xff);
        }
        // The stated length must reach exactly to the end of the array, so both truncated input
        // and trailing bytes are rejected.
        if (len != sod.length - off) throw new IllegalArgumentException("SOD truncated/trailing data");
        return Arrays.copyOfRange(sod, off, sod.length);
    }

    /** Verifies the single signer of the CMS against the one certificate embedded for it. */
    public static boolean verifyCms(byte[] signedSod) throws Exception {
        CMSSignedData cms = new CMSSignedData(signedSod);
        Collection<SignerInformation> signers = cms.getSignerInfos().getSigners();
        // Rejects any CMS with other than exactly one signer, and any CMS whose content is not
        // embedded.
        if (signers.size() != 1 || cms.getSignedContent() == null) return false;
        SignerInformation signer = signers.iterator().next();
        Collection<X509CertificateHolder> certs = cms.getCertificates().getMatches(signer.getSID());
        // The signer's certificate must come from the CMS itself and be the only match for the
        // signer identifier; no chain to any authority is checked here.
        if (certs.size() != 1) return false;
        // Returns false when the signature does not verify; malformed input or an unsupported
        // algorithm throws instead.
        return signer.verify(new JcaSimpleSignerInfoVerifierBuilder()
                .setProvider(new BouncyCastleProvider())
                .build(certs.iterator().next()));
    }
}
