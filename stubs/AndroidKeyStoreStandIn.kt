// Stand-in for the device's AndroidKeyStore, which Robolectric lacks: a JCA provider of that name that the
// test harness registers (last, so that it never answers a plain "EC" request) and removes after each test.
// It holds keys in memory and makes, for a KeyGenParameterSpec, a P-256 key whose certificate carries the
// attestation challenge and is signed by a stand-in root.
package ru.welrelia.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1Enumerated
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "Stand-in for the device key store") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.EC", Generator::class.java.name)
        stored.clear()
    }

    companion object {
        val stored: MutableMap<String, Pair<PrivateKey, Array<Certificate>>> = Collections.synchronizedMap(mutableMapOf())
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineContainsAlias(alias: String) = alias in stored
        override fun engineDeleteEntry(alias: String) { stored.remove(alias) }
        override fun engineGetCertificateChain(alias: String) = stored[alias]?.second
        override fun engineGetKey(alias: String, password: CharArray?): Key? = stored[alias]?.first
        override fun engineGetCertificate(alias: String) = stored[alias]?.second?.first()
        override fun engineAliases() = Collections.enumeration(stored.keys.toList())
        override fun engineSize() = stored.size
        override fun engineIsKeyEntry(alias: String) = alias in stored
        override fun engineIsCertificateEntry(alias: String) = false
        /**
         * Gives null for the creation date, where Android's key store returns the date the entry
         * was made.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Storing keys or certificates throws here, while Android's key store accepts imported
         * keys and certificates.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
        private fun unsupported(): Nothing = throw UnsupportedOperationException("not used by the app")
    }

    class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("a KeyGenParameterSpec is needed")

        /**
         * Of the spec only the alias and challenge are used: key size, purposes and digests are
         * ignored, and the key is always a P-256 software key. Each call also makes a new
         * self-signed root, so the chain does not end in Google's attestation root as a device's
         * chain does.
         */
        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "not initialised" }
            val root = ecKeyPair()
            val device = ecKeyPair()
            val rootName = X500Name("CN=Stand-in attestation root")
            val rootCertificate = certificate(rootName, root.public, root.private, null)
            // The challenge sits where a device puts it: the fifth field of the attestation extension.
            val description = DERSequence(arrayOf<ASN1Encodable>(
                ASN1Integer(3), ASN1Enumerated(0), ASN1Integer(4), ASN1Enumerated(0),
                DEROctetString(spec.attestationChallenge), DEROctetString(ByteArray(0)), DERSequence(), DERSequence(),
            ))
            val leaf = certificate(X500Name("CN=Android Keystore Key"), device.public, root.private, description, rootName)
            stored[spec.keystoreAlias] = device.private to arrayOf(leaf, rootCertificate)
            return device
        }

        private fun ecKeyPair() = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

        private fun certificate(
            subject: X500Name,
            key: java.security.PublicKey,
            signer: PrivateKey,
            description: DERSequence?,
            issuer: X500Name = subject,
        ): X509Certificate {
            val now = System.currentTimeMillis()
            val builder = JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(now), Date(now - 60_000), Date(now + 86_400_000), subject, key)
            description?.let { builder.addExtension(ASN1ObjectIdentifier(StandInServer.ATTESTATION_OID), false, it) }
            return JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(signer)))
        }
    }
}
