/*
 * Unlike most entities here, the fields are val, so code cannot reassign them after parsing.
 */
package com.galdalio.clash.net.http.entity

/**
 * Register answer; code "200" is success and data.phoneNumber the account that was created.
 */
data class RegisterRsp(
    val code: String = "",
    val message: String? = null,
    val data: Data? = null
) {
    data class Data(val phoneNumber: String? = null)
}
