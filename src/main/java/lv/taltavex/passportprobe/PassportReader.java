/*
 * Reads an electronic travel document over NFC with jmrtd and returns either checked personal data
 * or a report of why it is withheld. run opens a PassportService on the IsoDep tag and uses PACE
 * when EF.CardAccess offers a usable PACEInfo, otherwise BAC. It reads DG1, DG2 and EF.SOD, checks
 * the SOD signature and the data-group hashes, and checks trust in the CSCA chain. Optional stages
 * follow: extra groups, EF.COM, DG14/DG15 diagnostics and chip authentication. Only after every
 * integrity gate passes are the MRZ and portrait parsed. The finally block zeroes every chip
 * buffer, so only Result's own copies survive, and only when trust is confirmed.
 */
package lv.taltavex.passportprobe;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.nfc.tech.IsoDep;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.security.spec.AlgorithmParameterSpec;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;

import net.sf.scuba.data.Gender;
import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;

import org.jmrtd.AccessKeySpec;
import org.jmrtd.BACKey;
import org.jmrtd.PACEKeySpec;
import org.jmrtd.PassportService;
import org.jmrtd.lds.CardAccessFile;
import org.jmrtd.lds.ChipAuthenticationInfo;
import org.jmrtd.lds.LDSFileUtil;
import org.jmrtd.lds.PACEInfo;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG14File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;

/**
 * Has only static members and nested types; each run call keeps its session state in local
 * variables.
 */
final class PassportReader {
    /**
     * Receives user-facing status lines as run reaches each stage, including one call per data
     * group from the read callbacks passed to AdditionalGroups and ChipSupport.
     */
    interface Progress { void step(String message); }

    /**
     * Outcome of one session. Early returns set only text, and in the isolated test also summary
     * and trusted. In those cases fields, statusFields and portrait stay null, so callers must
     * read null as meaning no personal data was released.
     */
    static final class Result {
        String summary;
        /**
         * Rows built by DocumentStatus from the expiry text, trust result and CA outcome; set only
         * on the full success path.
         */
        String[][] statusFields;
        /**
         * Label/value pairs: nine MRZ rows first, then any fields returned by AdditionalGroups.
         */
        String[][] fields;
        /**
         * Multi-line report that grows through the session; on a failed gate it ends with the
         * reason personal data is not shown.
         */
        String text;
        /**
         * Bitmap from PortraitDecoder for the first face image in DG2; stays null if DG2 holds no
         * image or decoding returns none.
         */
        Bitmap portrait;
        // Raw EF bytes, kept only when the CSCA chain is trusted; cleared by clearEvidence().
        byte[] sod;
        byte[] dg1;
        byte[] dg2;
        /**
         * True only when CscaTrust.check returned exactly "OK"; this flag also decides whether the
         * evidence bytes are copied into the Result.
         */
        boolean trusted;

        /**
         * Overwrites the bytes before dropping the references, so the caller's copies do not
         * linger in memory. Null entries are skipped, so repeated calls do nothing harmful. These
         * arrays are copies made by run, so wiping them leaves no other buffer affected.
         */
        void clearEvidence() {
            for (byte[] bytes : new byte[][]{sod, dg2, dg1}) {
                if (bytes != null) Arrays.fill(bytes, (byte) 0);
            }
            sod = null;
            dg2 = null;
            dg1 = null;
        }
    }

