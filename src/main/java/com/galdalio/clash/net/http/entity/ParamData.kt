/*
 * Both fields are nullable, and expiration stays the server's text; nothing here parses it into a
 * time.
 */
package com.galdalio.clash.net.http.entity

/**
 * Temporary upload credentials for the error-log upload.
 */
data class ParamData(
    var credentials: Credentials? = null,
    var expiration: String? = null
) {
    data class Credentials(
        var accessKeyId: String? = null,
        var accessKeySecret: String? = null,
        var securityToken: String? = null
    )
}
