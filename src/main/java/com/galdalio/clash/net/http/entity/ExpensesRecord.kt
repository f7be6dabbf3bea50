package com.galdalio.clash.net.http.entity

/**
 * One order of the expenses record. payType may arrive as a number or a string.
 */
data class ExpensesRecord(
    var rechargeDays: Int? = null,
    var rechargeMins: Int = 0,
    var orderNumber: String? = null,
    var payType: Any? = null,
    var rechargeDate: String? = null,
    var rechargeValidity: String? = null,
    var actuallyPaid: String? = null,
    var status: String? = null
)