    /**
     * dg14TestMode 1 runs an isolated DG14 test that requires PACE, and mode 2 runs the same test
     * over forced BAC. Mode 3 runs the normal flow with BAC forced, and any other value runs the
     * normal flow. Handled failures come back as a Result. Access errors, card errors other than a
     * missing EF.CardAccess, and failures reading DG1, DG2 or SOD propagate as exceptions.
     */
    static Result run(IsoDep isoDep, String documentNumber, String dateOfBirth,
                      String dateOfExpiry, boolean idCard, String can,
                      boolean diagnostics, boolean extraGroups, boolean chipAuthentication,
                      boolean sfiAccess, int dg14TestMode, AssetManager assets,
                      Progress progress)
            throws Exception {
        // Declared outside the try so the finally block can close the service and zero whatever
        // was read, whichever step throws.
        DiagnosticCardService diagnostic = null;
        PassportService service = null;
        byte[] dg1 = null;
        byte[] dg2 = null;
        byte[] sod = null;
        byte[] portrait = null;
        byte[] directDg14 = null;
        try {
            // One-element array so the lambda and anonymous Source classes can write to it. It
            // holds the INS byte of the latest command APDU and is reset to -1 before each
            // optional read, so lastCommand reports only commands from that read.
            int[] lastApduIns = {-1};
            diagnostic = new DiagnosticCardService(CardService.getInstance(isoDep));
            // Per-transceive timeout of 10 000 ms; large DG2 reads run as many such commands.
            isoDep.setTimeout(10_000);
            // In jmrtd these arguments are the maximum transceive length under secure messaging
            // (256), the maximum read block size (224), whether files are addressed by SFI, and
            // MAC checking, here on.
            service = new PassportService(diagnostic, 256, 224, sfiAccess, true);
            service.open();
            // Registered right after open, so every later APDU, PACE and BAC included, updates
            // lastApduIns.
            service.addAPDUListener(event -> lastApduIns[0] = event.getCommandAPDU().getINS());
            progress.step("Čips savienots. Pārbaudu PACE atbalstu…");
            boolean pace = false;
            boolean paceSupported = false;
            String paceDetails = "";
            // One key serves both PACE and BAC: a CAN key for an ID card with a non-blank CAN,
            // otherwise the MRZ-derived BAC key.
            AccessKeySpec key = accessKey(idCard, documentNumber, dateOfBirth,
                    dateOfExpiry, can);
            // An empty default means modes 2 and 3 skip the loop below, so pace stays false and
            // BAC is used.
            Collection<SecurityInfo> infos = Collections.emptyList();
            if (dg14TestMode == 2 || dg14TestMode == 3) {
                // Modes 2 and 3 force BAC, so EF.CardAccess is not read.
            } else {
                try {
                    // Capped at 32 KiB; the bytes are wiped as soon as the SecurityInfos are
                    // parsed.
                    byte[] cardAccess = read(service, PassportService.EF_CARD_ACCESS, 32 * 1024);
                    infos = new CardAccessFile(new ByteArrayInputStream(cardAccess)).getSecurityInfos();
                    Arrays.fill(cardAccess, (byte) 0);
                } catch (CardServiceException e) {
                    // Status word 0x6A82 means "file not found" in ISO 7816. A chip without
                    // EF.CardAccess simply offers no PACE, so the run falls through to BAC. Any
                    // other card error ends the run. jmrtd's file system reports a file it could not
                    // select without a status word (SW_NONE).
                    if (e.getSW() != 0x6A82 && e.getSW() != CardServiceException.SW_NONE) throw e;
                }
            }
            // Uses the first PACEInfo whose parameter id converts to a spec and stops after it.
            // Example: if the first entry's id makes toParameterSpec throw, it is skipped and the
            // second entry is tried. If doPACE itself throws, the exception ends the run instead
            // of trying the next entry.
            for (SecurityInfo info : infos) {
                if (!(info instanceof PACEInfo)) continue;
                paceSupported = true;
                PACEInfo paceInfo = (PACEInfo) info;
                AlgorithmParameterSpec spec;
                try {
                    spec = PACEInfo.toParameterSpec(paceInfo.getParameterId());
                } catch (Exception ignored) {
                    continue;
                }
                progress.step("Veidoju PACE aizsargātu savienojumu…");
                service.doPACE(key, paceInfo.getObjectIdentifier(), spec, paceInfo.getParameterId());
                pace = true;
                // The OID prefix test only sets the CAM label in paceDetails; no extra step
                // depends on it.
                paceDetails = " · OID=" + paceInfo.getObjectIdentifier()
                        + " · parametri=" + paceInfo.getParameterId()
                        + " · CAM=" + (paceInfo.getObjectIdentifier().startsWith("0.4.0.127.0.7.2.2.4.6.")
                        ? "jā (atsevišķa CAM pārbaude nav ieviesta)" : "nē");
                break;
            }
            // A chip that advertises PACE but offers no usable parameter set stops here rather
            // than falling back to BAC.
            if (paceSupported && !pace) throw new IOException("PACE_UNSUPPORTED");
            // ID cards are read only under PACE.
            if (idCard && !pace) throw new IOException("PACE_REQUIRED");
            if (dg14TestMode == 1 && !pace) {
                throw new IOException("PACE not available for selected test");
            }
            // Passes whether PACE succeeded, so jmrtd selects the applet inside the PACE session
            // or in plain for the BAC that follows.
            service.sendSelectApplet(pace);
            if (!pace) {
                progress.step(dg14TestMode == 2 || dg14TestMode == 3
                        ? "BAC izvēlēts manuāli. Veidoju savienojumu…"
                        : "PACE nav piedāvāts. Veidoju BAC savienojumu…");
                service.doBAC(key);
            }
            // The isolated test always returns from inside this block and never reads DG1 or DG2.
            if (dg14TestMode == 1 || dg14TestMode == 2) {
                Result result = new Result();
                // Mutable stage name that DirectDg14.read and the later steps update, so a failure
                // report names the step that was running.
                String[] stage = {"DG14"};
                diagnostic.resetTrace();
                String text = "Izolēts DG14 tests · "
                        + (pace ? "PACE" + paceDetails : "BAC (izvēlēts manuāli)")
                        + "\nSELECT FILE · 4 B sākums · līdz 160 B bloki\n";
                try {
                    progress.step("Izolēts tests: nolasu DG14 pirms citiem DG…");
                    directDg14 = DirectDg14.read(service, diagnostic, stage);
                    String dgTrace = diagnostic.report();
                    stage[0] = "SOD nolasīšana/pārbaude";
                    sod = read(service, PassportService.EF_SOD, 256 * 1024);
                    // The signature is verified before the DG14 hash is compared with SOD entry
                    // 14, so the hash is trusted only from a signed SOD.
                    if (!Checks.verifyCms(Checks.sodCms(sod))) {
                        throw new IOException("SOD signature invalid");
                    }
                    SODFile sodFile = new SODFile(new ByteArrayInputStream(sod));
                    if (!Checks.hashMatches(sodFile.getDigestAlgorithm(), directDg14,
                            sodFile.getDataGroupHashes().get(14))) {
                        throw new IOException("DG14 hash mismatch");
                    }
                    stage[0] = "DG14 apstrāde";
                    DG14File dg14 = new DG14File(new ByteArrayInputStream(directDg14));
                    // Unlike the main flow, an exception from the trust check here falls into the
                    // catch below and marks the test unfinished.
                    String trustState = CscaTrust.check(Checks.sodCms(sod), assets);
                    result.trusted = "OK".equals(trustState);
                    result.summary = "DG14 nolasīts · SOD paraksts un kontrolsumma derīgi";
                    result.text = text + "DG14: " + directDg14.length
                            + " B; kontrolsumma SAKRĪT\nCSCA: " + trustState
                            + " (atsaukumi nav pārbaudīti)\n";
                    for (ChipAuthenticationInfo info : dg14.getChipAuthenticationInfos()) {
                        result.text += "CA OID=" + info.getObjectIdentifier()
                                + "; versija=" + info.getVersion()
                                + "; keyId=" + info.getKeyId() + "\n";
                    }
                    result.text += "CA publisko atslēgu skaits: "
                            + dg14.getChipAuthenticationPublicKeyInfos().size()
                            + "\nCA šajā izolētajā testā netiek veikta.\nDG14 APDU metadati:\n"
                            + dgTrace;
                } catch (Exception e) {
                    // Cancellation is rethrown so a caller's cancel is not turned into a failure
                    // report.
                    if (e instanceof CancellationException) throw e;
                    result.summary = "Izolētais tests nav pabeigts";
                    result.text = text + stage[0] + " · " + ReadDiagnostic.failure(e)
                            + "\nSesija apturēta.\n" + diagnostic.report();
                }
                // The finally block still wipes directDg14 and sod after this return.
                return result;
            }
            // Keeps the trace of the early DG14 read, because the trace is reset before chip
            // authentication and that report would otherwise be lost.
            String dg14FlowReport = "";
            // With CA on, DG14 is read before any personal data. If that read fails, the session
            // ends without touching DG1 or DG2.
            if (chipAuthentication) {
                progress.step("PACE/BAC izveidots. Nolasu DG14 pirms DG1/DG2…");
                diagnostic.resetTrace();
                String[] stage = {"DG14"};
                try {
                    directDg14 = DirectDg14.read(service, diagnostic, stage);
                    dg14FlowReport = diagnostic.report();
                } catch (Exception e) {
                    if (e instanceof CancellationException) throw e;
                    Result result = new Result();
                    result.summary = "DG14 nav nolasīts; CA nav veikta";
                    result.text = stage[0] + " · " + ReadDiagnostic.failure(e)
                            + "\n" + diagnostic.report()
                            + "\nSesija apturēta. Pamata nolasīšanai izslēdz CA un sāc jaunu sesiju.";
                    return result;
                }
            }
            progress.step("Nolasu DG1…");
            // The CA path reads through DirectLds. Its extra argument matches each file's ICAO LDS
            // outer tag: 0x61 for DG1, 0x75 for DG2, 0x77 for SOD. Size caps are 64 KiB, 5 MiB and
            // 256 KiB.
            dg1 = chipAuthentication
                    ? DirectLds.read(service, diagnostic, PassportService.EF_DG1, 0x61, 64 * 1024)
                    : read(service, PassportService.EF_DG1, 64 * 1024);
            progress.step("Nolasu DG2 portretu — nekustini pasi…");
            dg2 = chipAuthentication
                    ? DirectLds.read(service, diagnostic, PassportService.EF_DG2, 0x75, 5 * 1024 * 1024)
                    : read(service, PassportService.EF_DG2, 5 * 1024 * 1024);
            progress.step("Piekļuve: " + (pace ? "PACE" : "BAC") + ". Nolasu EF.SOD…");
            sod = chipAuthentication
                    ? DirectLds.read(service, diagnostic, PassportService.EF_SOD, 0x77, 256 * 1024)
                    : read(service, PassportService.EF_SOD, 256 * 1024);
            // Checkpoints exist only in CA mode; they probe the session after the SOD read, after
            // the hash checks and after the CSCA check.
            SessionCheckpoints checkpoints = chipAuthentication
                    ? new SessionCheckpoints(service) : null;
            if (checkpoints != null) {
                checkpoints.check("Tūlīt pēc SOD nolasīšanas", service, diagnostic, dg1);
            }
            progress.step("Pārbaudu SOD parakstu un DG1/DG2 kontrolsummas…");
            SODFile sodFile = new SODFile(new ByteArrayInputStream(sod));
            Map<Integer, byte[]> hashes = sodFile.getDataGroupHashes();
            boolean signatureOk = Checks.verifyCms(Checks.sodCms(sod));
            Result result = new Result();
            // Mirrors the choice made in accessKey, so the label matches the key that was actually
            // used.
            String accessMethod = pace
                    ? ((idCard && can != null && !can.isBlank()) ? "PACE-CAN" : "PACE-MRZ") + paceDetails
                    : dg14TestMode == 3 ? "BAC (pilns CA tests, izvēlēts manuāli)" : "BAC";
            // The NAV PĀRBAUDĪTI and NAV VEIKTA lines act as placeholders that later replace calls
            // find by exact text. Changing a literal here without changing it there leaves the
            // placeholder unreplaced.
            String status = "Dokumenta režīms: " + (idCard ? "ID karte" : "pase")
                    + "\nPiekļuve: " + accessMethod
                    + "\nSOD paraksts: " + (signatureOk ? "DERĪGS pret iekļauto DS sertifikātu" : "NEDERĪGS")
                    + "\nCSCA uzticamība: NAV PĀRBAUDĪTA"
                    + "\nSertifikātu termiņi/atsaukumi: NAV PĀRBAUDĪTI"
                    + "\nČipa autentifikācija (AA/CA): NAV VEIKTA\n";
            // Returns before the hashes are checked or any personal data is parsed.
            if (!signatureOk) {
                result.text = status + "\nSOD pārbaude neizdevās. Personas dati netiek parādīti.";
                return result;
            }
            // Both hashes are computed before deciding, so the status reports each result
            // separately.
            boolean dg1Ok = Checks.hashMatches(sodFile.getDigestAlgorithm(), dg1,
                    hashes.get(1));
            boolean dg2Ok = Checks.hashMatches(sodFile.getDigestAlgorithm(), dg2,
                    hashes.get(2));
            status += "\nDG1 kontrolsumma: " + (dg1Ok ? "SAKRĪT" : "NESAKRĪT / NAV")
                    + "\nDG2 kontrolsumma: " + (dg2Ok ? "SAKRĪT" : "NESAKRĪT / NAV") + "\n";
            if (!dg1Ok || !dg2Ok) {
                result.text = status + "\nIntegritātes pārbaude neizdevās. Personas dati netiek parādīti.";
                return result;
            }
            if (chipAuthentication) status += "Lasītājs: vienots tiešais DG14/DG1/DG2/SOD ceļš, MAC ieslēgts.\n";
            if (checkpoints != null) checkpoints.check("Pēc SOD un hash pārbaudēm", service, diagnostic, dg1);
            String trustReason;
            // A trust check that throws becomes the reason text with trusted false. The run
            // continues, because signature and hashes have already passed.
            try {
                trustReason = CscaTrust.check(Checks.sodCms(sod), assets);
                result.trusted = "OK".equals(trustReason);
            } catch (Exception unavailable) {
                result.trusted = false;
                trustReason = ReadDiagnostic.failure(unavailable);
            }
            status = status.replace("CSCA uzticamība: NAV PĀRBAUDĪTA",
                    result.trusted ? "CSCA ķēde: DERĪGA pret BSI saraksta LV sakni (2026-05-28)"
                            : "CSCA ķēde: NAV APSTIPRINĀTA · " + trustReason)
                    .replace("Sertifikātu termiņi/atsaukumi: NAV PĀRBAUDĪTI",
                            "Ķēdes termiņi: pārbaude šodienas datumā; atsaukumi NAV PĀRBAUDĪTI. "
                            + "Vēsturiskā DS termiņu politika nav ieviesta.");
            status += "\nFailu adresēšana: " + (sfiAccess ? "SFI (eksperimentāla)" : "SELECT FILE") + "\n";
            if (checkpoints != null) {
                checkpoints.check("Pēc CSCA pārbaudes", service, diagnostic, dg1);
                status += "\nSaziņas kontrolpunkti:\n" + checkpoints.text;
            }
            // Once this flag is true, every later optional stage is skipped: extra groups, EF.COM,
            // diagnostics and chip authentication.
            boolean extraFailed = checkpoints != null && checkpoints.failed;
            AdditionalGroups.Result extra = null;
            if (extraGroups && !extraFailed) {
                // Effectively final copy for the anonymous class below.
                PassportService connected = service;
                extra = AdditionalGroups.inspect(sodFile.getDigestAlgorithm(), hashes,
                        new ChipSupport.Source() {
                            @Override public byte[] read(int number) throws Exception {
                                progress.step("Nolasu papildu DG" + number + "…");
                                lastApduIns[0] = -1;
                                // jmrtd numbers EF.DGn as 0x0100 plus n, so DG11 becomes 0x010B.
                                // DG5 and DG7 get a 5 MiB cap and all others 256 KiB.
                                return PassportReader.read(connected,
                                        (short) (number + 256),
                                        number == 5 || number == 7 ? 5 * 1024 * 1024 : 256 * 1024);
                            }
                            @Override public String lastCommand() {
                                return ReadDiagnostic.commandName(lastApduIns[0]);
                            }
                        });
                status += "\n" + extra.text;
                extraFailed = extra.sessionFailure;
                // A hash mismatch in any extra group withholds all personal data, including the
                // already checked DG1/DG2.
                if (extra.integrityFailure) {
                    result.text = status + "\nKontrolsumma nesakrīt. Personas dati netiek parādīti.";
                    return result;
                }
            }
            // Reached only if the extra groups left the session usable. It compares the DG list in
            // EF.COM with the DG list in SOD.
            if (extraGroups && !extraFailed) {
                byte[] com = null;
                try {
                    progress.step("Nolasu EF.COM…");
                    com = read(service, PassportService.EF_COM, 32 * 1024);
                    COMFile commonData = new COMFile(new ByteArrayInputStream(com));
                    Set<Integer> declared = new TreeSet<>();
                    for (int tag : commonData.getTagList()) {
                        // TreeSets keep the printed lists sorted. Set.equals compares contents, so
                        // the TreeSet matches the SOD key set whatever that map's key set type is.
                        declared.add(LDSFileUtil.lookupDataGroupNumberByTag(tag));
                    }
                    status += "\nEF.COM DG: " + declared + "; SOD DG: "
                            + new TreeSet<>(hashes.keySet()) + "; saraksti "
                            + (declared.equals(hashes.keySet()) ? "sakrīt" : "ATŠĶIRAS") + ".\n";
                    status += "\nEF.COM (nav SOD autentificēts): LDS " + commonData.getLDSVersion()
                            + "; Unicode " + commonData.getUnicodeVersion()
                            + "; tagi " + Arrays.toString(commonData.getTagList()) + "\n";
                } catch (Exception e) {
                    if (e instanceof CancellationException) throw e;
                    extraFailed = true;
                    status += "\nEF.COM: " + ReadDiagnostic.failure(e)
                            + "; papildu komandas apturētas.\n";
                } finally {
                    // Wiped whether parsing succeeded or threw.
                    if (com != null) Arrays.fill(com, (byte) 0);
                }
            }
            // Skipped in CA mode, where DG14 is handled by ChipAuthentication instead.
            if (diagnostics && !chipAuthentication && !extraFailed) {
                PassportService preAuth = service;
                ChipSupport.Result support = ChipSupport.inspect(sodFile.getDigestAlgorithm(), hashes,
                        new ChipSupport.Source() {
                            @Override public byte[] read(int number) throws Exception {
                                progress.step("SOD pārbaudīts. Nolasu DG" + number
                                        + " pēc DG1/DG2 pārbaudes…");
                                lastApduIns[0] = -1;
                                return PassportReader.read(preAuth,
                                        number == 14 ? PassportService.EF_DG14
                                                : PassportService.EF_DG15, 64 * 1024);
                            }
                            @Override public String lastCommand() {
                                return ReadDiagnostic.commandName(lastApduIns[0]);
                            }
                        });
                status += "\nLasīšanas secība: DG1 → DG2 → SOD → izvēles DG14/DG15\n" + support.text;
                if (support.integrityFailure) {
                    result.text = status + "\nPapildu datu grupas kontrolsumma nesakrīt. "
                            + "Personas dati netiek parādīti.";
                    return result;
                }
                // A session failure only stops diagnostics; DG1/DG2 were already verified, so
                // their data is still shown.
                if (support.sessionFailure) {
                    status += "\nPapildu diagnostika apturēta. Zemāk redzami jau nolasītie un "
                            + "pārbaudītie DG1/DG2 dati.\n";
                }
            } else {
                status += "\nPapildu DG14/DG15 diagnostika: nav veikta. DG14 pārbaude CA "
                        + "vajadzībām norādīta atsevišķi.\n";
            }
            // Chip authentication runs only while the session is still usable.
            boolean caVerified = false;
            if (chipAuthentication && !extraFailed) {
                progress.step("Pārbaudu DG14 un čipa autentifikāciju…");
                diagnostic.resetTrace();
                // Receives the DG14 bytes read at the start, the SOD hashes and the shared
                // lastApduIns holder, after a fresh trace reset.
                ChipAuthentication.Result ca = ChipAuthentication.run(
                        service, diagnostic, sodFile.getDigestAlgorithm(), hashes,
                        dg1, lastApduIns, directDg14);
                status = status.replace("Čipa autentifikācija (AA/CA): NAV VEIKTA",
                        "AA: nav veikta; CA rezultāts zemāk.");
                status += "\nDG14 sākotnējā nolasīšana:\n" + dg14FlowReport
                        + "\n" + ca.text + "\nCA APDU metadati:\n" + diagnostic.report() + "\n";
                caVerified = ca.verified;
                // Only an integrity failure stops the run here. Other CA outcomes continue with
                // caVerified set from ca.verified.
                if (ca.integrityFailure) {
                    result.text = status;
                    return result;
                }
            } else if (chipAuthentication) {
                status += "\nCA: izlaista pēc saziņas kļūdas.\n";
            }
            // The MRZ is parsed only now, after every integrity gate has passed.
            MRZInfo mrz = new DG1File(new ByteArrayInputStream(dg1)).getMRZInfo();
            String portraitStatus = "Portrets nav atrasts";
            // Labelled loop: the first face image found ends both loops through break search.
            search:
            for (FaceInfo face : new DG2File(new ByteArrayInputStream(dg2)).getFaceInfos()) {
                for (FaceImageInfo image : face.getFaceImageInfos()) {
                    int length = image.getImageLength();
                    // An empty or oversized image throws and aborts the whole run, so no Result is
                    // returned.
                    if (length < 1 || length > PortraitLimits.MAX_INPUT_BYTES) {
                        throw new IOException("Portrait size");
                    }
                    // Assigned to the outer variable so the finally block wipes the raw image
                    // bytes.
                    portrait = new byte[length];
                    try (DataInputStream in = new DataInputStream(image.getImageInputStream())) {
                        in.readFully(portrait);
                    }
                    progress.step("Integritāte pārbaudīta. Dekodēju dokumenta portretu…");
                    PortraitDecoder.Result portraitResult = PortraitDecoder.decode(portrait);
                    result.portrait = portraitResult.bitmap;
                    portraitStatus = portraitResult.status;
                    break search;
                }
            }
            // Compares the MRZ expiry date with today's date; DocumentStatus turns the result into
            // text.
            String expiry = DocumentStatus.expiry(mrz.getDateOfExpiry(), LocalDate.now());
            result.statusFields = DocumentStatus.rows(expiry, result.trusted, chipAuthentication, caVerified);
            result.summary = "Nolasīts · Datu integritāte pārbaudīta";
            status += "\nDokumenta termiņš: " + expiry + ". MRZ divciparu gada interpretācija: "
                    + "±20 gadi no šodienas; ārpus loga termiņš nav noteikts.\n";
            // MRZ filler '<' becomes a space and the ends are trimmed, so "AB<CD<<" is shown as
            // "AB CD".
            result.fields = new String[][]{
                    {"Uzvārds", mrz.getPrimaryIdentifier().replace('<', ' ').trim()},
                    {"Vārds", mrz.getSecondaryIdentifier().replace('<', ' ').trim()},
                    {"Dokumenta numurs", mrz.getDocumentNumber()},
                    {"Personas numurs", mrz.getPersonalNumber() == null ? "—"
                            : mrz.getPersonalNumber().replace('<', ' ').trim()},
                    {"Dzimšanas datums (GGMMDD)", mrz.getDateOfBirth()},
                    {"Derīga līdz (GGMMDD)", mrz.getDateOfExpiry()},
                    {"Dzimums", mrz.getGenderCode() == Gender.FEMALE ? "F — sieviete"
                            : mrz.getGenderCode() == Gender.MALE ? "M — vīrietis"
                            : "Nav norādīts"},
                    {"Izdevējvalsts", mrz.getIssuingState()},
                    {"Pilsonība", mrz.getNationality()}
            };
            // Extra fields are appended after the nine MRZ rows.
            if (extra != null && !extra.fields.isEmpty()) {
                List<String[]> all = new ArrayList<>(Arrays.asList(result.fields));
                all.addAll(extra.fields);
                result.fields = all.toArray(new String[0][]);
            }
            // Copies are needed because the originals are zeroed in the finally block before the
            // caller sees the Result.
            if (result.trusted) {
                result.dg1 = Arrays.copyOf(dg1, dg1.length);
                result.dg2 = Arrays.copyOf(dg2, dg2.length);
                result.sod = Arrays.copyOf(sod, sod.length);
            }
            result.text = status + "\n" + portraitStatus
                    + "\nPersonas numurs: MRZ papildu lauks; serveris to salīdzina ar makā esošo PID. "
                    + "Datumi: divciparu gads, mēnesis, diena.";
            return result;
        } finally {
            // Closes the service first, then zeroes every buffer still referenced, then closes the
            // tag, ignoring any close error.
            if (service != null) service.close();
            for (byte[] bytes : new byte[][]{dg1, dg2, sod, portrait, directDg14}) {
                if (bytes != null) Arrays.fill(bytes, (byte) 0);
            }
            try { isoDep.close(); } catch (Exception ignored) { }
        }
    }

    /**
     * Copies a file into memory in 4 KiB chunks, checking for interrupts and the size cap on each
     * chunk. Example: with limit 32768 and 30720 bytes already read, a 4096-byte chunk gives
     * 34816, which throws "Size limit" before writing.
     */
    static byte[] read(PassportService service, short fid, int limit) throws Exception {
        try (InputStream input = service.getInputStream(fid);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // Lets a thread interrupt stop a long read, such as DG2, between chunks.
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                if (output.size() + count > limit) throw new IOException("Size limit");
                output.write(buffer, 0, count);
            }
            Arrays.fill(buffer, (byte) 0);
            return output.toByteArray();
        }
    }

    /**
     * A CAN key is used only for an ID card with a non-blank CAN. Otherwise the BAC key from the
     * document number, birth date and expiry is returned, and it also serves PACE-MRZ.
     */
    static AccessKeySpec accessKey(boolean idCard, String documentNumber,
                                   String dateOfBirth, String dateOfExpiry, String can) {
        if (idCard && can != null && !can.isBlank()) return PACEKeySpec.createCANKey(Checks.can(can));
        return new BACKey(documentNumber, dateOfBirth, dateOfExpiry);
    }
}
