package com.galdalio.clash.net.http.entity

/**
 * Recharge grades and the gift days added on the first or a later payment.
 */
data class RechargeInfo(
    var grade: List<Grade>? = null,
    var firstPayGiftDay: String? = null,
    var notFirstPayGiftDay: String? = null
)
