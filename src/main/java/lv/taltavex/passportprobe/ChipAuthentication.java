/*
 * Runs Chip Authentication version 1 against a passport chip. DG14 bytes from an earlier read are
 * checked against the SOD hash, and a single matching protocol/key pair is picked from DG14. The
 * first bytes of DG1 are re-read over the current secure channel, the key agreement is performed,
 * and DG1 is read again over the new session to show that the chip answers with the agreed keys.
 * Every outcome is returned as a Result with status text. Exceptions other than cancellation
 * become text rather than propagating, and the DG14 and proof buffers are zeroed before returning.
 */
package lv.taltavex.passportprobe;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;

import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CommandAPDU;

import org.jmrtd.PassportService;
import org.jmrtd.lds.ChipAuthenticationInfo;
import org.jmrtd.lds.ChipAuthenticationPublicKeyInfo;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.icao.DG14File;
import org.jmrtd.protocol.SecureMessagingAPDUSender;

final class ChipAuthentication {
    /**
     * integrityFailure is set only when the DG14 hash differs, and verified only when the post-CA
     * DG1 read matches. text always carries the message shown to the user.
     */
    static final class Result {
        boolean integrityFailure;
        boolean verified;
        String text;
    }

    /**
     * Accepts the proof only if its length is exactly min(16, DG1 length) and it equals that
     * prefix of efDg1. For a 90-byte DG1, that is 16 bytes compared with MessageDigest.isEqual. A
     * null proof gives false.
     */
    static boolean proofMatches(byte[] proof, byte[] efDg1) {
        return proof != null && proof.length == Math.min(16, efDg1.length)
                && MessageDigest.isEqual(proof, Arrays.copyOf(efDg1, proof.length));
    }

