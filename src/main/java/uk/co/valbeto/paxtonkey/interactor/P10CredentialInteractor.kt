package uk.co.valbeto.paxtonkey.interactor

import android.util.Log
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import uk.co.valbeto.paxtonkey.contract.CredentialContract

/** A class which generates the P10 credential token. **/
class P10CredentialInteractor : CredentialContract {

    private val tag = "p10CredentialInteractor"

    /**
     * The same name is passed to both Mac.getInstance and SecretKeySpec, so the algorithm and the
     * key type always agree.
     */
    private val hashingAlgorithm = "HmacSHA256"

    // The version of the credential token, sent as its second byte
    private var tokenVersion: Byte = 0

    // The length of the hash to use in the credential string
    private val hashFragmentSize = 10

    companion object {
        // The symbols a hex string can have
        private const val hexChars = "0123456789ABCDEF"

        /**
         * A method to convert a hex coded string to a byte array
         * @param hex The string to convert
         * @return Returns the ByteArray
         */
        fun hexToByte(hex: String): ByteArray {
            // Upper case all input
            val hexStringUC = hex.toUpperCase(Locale.ROOT)
            // Two hex digits make one byte, so "1F2A" gives 2 bytes. The loop reads index + 1, so
            // the input needs an even length. For example, "1f" becomes "1F": the first digit is 1
            // and the second is 15, and (1 shl 4) or 15 = 31 = 0x1F.
            val bytes = ByteArray(hexStringUC.length / 2)
            // Convert it to a byte array, for every two chars
            for (index in hexStringUC.indices step 2) {
                // Compute the first letter
                val c0: Int = hexChars.indexOf(hexStringUC[index])
                // Compute the second letter, while shifting the first
                // Perform a logical OR so both letters are handled together at the same position
                val c1: Int = hexChars.indexOf(hexStringUC[index + 1]) or (c0 shl 4)
                // Concatenate the two letters and cast it to a byte
                bytes[index / 2] = c1.toByte()
            }
            return bytes
        }
    }

    /**
     * A method that generates the credential token.
     * @param verificationState The verification state, sent as the first byte of the token.
     * @param credential A UUID string which has the access credential.
     * @param randA The random value from ReaderChallenge
     */
    override fun generateToken(
        verificationState: Int, credential: UUID, randA: ByteArray
    ): ByteArray {
        // Convert the credential from its UUID format to a string without hyphens
        val strippedCredential = credential.toString().split("-").joinToString("")
        // Create K element: first 12 hex digits (6 bytes) form the part of the K
        val part1K = strippedCredential.substring(startIndex = 0, endIndex = 12)
        // Convert that to a byte array
        val kBytePart1 = hexToByte(part1K)
        // Create the HMAC message
        val hmacMessage = kBytePart1 + randA
        // The remaining 20 hex digits (10 bytes) form the part of the K
        val part2K = strippedCredential.substring(startIndex = 12)
        // Convert that to a byte array
        val kBytePart2 = hexToByte(part2K)
        // Generate the hmac. The key is the last 10 bytes of the credential. The message is the
        // first 6 bytes of the credential followed by the randA from the reader challenge
        val generatedHmac = try {
            // HMAC-SHA256 returns 32 bytes whatever the length of the message. Only the first
            // hashFragmentSize of them end up in the token.
            generateHmac(hmacMessage, kBytePart2)
        } catch (e: NoSuchAlgorithmException) {
            Log.e(tag, "Invalid crypto algorithm used: $hashingAlgorithm")
            // Failures return an empty array instead of throwing, so callers must treat a
            // zero-length result as no token.
            return ByteArray(0)
        } catch (e: InvalidKeyException) {
            Log.e(tag, "Invalid key entered: $kBytePart2")
            return ByteArray(0)
        }
        // Take the first 10 bytes from the generated HMAC hash
        val hashFragmentBytes = generatedHmac.take(hashFragmentSize)
        // Construct the token to send back
        val mutableToken = mutableListOf<Byte>()
        // First add the verification state
        mutableToken.add(verificationState.toByte())
        // Then the credential version
        mutableToken.add(tokenVersion)
        // Then the first 6 bytes of the credential
        for (credentialByte in kBytePart1) {
            mutableToken.add(credentialByte)
        }
        // Then add the computed hash fragment
        for (hashFragmentByte in hashFragmentBytes) {
            mutableToken.add(hashFragmentByte)
        }
        // A successful token is always 18 bytes: the state (1), the version (1), the first 6
        // credential bytes and 10 HMAC bytes. verificationState keeps only its low 8 bits, so a
        // value of 256 is sent as 0.
        return mutableToken.toByteArray()
    }

    /**
     * A method to generate the HMAC hash of the message
     * @param token The bytes of the message to hash
     * @param key The key to use for the HMAC hash
     */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun generateHmac(token: ByteArray, key: ByteArray): ByteArray {
        // Create the crypto instance based on the algorithm we need
        val sha256HMAC = Mac.getInstance(hashingAlgorithm)
        // Prepare the key to be used with the crypto instance object
        val secretKey = SecretKeySpec(key, hashingAlgorithm)
        // Initialise the crypto instance
        sha256HMAC.init(secretKey)
        // Generate the hash and return it to the caller
        return sha256HMAC.doFinal(token)
    }
}
