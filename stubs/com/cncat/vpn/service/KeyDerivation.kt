// Stand-in for the VPN core's key derivation: 16 lowercase hex chars of SHA-256(tag + ":" + signature).
package com.cncat.vpn.service

import java.security.MessageDigest

fun deriveKey(tag: String, signature: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
        .digest("$tag:$signature".toByteArray(Charsets.UTF_8))
    return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }.substring(0, 16)
}
