/*
 * list and total default to empty and 0; pageno and pageSize in phOrderList choose the page.
 */
package com.galdalio.clash.net.http.entity

/**
 * One page of the order list; total counts all orders of the user.
 */
data class ExpensesRecordRsp(
    var code: Int? = null,
    var msg: String? = null,
    var data: Data? = null
) {
    data class Data(
        var list: List<ExpensesRecord> = emptyList(),
        var total: Int = 0
    )
}
