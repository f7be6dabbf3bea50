package com.galdalio.clash.net.http.entity

/**
 * Client secret of a card payment; code 1000 is success.
 */
data class ClientSecretRsp(
    var code: Int? = null,
    var msg: String? = null,
    var data: String? = null
)
