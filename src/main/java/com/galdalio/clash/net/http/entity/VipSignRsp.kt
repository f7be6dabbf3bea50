/*
 * code is a String, so compare it with "1000", not the Int 1000; signGiftmins may be null.
 */
package com.galdalio.clash.net.http.entity

/**
 * VIP sign-in answer; code "1000" is success and data.signGiftmins the minutes granted.
 */
data class VipSignRsp(
    var code: String = "",
    var message: String? = null,
    var data: Data? = null
) {
    data class Data(var signGiftmins: Int? = null)
}
