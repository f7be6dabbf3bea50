/*
 * Handles two jobs. AES text conversion: encrypt and RegisterEncrypt return raw bytes,
 * byteArrayToHexStr turns them into lowercase hex, and decrypt takes that hex back. Signer
 * reading: getSingInfo digests a package's signers and verifyApk counts them.
 */
package com.galdalio.clash.util

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import com.cncat.vpn.common.log.Log
import com.galdalio.clash.app.MainApplication
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES/CBC/PKCS5Padding with key and IV taken as the UTF-8 bytes of their strings (16 chars each).
 * encrypt/decrypt use MainApplication.KEY2/IV2, which the splash and register screens set from
 * the signature digest.
 */
object AESUtil {

    private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"

    /**
     * A new Cipher per call, since one holds state from init to doFinal. init throws unless the
     * key has 16, 24 or 32 bytes and the IV has 16.
     */
    private fun cipher(mode: Int, key: String, iv: String): Cipher {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
            mode,
            SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES"),
            IvParameterSpec(iv.toByteArray(Charsets.UTF_8))
        )
        return cipher
    }

    // A null text is encrypted as the empty string.
    fun encrypt(text: String?): ByteArray {
        // Unlike decrypt there is no catch, so a bad key or IV throws to the caller. Padding fills
        // whole 16-byte blocks: 5 bytes become 16, and 16 become 32.
        return cipher(Cipher.ENCRYPT_MODE, MainApplication.KEY2, MainApplication.IV2)
            .doFinal((text ?: "").toByteArray(Charsets.UTF_8))
    }

    // Null when the text is no hex or does not decrypt with KEY2/IV2.
    fun decrypt(hex: String): String? {
        return try {
            // trim drops a surrounding newline or spaces; an odd length or a non-hex pair throws
            // into the catch.
            val bytes = hexStrToByteArray(hex.trim())
            String(
                cipher(Cipher.DECRYPT_MODE, MainApplication.KEY2, MainApplication.IV2).doFinal(bytes),
                Charsets.UTF_8
            )
        } catch (e: Exception) {
            Log.w("AESUtil decrypt failed", e)
            null
        }
    }

    /**
     * The same cipher with the caller's key and IV; KEY2 and IV2 are not read.
     */
    fun RegisterEncrypt(text: String?, key: String, iv: String): ByteArray {
        return cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal((text ?: "").toByteArray(Charsets.UTF_8))
    }

    fun byteArrayToHexStr(bytes: ByteArray?): String {
        if (bytes == null) return ""
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // The mask keeps each byte at two digits: byte -1 prints ff, and byte 10 prints 0a.
            sb.append(String.format("%02x", b.toInt() and 0xff))
        }
        return sb.toString()
    }

    private fun hexStrToByteArray(hex: String): ByteArray {
        require(hex.length % 2 == 0) { "odd hex length" }
        val out = ByteArray(hex.length / 2)
        for (i in out.indices) {
            // Each pair is read in base 16 and narrowed: "ff" is 255, stored as -1.
            out[i] = hex.substring(i * 2, i * 2 + 2).toInt(16).toByte()
        }
        return out
    }

    /**
     * Lowercase hex digest (no separators) of each signing certificate of [pkg]; [type] is a digest
     * name such as "SHA256" or "SHA1". Empty when the package or its certificates cannot be read.
     */
    fun getSingInfo(context: Context, pkg: String, type: String): List<String?>? {
        // Only SHA256 is renamed. Other names reach MessageDigest as given, and an unknown one
        // throws into the catch, so the list is empty.
        val algorithm = if (type.equals("SHA256", true)) "SHA-256" else type
        return try {
            signingCertificates(context, pkg).map { signature ->
                val digest = MessageDigest.getInstance(algorithm).digest(signature.toByteArray())
                byteArrayToHexStr(digest)
            }
        } catch (e: Exception) {
            Log.w("getSingInfo failed for $pkg", e)
            emptyList()
        }
    }

    /**
     * The current signers of [pkg]: the signing info on API 28+, else (or when that is absent) the
     * legacy signatures field.
     */
    @Suppress("DEPRECATION")
    internal fun signingCertificates(context: Context, pkg: String): List<Signature> {
        val pm = context.packageManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // GET_SIGNATURES is requested as well, so the fallback below has data when signingInfo
            // is absent.
            val info = pm.getPackageInfo(
                pkg,
                PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES
            )
            val signers = info.signingInfo?.apkContentsSigners
            if (!signers.isNullOrEmpty()) return signers.toList()
            return info.signatures?.toList() ?: emptyList()
        }
        // A package that is not installed throws NameNotFoundException here; getSingInfo and
        // verifyApk catch it.
        val info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES)
        return info.signatures?.toList() ?: emptyList()
    }
}
