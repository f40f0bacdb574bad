/*
 * Manages one EC P-256 signing key in the Android Keystore under a fixed alias. It creates the key
 * with a server-supplied attestation challenge, returns its certificate chain as Base64 strings,
 * deletes it, and signs data with SHA256withECDSA. Each method reloads the keystore itself, so the
 * only shared state is the keystore entry. createAttestation must succeed before
 * getExistingCertificateChain or sign can work, and it refuses to run again until
 * discardUnregisteredKey removes the entry.
 */
package ru.welrelia.app

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

object NativeSearchAttestation {
    /**
     * Every method finds the key only through this alias, so changing it leaves an existing key
     * unreachable by hasKey, sign and the chain getters.
     */
    private const val KEY_ALIAS = "welrelia-search-attestation-v1"

    fun createAttestation(challenge: ByteArray): List<String> {
        // A 43-character unpadded base64url nonce decodes to 32 bytes, which falls inside this
        // 16..128 byte range.
        require(challenge.size in 16..128) { "Invalid attestation challenge" }
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // The check throws IllegalStateException instead of overwriting a key, so callers must
        // delete the existing entry first.
        check(!store.containsAlias(KEY_ALIAS)) { "Attestation key already exists; refusing to replace it" }
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_SIGN,
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setAttestationChallenge(challenge)
            .build()
        // The generated pair is stored under the alias by the keystore, so the return value is not
        // kept; the chain is read back by alias below.
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").run {
            initialize(spec)
            generateKeyPair()
        }
        // The leaf certificate comes first, and it carries the attestation challenge. Each DER
        // certificate is encoded without line breaks.
        return checkNotNull(store.getCertificateChain(KEY_ALIAS)) {
            "Attestation certificate chain unavailable"
        }.map { Base64.encodeToString(it.encoded, Base64.NO_WRAP) }
    }

    fun discardUnregisteredKey() {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (store.containsAlias(KEY_ALIAS)) store.deleteEntry(KEY_ALIAS)
    }

    fun hasKey(): Boolean =
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias(KEY_ALIAS)


    /**
     * Unlike createAttestation, this throws if the key is missing or the chain is empty.
     */
    fun getExistingCertificateChain(): List<String> {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        check(store.containsAlias(KEY_ALIAS)) { "Attestation key does not exist" }
        return checkNotNull(store.getCertificateChain(KEY_ALIAS)) {
            "Attestation certificate chain unavailable"
        }.also { check(it.isNotEmpty()) { "Attestation certificate chain is empty" } }
            .map { Base64.encodeToString(it.encoded, Base64.NO_WRAP) }
    }

    fun sign(data: ByteArray): String {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // The as? cast yields null when the entry is missing or is not a private key, so
        // checkNotNull throws in both cases.
        val key = checkNotNull(store.getKey(KEY_ALIAS, null) as? PrivateKey) { "Attested key unavailable" }
        return Signature.getInstance("SHA256withECDSA").run {
            initSign(key)
            update(data)
            Base64.encodeToString(sign(), Base64.NO_WRAP)
        }
    }
}
