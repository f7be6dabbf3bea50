package com.galdalio.clash.net.http.entity

/**
 * Plain result of SMS, bind and password calls; code 1000 is success.
 */
data class GetSMSCodeRsp(
    var code: Int = 0,
    var message: String? = null
)
