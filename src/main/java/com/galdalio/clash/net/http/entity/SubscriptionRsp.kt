package com.galdalio.clash.net.http.entity

/**
 * Air-nodes answer; code "1000" is success and data the subscription URL.
 */
data class SubscriptionRsp(
    var code: String = "",
    var msg: String? = null,
    var data: String = ""
)
