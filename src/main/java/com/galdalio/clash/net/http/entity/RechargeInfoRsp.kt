package com.galdalio.clash.net.http.entity

/**
 * Answer to the recharge-info call; code 1000 is success.
 */
data class RechargeInfoRsp(
    var code: Int? = null,
    var msg: String? = null,
    var data: RechargeInfo? = null
)
