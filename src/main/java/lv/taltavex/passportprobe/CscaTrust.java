/*
 * Checks whether the Document Signer certificate in an SOD chains directly to one of the CSCA
 * roots bundled under the csca assets. check parses the CMS, requires exactly one signer and one
 * matching certificate, and loads every .cer asset. It then calls diagnose, which returns "OK" or
 * a reason string, and validate turns that result into a boolean. Parsing and signature checks all
 * use one shared Bouncy Castle provider.
 */
package lv.taltavex.passportprobe;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

final class CscaTrust {
    /**
     * Passed explicitly to each call instead of being looked up by name.
     */
    static final Provider BC = new BouncyCastleProvider();

    static X509Certificate cert(byte[] bytes) throws Exception {
        return new JcaX509CertificateConverter().setProvider(BC)
                .getCertificate(new X509CertificateHolder(bytes));
    }

    /**
     * True only when diagnose returns exactly "OK".
     */
    static boolean validate(X509Certificate ds, Collection<X509Certificate> roots, Date now) throws Exception {
        return "OK".equals(diagnose(ds, roots, now));
    }

    static String diagnose(X509Certificate ds, Collection<X509Certificate> roots, Date now) throws Exception {
        // getBasicConstraints returns -1 for a non-CA certificate, so any value of 0 or more means
        // the DS claims CA rights and is rejected first.
        if (ds.getBasicConstraints() >= 0) return "DS profils: sertifikāts ir CA";
        try {
            // Checked before the roots are examined, so an expired DS is reported with its own
            // date.
            ds.checkValidity(now);
        } catch (CertificateExpiredException e) {
            return "DS termiņš beidzies " + date(ds.getNotAfter());
        } catch (CertificateNotYetValidException e) {
            return "DS vēl nav derīgs līdz " + date(ds.getNotBefore());
        }
        Set<TrustAnchor> anchors = new HashSet<>();
        boolean candidate = false;
        boolean signature = false;
        boolean expired = false;
        // Only self-signed CA roots that directly issued the DS certificate are used as anchors
        for (X509Certificate root : roots) {
            if (root.getSubjectX500Principal().equals(root.getIssuerX500Principal())
                    && root.getBasicConstraints() >= 0
                    && ds.getIssuerX500Principal().equals(root.getSubjectX500Principal())) {
                candidate = true;
                // Both the root's self-signature and the DS signature must verify with the root
                // key. A failure skips this root but leaves candidate set, which later selects the
                // signature-link message.
                try {
                    root.verify(root.getPublicKey(), BC);
                    ds.verify(root.getPublicKey(), BC);
                    signature = true;
                } catch (GeneralSecurityException ignored) {
                    continue;
                }
                try {
                    // An expired root is skipped but recorded, so the final message can name root
                    // expiry.
                    root.checkValidity(now);
                } catch (CertificateException e) {
                    expired = true; continue;
                }
                anchors.add(new TrustAnchor(root, null));
            }
        }
        // Reasons are chosen in priority order. Example: one root whose subject matches but whose
        // key does not verify the DS gives candidate true and signature false, so the
        // signature-link message is returned.
        if (anchors.isEmpty()) return !candidate ? "nav tiešas CSCA saknes; iespējama trūkstoša link ķēde"
                : !signature ? "DS/CSCA paraksta saite nav apstiprināta"
                : expired ? "CSCA termiņš nav derīgs šodien" : "nav derīgas CSCA saknes";
        PKIXParameters params = new PKIXParameters(anchors);
        params.setDate(now);
        // Revocation is off because no revocation data is supplied to the validator.
        params.setRevocationEnabled(false);
        // The path holds only the DS certificate, and the trust anchor supplies the root.
        CertPath path = CertificateFactory.getInstance("X.509", BC).generateCertPath(List.of(ds));
        try {
            CertPathValidator.getInstance("PKIX", BC).validate(path, params);
            return "OK";
        } catch (CertPathValidatorException e) {
            // Reports the PKIX failure reason and the index of the certificate that failed in the
            // path.
            return "PKIX: " + e.getReason().toString() + "; indekss=" + e.getIndex();
        }
    }

    static String date(Date value) {
        // A new formatter is made for each call because SimpleDateFormat is not thread-safe. It
        // prints yyyy-MM-dd in UTC.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(value);
    }

    static String check(byte[] sod, AssetManager assets) throws Exception {
        CMSSignedData cms = new CMSSignedData(sod);
        Collection<SignerInformation> signers = cms.getSignerInfos().getSigners();
        // An SOD with zero signers or more than one is refused.
        if (signers.size() != 1) return "SOD parakstītāju skaits nav 1";
        SignerInformation signer = signers.iterator().next();
        Collection<X509CertificateHolder> matches = cms.getCertificates().getMatches(signer.getSID());
        // The DS certificate is found by the signer's ID and must match exactly one embedded
        // certificate.
        if (matches.size() != 1) return "SOD DS sertifikāts nav viennozīmīgs";
        List<X509Certificate> roots = new ArrayList<>();
        for (String file : assets.list("csca")) {
            // Only files ending in .cer are read, and any one that fails to parse makes the whole
            // call throw.
            if (!file.endsWith(".cer")) continue;
            try (InputStream in = assets.open("csca/" + file)) {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                // Each bundled root is limited to 32 KiB
                while ((n = in.read(buf)) != -1) {
                    // Checked before writing: with 30000 bytes already held, a further 4096-byte
                    // read totals 34096, which exceeds 32768 and throws.
                    if (content.size() + n > 32768) throw new IOException("CSCA asset size");
                    content.write(buf, 0, n);
                }
                roots.add(cert(content.toByteArray()));
            }
        }
        // The DS is validated against the current time.
        return diagnose(cert(matches.iterator().next().getEncoded()), roots, new Date());
    }
}
