package eu.europa.ec.eudi.wallet.internal;

import java.security.cert.X509Certificate;
import java.util.List;

/** Optional acceptance of demo reader certificate chains, switched on with {@link #setEnabled(boolean)}. */
public final class DemoReaderWarning {
    /**
     * Volatile and off by default, like the pinned trust switch.
     */
    private static volatile boolean enabled = false;

    private DemoReaderWarning() {}

    public static void setEnabled(boolean enabled) {
        DemoReaderWarning.enabled = enabled;
    }

    /**
     * Accepts a chain of at most 10 currently valid certificates whose leaf is not a CA and may
     * sign, and where each certificate is issued and signed by the next one, which must be a CA
     * allowed to sign certificates. No trust anchor is checked.
     */
    public static boolean accepts(List<? extends X509Certificate> chain) {
        // More than 10 certificates are refused before any parsing work.
        if (!enabled || chain == null || chain.isEmpty() || chain.size() > 10) return false;
        try {
            X509Certificate leaf = chain.get(0);
            if (leaf.getBasicConstraints() >= 0) return false; // reader certificate, not CA
            boolean[] leafKeyUsage = leaf.getKeyUsage();
            if (leafKeyUsage != null && (leafKeyUsage.length == 0 || !leafKeyUsage[0])) return false;

            for (int i = 0; i < chain.size(); i++) {
                X509Certificate cert = chain.get(i);
                cert.checkValidity();
                if (i + 1 < chain.size()) {
                    X509Certificate issuer = chain.get(i + 1);
                    if (!cert.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) return false;
                    if (issuer.getBasicConstraints() < 0) return false;
                    boolean[] keyUsage = issuer.getKeyUsage();
                    // Index 5 is keyCertSign. A key usage array of length 5 or less lacks that bit
                    // and is refused.
                    if (keyUsage != null && (keyUsage.length <= 5 || !keyUsage[5])) return false;
                    // verify throws on a bad signature, which becomes false. The last certificate
                    // is only checked for validity.
                    cert.verify(issuer.getPublicKey());
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
