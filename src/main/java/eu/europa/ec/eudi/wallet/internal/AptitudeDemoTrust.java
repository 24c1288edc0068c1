package eu.europa.ec.eudi.wallet.internal;

import java.net.URI;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

/** Pinned trust for a few known demo verifiers, identified by the SHA-256 hash of their leaf
 * certificate. Only active after {@link #setEnabled(boolean)} turns it on. */
public final class AptitudeDemoTrust {
    public static final String PIN = "anP2Thj5OVgVFbqQ3ZoVrBW5AANo_A866aJATS-VR_s";
    public static final String PLAYGROUND_PIN = "pA8gX82B4t0tJXgmHUkPda2ZVRWu-8P4dJFJ0MrfaTY";
    public static final String CLEVERBASE_PIN = "w5eV_FXNP5v5eBlPs18cHhKN38RENBM8XBA5SNFUJFg";
    // This pin is the only one whose leaf may be a CA certificate; it is accepted only as an
    // exact single-certificate chain.
    public static final String NAMIRIAL_PIN = "sW0BReQ7RhQqT3y450DdBqMCNe7kWwuilMzSgVKoVLs";
    /**
     * Volatile, so a change made by setEnabled on one thread is seen by checks on another. It
     * starts false, so nothing is accepted until enabled.
     */
    private static volatile boolean enabled = false;

    private AptitudeDemoTrust() {}

    public static void setEnabled(boolean enabled) {
        AptitudeDemoTrust.enabled = enabled;
    }

    /** Accepts the chain only when enabled and its leaf matches one of the pins. */
    public static boolean accepts(List<? extends X509Certificate> chain) {
        if (!enabled) return false;
        if (matches(chain, PIN)) return true;
        if (matches(chain, PLAYGROUND_PIN)) return true;
        if (matches(chain, CLEVERBASE_PIN)) return true;
        // Only the exact self-signed leaf is accepted for this pin.
        return chain != null && chain.size() == 1 && matches(chain, NAMIRIAL_PIN, true);
    }

    /** Whether the request comes from one of the known demo verifiers. */
    public static boolean isUnverifiedDemoRequest(String clientId, String responseUri) {
        return demoRequestName(clientId, responseUri) != null;
    }

    /** Returns a human-readable name only for exact pinned client/response combinations. */
    public static String demoRequestName(String clientId, String responseUri) {
        if (!enabled || responseUri == null) return null;
        try {
            URI uri = URI.create(responseUri);
            // Only https response URIs are recognized, and any URI carrying user-info is refused
            // before the host is compared.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getRawUserInfo() != null) return null;

            // The client id and the response host must both belong to the same entry. The client
            // id must match exactly; the host match ignores case.
            if (("x509_hash:" + PIN).equals(clientId) && "aptitude-verifier.utoconnect.com".equalsIgnoreCase(uri.getHost())) {
                return "Aptitude";
            }
            if (("x509_hash:" + PLAYGROUND_PIN).equals(clientId) && "back.dih.dev.as8677.net".equalsIgnoreCase(uri.getHost())) {
                return "Playground";
            }
            if ("x509_san_dns:api.unfold.wallet-sandbox.cleverbase.io".equals(clientId)
                    && "api.unfold.wallet-sandbox.cleverbase.io".equalsIgnoreCase(uri.getHost())) {
                return "Cleverbase Unfold";
            }
            if ("x509_san_dns:wallet-gateway.dev.namirial.com".equals(clientId)
                    && "wallet-gateway.dev.namirial.com".equalsIgnoreCase(uri.getHost())) {
                return "Namirial Unfold";
            }
        } catch (Exception ignored) {
            // Malformed URIs are not recognized as demo requests.
        }
        return null;
    }

    /**
     * This overload never allows a CA leaf.
     */
    static boolean matches(List<? extends X509Certificate> chain, String expectedPin) {
        return matches(chain, expectedPin, false);
    }

    private static boolean matches(List<? extends X509Certificate> chain, String expectedPin, boolean allowCaLeaf) {
        if (chain == null || chain.isEmpty()) return false;
        try {
            X509Certificate leaf = chain.get(0);
            // The leaf must be currently valid, must not be a CA unless allowed, and must allow
            // digital signatures when key usage is present.
            leaf.checkValidity();
            // getBasicConstraints returns -1 for a non-CA certificate, so any value of 0 or more
            // marks a CA.
            if (leaf.getBasicConstraints() >= 0 && !allowCaLeaf) return false;
            boolean[] keyUsage = leaf.getKeyUsage();
            // Index 0 is digitalSignature. A missing key usage extension (null) is allowed, but an
            // empty array is refused.
            if (keyUsage != null && (keyUsage.length == 0 || !keyUsage[0])) return false;
            // A pin is the base64url form of the SHA-256 digest of the DER-encoded leaf. A pin
            // that fails to decode lands in the catch and yields false.
            byte[] expected = Base64.getUrlDecoder().decode(expectedPin);
            byte[] actual = MessageDigest.getInstance("SHA-256").digest(leaf.getEncoded());
            // Digests of different lengths compare as unequal.
            return MessageDigest.isEqual(expected, actual);
        } catch (Exception e) {
            return false;
        }
    }
}
