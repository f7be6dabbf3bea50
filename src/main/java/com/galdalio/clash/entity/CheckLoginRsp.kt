/*
 * Every field is nullable and defaults to null, so a missing part of the answer reads as null and
 * readers must supply fallbacks.
 */
package com.galdalio.clash.entity

/**
 * checkLogin answer; code 0 means the session is valid. vpnExpireTime is in epoch milliseconds.
 */
data class CheckLoginRsp(
    var code: Int? = null,
    var msg: String? = null,
    var data: UserInfo? = null
) {
    data class UserInfo(
        var expired: Boolean? = null,
        var isPerfect: Boolean? = null,
        var userCommand: String? = null,
        var logSwitch: String? = null,
        var vpnExpireTime: Long? = null
    )
}