    /**
     * hashes maps data group numbers to SOD hashes. lastApduIns is a one-element holder whose slot
     * is reset here and read only when building the failure text. A null efDg14FromReadSession
     * ends the run as a failure.
     */
    static Result run(PassportService service, CardService cardService, String digest,
                      Map<Integer, byte[]> hashes, byte[] efDg1, int[] lastApduIns,
                      byte[] efDg14FromReadSession) throws Exception {
        Result result = new Result();
        // Default text, returned as is when the SOD lists no DG14.
        result.text = "CA: nav veikta — DG14 nav SOD.";
        if (!hashes.containsKey(14)) {
            return result;
        }
        byte[] dg = null;
        byte[] proof = null;
        // step names the current stage for the failure message. prefix keeps the pre-CA success
        // line in later messages once that check has passed.
        String step = "DG14 nolasīšana";
        String prefix = "";
        try {
            // Cleared before any exchange so a failure message does not report a value left from
            // an earlier call.
            lastApduIns[0] = -1;
            if (efDg14FromReadSession == null) {
                throw new IOException("Verified read path required");
            }
            // Works on a copy, so zeroing in the finally block does not wipe the caller's array.
            dg = efDg14FromReadSession.clone();
            byte[] expected = hashes.get(14);
            if (!Checks.hashMatches(digest, dg, expected)) {
                result.integrityFailure = true;
                result.text = "DG14 kontrolsumma NESAKRĪT; CA nav veikta.";
                return result;
            }
            step = "DG14 apstrāde";
            DG14File dg14 = new DG14File(new ByteArrayInputStream(dg));
            List<ChipAuthenticationInfo> protocols = dg14.getChipAuthenticationInfos();
            List<ChipAuthenticationPublicKeyInfo> keys = dg14.getChipAuthenticationPublicKeyInfos();
            ChipAuthenticationInfo info = null;
            ChipAuthenticationPublicKeyInfo key = null;
            // Every version-1 protocol entry is compared with every key that has the same key id.
            // The pair counts only if the protocol's key agreement (ECDH or DH) agrees with the
            // key's OID. Objects.equals lets two absent key ids match.
            for (ChipAuthenticationInfo protocol : protocols) {
                for (ChipAuthenticationPublicKeyInfo keyInfo : keys) {
                    if (protocol.getVersion() == 1 && Objects.equals(protocol.getKeyId(), keyInfo.getKeyId())) {
                        String protocolOid = protocol.getObjectIdentifier();
                        String keyOid = keyInfo.getObjectIdentifier();
                        boolean match = ("ECDH".equals(ChipAuthenticationInfo.toKeyAgreementAlgorithm(protocolOid))
                                && keyOid.equals(SecurityInfo.ID_PK_ECDH))
                                || ("DH".equals(ChipAuthenticationInfo.toKeyAgreementAlgorithm(protocolOid))
                                && keyOid.equals(SecurityInfo.ID_PK_DH));
                        if (match) {
                            // Ambiguous protocol/key pairs are not resolved automatically
                            if (info != null) {
                                // A second match returns here, before any command is sent to the
                                // chip.
                                result.text = "DG14 kontrolsumma sakrīt; CA: vairāki varianti, automātiska izvēle nav veikta.";
                                return result;
                            }
                            info = protocol;
                            key = keyInfo;
                        }
                    }
                }
            }
            if (info == null) {
                result.text = "DG14 kontrolsumma sakrīt; CA v1 atbilstošs protokols/atslēga nav atrasta.";
                return result;
            }
            step = "Pirms CA: aizsargāts DG1 kontrolnolasījums";
            // SELECT EF.DG1 (0101), then READ BINARY of its first bytes over the current session
            SecureMessagingAPDUSender pre = new SecureMessagingAPDUSender(cardService);
            DirectDg14.exchange(pre, service, new CommandAPDU(0, 0xA4, 2, 0x0C, new byte[]{1, 1}));
            // READ BINARY with Le set to min(16, DG1 length), the same length that proofMatches
            // demands.
            proof = DirectDg14.exchange(pre, service, new CommandAPDU(0, 0xB0, 0, 0, Math.min(16, efDg1.length))).getData();
            // Throwing routes to the catch with step still naming the pre-CA read, so no key
            // agreement is attempted.
            if (!proofMatches(proof, efDg1)) {
                throw new IOException("Pre-CA DG1 mismatch");
            }
            // The first proof is wiped and released so the variable can hold the second read. The
            // finally block zeroes whichever proof is still referenced.
            Arrays.fill(proof, (byte) 0);
            proof = null;
            prefix = "Pirms CA: jauns DG1 lasījums, MAC un dati SAKRĪT.\n";
            step = "CA atslēgu apmaiņa";
            // Performs the CA key agreement with the chosen key id, protocol OID, key OID and
            // public key from DG14.
            service.doEACCA(key.getKeyId(), info.getObjectIdentifier(), key.getObjectIdentifier(), key.getSubjectPublicKey());
            step = "CA jaunās saziņas pierādījums";
            // Without MAC checking, a matching second read would not show that the new session
            // keys are in use, so the run fails instead.
            if (!service.getWrapper().shouldCheckMAC()) {
                throw new IOException("MAC disabled");
            }
            // Same DG1 read again, now over the session keys established by CA
            SecureMessagingAPDUSender sm = new SecureMessagingAPDUSender(cardService);
            DirectDg14.exchange(sm, service, new CommandAPDU(0, 0xA4, 2, 0x0C, new byte[]{1, 1}));
            proof = DirectDg14.exchange(sm, service, new CommandAPDU(0, 0xB0, 0, 0, Math.min(16, efDg1.length))).getData();
            // A mismatch here returns an unverified result directly, so the text carries no step
            // or last-command detail.
            if (!proofMatches(proof, efDg1)) {
                result.text = "CA: jaunās saziņas dati nesakrīt; NAV APSTIPRINĀTA.";
                return result;
            }
            result.verified = true;
            result.text = prefix + "DG14 kontrolsumma sakrīt. CA: čipa atslēgas valdījums APSTIPRINĀTS (jauna aizsargāta atbilde, MAC un DG1 sakrīt). CSCA vērtē atsevišķi.";
            return result;
        } catch (CancellationException cancelled) {
            // Cancellation is rethrown so the caller can stop the whole operation.
            throw cancelled;
        } catch (Exception e) {
            // Any other failure becomes text naming the stage, the error and the last command.
            result.text = prefix + "CA: NAV APSTIPRINĀTA · " + step + " · "
                    + ReadDiagnostic.failure(e) + " · pēdējā komanda: "
                    + ReadDiagnostic.commandName(lastApduIns[0]) + ". Sesija apturēta.";
            return result;
        } finally {
            // Runs on every exit path, including early returns.
            if (dg != null) {
                Arrays.fill(dg, (byte) 0);
            }
            if (proof != null) {
                Arrays.fill(proof, (byte) 0);
            }
        }
    }
}
