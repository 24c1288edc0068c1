// Stand-in for a passport chip (an NFC device, ICAO 9303 eMRTD): it has no EF.CardAccess, so a
// reader takes BAC. It answers SELECT, GET CHALLENGE and EXTERNAL AUTHENTICATE, then secure
// messaging (3DES, ISO 9797-1 MAC algorithm 3) for SELECT FILE and READ BINARY of EF.COM, DG1,
// DG2 (a JPEG portrait it draws), DG14 and EF.SOD. It builds these files with jmrtd and signs the
// SOD with a document signer key certified by a CSCA: by default the test CSCA whose certificate
// the build merges into the app's assets (stubs/assets/csca/test-csca.cer; its private key is only
// here). Every other command, chip authentication included, is refused (SW 6D00). Tests hand the
// IsoDep that Robolectric delivers with the tag to transceive().
package passportchip

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.Date
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.imageio.ImageIO
import net.sf.scuba.data.Gender
import net.sf.scuba.smartcards.CommandAPDU
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.jmrtd.Util
import org.jmrtd.lds.ChipAuthenticationInfo
import org.jmrtd.lds.ChipAuthenticationPublicKeyInfo
import org.jmrtd.lds.LDSFile
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.icao.COMFile
import org.jmrtd.lds.icao.DG14File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import org.jmrtd.lds.icao.MRZInfo
import org.jmrtd.lds.iso19794.FaceImageInfo
import org.jmrtd.lds.iso19794.FaceInfo

class PassportChip(mrz: MRZInfo, csca: Csca = Csca.TEST) {
    /** The country signing CA that certifies the chip's document signer. */
    class Csca(val name: X500Name, val key: PrivateKey) {
        companion object {
            val TEST = Csca(
                X500Name("C=LV,O=Security stand-in,CN=Test CSCA"),
                KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(TEST_CSCA_KEY))),
            )

