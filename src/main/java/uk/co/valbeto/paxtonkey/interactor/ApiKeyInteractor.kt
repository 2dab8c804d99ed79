package uk.co.valbeto.paxtonkey.interactor

import android.util.Base64

import kotlin.experimental.xor

object ApiKeyInteractor {
    fun obfuscate(clear: String, salted: String): ByteArray {
        val trueKey = Base64.decode(salted, Base64.NO_WRAP)
        val input = clear.toByteArray()
        return applyCipher(trueKey, input)
    }

    fun reveal(cipher: ByteArray, salted: String): String {
        val trueKey = Base64.decode(salted, Base64.NO_WRAP)
        return String(applyCipher(trueKey, cipher))
    }

    // XORs each byte with the key, repeating the key as needed
    private fun applyCipher(keyBytes: ByteArray, bytes: ByteArray) =
        bytes.mapIndexed { i, byte ->
            (byte xor keyBytes[i % keyBytes.size])
        }.toByteArray()
}
