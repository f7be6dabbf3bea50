/*
 * isForce and isUpgrade default to false, so a missing flag reads as no upgrade; versionPath and
 * illustrate may be null.
 */
package com.galdalio.clash.net.http.entity

/**
 * Version check answer; code 200 is success. versionPath is the apk download address.
 */
data class AppVersionCheckRsp(
    var code: Int? = null,
    var msg: String? = null,
    var data: Data? = null
) {
    data class Data(
        var isForce: Boolean = false,
        var isUpgrade: Boolean = false,
        var versionPath: String? = null,
        var illustrate: String? = null
    )
}
