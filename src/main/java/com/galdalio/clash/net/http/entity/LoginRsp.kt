/*
 * Fields default to empty strings, so a failed login still yields data; check code before using
 * the tokens.
 */
package com.galdalio.clash.net.http.entity

/**
 * Login answer; code "1000" is success and data then holds the tokens.
 */
data class LoginRsp(
    var code: String = "",
    var message: String? = null,
    var data: Data = Data()
) {
    data class Data(
        var vpnToken: String = "",
        var phToken: String = "",
        var userId: String = ""
    )
}
