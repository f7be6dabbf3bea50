package com.galdalio.clash.net.http.entity

/**
 * A recharge grade: amount is the price text, days the paid days, giftDay extra days.
 */
data class Grade(
    var id: Int? = null,
    var amount: String? = null,
    var days: Int? = null,
    var giftDay: Int? = null,
    var name: String? = null
)
