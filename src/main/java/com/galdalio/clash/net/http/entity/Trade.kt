package com.galdalio.clash.net.http.entity

/**
 * An order: code 1000 is success. pay fills totalFee and outTradeNo; orderPayment also fills
 * payUrl, the payment page. status is "unpaid" until paid.
 */
data class Trade(
    var code: Int? = null,
    var msg: String? = null,
    var totalFee: String = "",
    var outTradeNo: String = "",
    var payUrl: String? = null,
    var status: String? = null
)