            /** A CSCA under the test CSCA's name whose key no certificate in the app vouches for. */
            fun unknown() = Csca(TEST.name, ecKeyPair().private)
        }
    }

    private val files: Map<Int, ByteArray>
    private val accessKeySeed = Util.computeKeySeed(mrz.documentNumber, mrz.dateOfBirth, mrz.dateOfExpiry, "SHA-1", true)
    private var challenge: ByteArray? = null
    private var session: SecureMessaging? = null
    private var selected: Int? = null

    init {
        val dg1 = DG1File(mrz).encoded
        val dg2 = DG2File(listOf(FaceInfo(listOf(portrait(mrz.gender))))).encoded
        val dg14 = DG14File(listOf(
            ChipAuthenticationPublicKeyInfo(ecKeyPair().public, BigInteger.ONE),
            ChipAuthenticationInfo(ChipAuthenticationInfo.ID_CA_ECDH_3DES_CBC_CBC, ChipAuthenticationInfo.VERSION_1, BigInteger.ONE),
        )).encoded
        val hashes = mapOf(1 to dg1, 2 to dg2, 14 to dg14).mapValues { MessageDigest.getInstance("SHA-256").digest(it.value) }
        // A new document signer key and certificate are made for each PassportChip. Two chips
        // built from the same MRZ therefore give different EF.SOD bytes, while a real chip's
        // EF.SOD stays the same for the life of the document.
        val signer = ecKeyPair()
        val sod = SODFile("SHA-256", "SHA256withECDSA", hashes, signer.private, documentSigner(csca, signer.public)).encoded
        val com = COMFile("1.7", "4.0.0", intArrayOf(LDSFile.EF_DG1_TAG, LDSFile.EF_DG2_TAG, LDSFile.EF_DG14_TAG)).encoded
        files = mapOf(0x011E to com, 0x0101 to dg1, 0x0102 to dg2, 0x010E to dg14, 0x011D to sod)
    }

    /** One command APDU in, its response APDU (data and status word) out. */
    @Synchronized
    fun transceive(apdu: ByteArray): ByteArray {
        val channel = session
        if (channel == null || apdu[0].toInt() and 0x0C != 0x0C) {
            session = null // a plain command ends the secure session
            return process(CommandAPDU(apdu), secure = false)
        }
        val command = channel.unwrap(apdu) ?: return status(0x6988).also { session = null }
        return channel.wrap(process(command, secure = true))
    }

    private fun process(command: CommandAPDU, secure: Boolean): ByteArray = when (command.ins) {
        0xA4 -> select(command, secure)
        0xB0 -> readBinary(command)
        0x84 -> if (secure) status(0x6D00) else ByteArray(8).also { SecureRandom().nextBytes(it); challenge = it } + status(0x9000)
        0x82 -> if (secure) status(0x6D00) else externalAuthenticate(command.data)
        else -> status(0x6D00)
    }

    private fun select(command: CommandAPDU, secure: Boolean): ByteArray {
        val data = command.data
        if (command.p1 == 0x04) return status(if (data.contentEquals(APPLET)) 0x9000 else 0x6A82).also { selected = null }
        if (data.isEmpty() || data.contentEquals(byteArrayOf(0x3F, 0x00))) return status(0x9000).also { selected = null }
        val fid = (data[0].toInt() and 0xFF) shl 8 or (data[1].toInt() and 0xFF)
        return when {
            fid !in files -> status(0x6A82)
            !secure -> status(0x6982)
            else -> status(0x9000).also { selected = fid }
        }
    }

    private fun readBinary(command: CommandAPDU): ByteArray {
        val file = selected?.let { files[it] } ?: return status(0x6986)
        if (command.p1 and 0x80 != 0) return status(0x6A81)
        val offset = command.p1 shl 8 or command.p2
        if (offset >= file.size) return status(0x6B00)
        val length = minOf(if (command.ne == 0) 256 else command.ne, file.size - offset)
        return file.copyOfRange(offset, offset + length) + status(0x9000)
    }

    /** BAC mutual authentication (ICAO 9303-11 §4.3): checks the reader, answers, opens secure messaging. */
    private fun externalAuthenticate(data: ByteArray): ByteArray {
        val rndIc = challenge ?: return status(0x6985)
        challenge = null
        val encKey = Util.deriveKey(accessKeySeed, Util.ENC_MODE)
        val macKey = Util.deriveKey(accessKeySeed, Util.MAC_MODE)
        if (data.size != 40 || !MessageDigest.isEqual(mac(macKey, data.copyOf(32)), data.copyOfRange(32, 40))) return status(0x6300)
        val plain = des(Cipher.DECRYPT_MODE, encKey, data.copyOf(32))
        if (!MessageDigest.isEqual(plain.copyOfRange(8, 16), rndIc)) return status(0x6300)
        val rndIfd = plain.copyOf(8)
        val kIc = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val answer = des(Cipher.ENCRYPT_MODE, encKey, rndIc + rndIfd + kIc)
        val seed = ByteArray(16) { (plain[16 + it].toInt() xor kIc[it].toInt()).toByte() }
        session = SecureMessaging(seed, BigInteger(1, rndIc.copyOfRange(4, 8) + rndIfd.copyOfRange(4, 8)).toLong())
        return answer + mac(macKey, answer) + status(0x9000)
    }

    private class SecureMessaging(seed: ByteArray, private var ssc: Long) {
        private val encKey = Util.deriveKey(seed, Util.ENC_MODE)
        private val macKey = Util.deriveKey(seed, Util.MAC_MODE)

        /** The plain command inside a protected one, or null when its MAC does not verify. */
        fun unwrap(apdu: ByteArray): CommandAPDU? {
            val wrapped = CommandAPDU(apdu)
            val objects = tlvs(wrapped.data)
            val header = Util.pad(apdu.copyOf(4), 8)
            val covered = objects.filterKeys { it != 0x8E }.values.fold(ByteArray(0)) { all, o -> all + o.encoded }
            ssc++
            if (!MessageDigest.isEqual(mac(macKey, counter() + header + covered), objects[0x8E]?.value)) return null
            val data = objects[0x87]?.value?.let { Util.unpad(des(Cipher.DECRYPT_MODE, encKey, it.copyOfRange(1, it.size))) } ?: ByteArray(0)
            val ne = objects[0x97]?.value?.fold(0) { n, b -> n shl 8 or (b.toInt() and 0xFF) }?.let { if (it == 0) 256 else it } ?: 0
            return CommandAPDU(0, wrapped.ins, wrapped.p1, wrapped.p2, data, ne)
        }

        /** The protected response: encrypted data (DO87), status (DO99) and their MAC (DO8E). */
        fun wrap(response: ByteArray): ByteArray {
            val data = response.copyOf(response.size - 2)
            val sw = response.copyOfRange(response.size - 2, response.size)
            val encrypted = if (data.isEmpty()) ByteArray(0)
            else tlv(0x87, byteArrayOf(1) + des(Cipher.ENCRYPT_MODE, encKey, Util.pad(data, 8)))
            val covered = encrypted + tlv(0x99, sw)
            ssc++
            return covered + tlv(0x8E, mac(macKey, counter() + covered)) + sw
        }

        private fun counter() = ByteArray(8) { (ssc ushr (56 - 8 * it)).toByte() }
    }

    private class Tlv(val encoded: ByteArray, val value: ByteArray)

    private companion object {
        val APPLET = byteArrayOf(0xA0.toByte(), 0, 0, 2, 0x47, 0x10, 1)
        val BC = BouncyCastleProvider()

        fun status(sw: Int) = byteArrayOf((sw shr 8).toByte(), sw.toByte())

        fun ecKeyPair(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

        fun des(mode: Int, key: SecretKey, data: ByteArray): ByteArray =
            Cipher.getInstance("DESede/CBC/NoPadding").apply { init(mode, key, IvParameterSpec(ByteArray(8))) }.doFinal(data)

        fun mac(key: SecretKey, data: ByteArray): ByteArray =
            Mac.getInstance("ISO9797Alg3Mac", BC).apply { init(key) }.doFinal(Util.pad(data, 8))

        fun tlv(tag: Int, value: ByteArray): ByteArray {
            val length = if (value.size < 0x80) byteArrayOf(value.size.toByte()) else byteArrayOf(0x81.toByte(), value.size.toByte())
            return byteArrayOf(tag.toByte()) + length + value
        }

        fun tlvs(data: ByteArray): Map<Int, Tlv> = buildMap {
            var i = 0
            while (i < data.size) {
                val start = i
                val tag = data[i++].toInt() and 0xFF
                var length = data[i++].toInt() and 0xFF
                if (length > 0x80) length = (1..(length and 0x7F)).fold(0) { n, _ -> n shl 8 or (data[i++].toInt() and 0xFF) }
                put(tag, Tlv(data.copyOfRange(start, i + length), data.copyOfRange(i, i + length)))
                i += length
            }
        }

        /** A document signer certificate for the key, issued by the CSCA and valid from yesterday for ten years. */
        fun documentSigner(csca: Csca, key: PublicKey): X509Certificate {
            val now = System.currentTimeMillis()
            val builder = JcaX509v3CertificateBuilder(
                csca.name, BigInteger.valueOf(now), Date(now - 86_400_000L), Date(now + 3_650L * 86_400_000L),
                X500Name("C=LV,O=Security stand-in,CN=Test document signer"), key,
            ).addExtension(Extension.keyUsage, true, KeyUsage(KeyUsage.digitalSignature))
            return JcaX509CertificateConverter().setProvider(BC)
                .getCertificate(builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(csca.key)))
        }

        /** A plain portrait: a head and shoulders on a light background, as a JPEG. */
        fun portrait(gender: Gender): FaceImageInfo {
            val image = BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB)
            image.createGraphics().apply {
                color = Color(0xE2ECEE); fillRect(0, 0, 240, 320)
                color = Color(0x17324A); fillOval(30, 220, 180, 200)
                color = Color(0xC8A07E); fillOval(70, 70, 100, 130)
                dispose()
            }
            val jpeg = ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
            return FaceImageInfo(
                gender, FaceImageInfo.EyeColor.UNSPECIFIED, 0, FaceImageInfo.HAIR_COLOR_UNSPECIFIED,
                FaceImageInfo.EXPRESSION_UNSPECIFIED.toInt(), IntArray(3), IntArray(3), FaceImageInfo.FACE_IMAGE_TYPE_FULL_FRONTAL,
                FaceImageInfo.IMAGE_COLOR_SPACE_RGB24, FaceImageInfo.SOURCE_TYPE_STATIC_PHOTO_DIGITAL_CAM, 0, 0, emptyArray(),
                240, 320, jpeg.inputStream(), jpeg.size, FaceImageInfo.IMAGE_DATA_TYPE_JPEG,
            )
        }
    }
}

private const val TEST_CSCA_KEY = "MEECAQAwEwYHKoZIzj0CAQYIKoZIzj0DAQcEJzAlAgEBBCCKUOm088UWW5PmVFECkO36vNO+5HDffPADQFb66Psc8w=="
