/*
 * Stores JSON meter records, encrypted with AES-GCM under one Android Keystore key, as one file
 * per meter_id in a private directory. save encrypts a record and replaces its file through
 * AtomicFile, and read checks the header and decrypts it. pending decrypts every file and keeps
 * one user's records, and remove deletes a record. The instance methods synchronize on the
 * journal, so calls on one instance never interleave.
 */
package com.solvazo.solvazo.tunnel

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile

import java.io.File
import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import org.json.JSONObject

class SecretJournal(context: Context) {
    val directory = File(context.filesDir, "tunnel-meters")
        .apply { mkdirs() }

    fun journalFile(id: String): AtomicFile {
        // Only 36 lowercase hex digits or dashes are accepted, which keeps the file inside
        // directory; anything else throws IllegalArgumentException.
        require(id.matches(Regex("^[0-9a-f-]{36}$")))
        return AtomicFile(File(directory, "$id.bin"))
    }

    // File layout: IV length byte, IV, then the GCM ciphertext with its tag.
    @Synchronized
    fun save(value: JSONObject) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the cipher picks a new one for each save and it is stored in the
        // file.
        cipher.init(Cipher.ENCRYPT_MODE, masterKey())
        val ciphertext = cipher.doFinal(value.toString().toByteArray())
        val id = value.getString("meter_id")
        val file = journalFile(id)
        val stream = file.startWrite()
        try {
            // write(Int) keeps only the low byte, so the IV length must fit in a byte.
            stream.write(cipher.iv.size)
            stream.write(cipher.iv)
            stream.write(ciphertext)
            file.finishWrite(stream)
        } catch (error: Exception) {
            // failWrite discards the partial file, leaving any earlier version readable.
            file.failWrite(stream)
            throw error
        }
    }

    @Synchronized
    fun remove(id: String) = journalFile(id).delete()

    @Synchronized
    fun pending(user: Long): List<JSONObject> = directory.listFiles()
        ?.filter { it.name.endsWith(".bin") }
        ?.mapNotNull { read(it.name.removeSuffix(".bin")) }
        ?.filter { it.getLong("user_id") == user }
        .orEmpty()

    @Synchronized
    fun read(id: String): JSONObject? {
        val file = journalFile(id)
        if (!file.baseFile.exists()) return null
        val encoded = file.readFully()
        // The minimum of 29 bytes is 1 length byte, a 12-byte IV and a 16-byte tag.
        require(encoded.size > 28 && encoded[0].toInt() == 12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            masterKey(),
            GCMParameterSpec(128, encoded.copyOfRange(1, 13)),
        )
        // doFinal checks the tag, so altered bytes throw instead of returning data.
        return JSONObject(String(cipher.doFinal(encoded.copyOfRange(13, encoded.size))))
    }

    companion object {
        @JvmStatic
        fun masterKey(): SecretKey {
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            val alias = "solvazo.tunnel.v1"
            (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }

            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            generator.init(
                KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build(),
            )
            return generator.generateKey()
        }
    }
}
