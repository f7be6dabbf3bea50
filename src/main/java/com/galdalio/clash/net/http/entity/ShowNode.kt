/*
 * Both flags are Boolean?, so a missing flag is null rather than false; test them with == true.
 */
package com.galdalio.clash.net.http.entity

/**
 * Select-node info; code 200 is success.
 */
data class ShowNode(
    var code: Int? = null,
    var msg: String? = null,
    var data: Data? = null
) {
    data class Data(
        var countryFlag: Boolean? = null,
        var screenshotFlag: Boolean? = null
    )
}
