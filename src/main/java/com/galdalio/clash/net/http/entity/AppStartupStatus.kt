/*
 * code, msg and data are all nullable, so check data?.id before sending a stop report.
 */
package com.galdalio.clash.net.http.entity

/**
 * Answer to the startup report; data.id names the connection for the later stop report.
 */
data class AppStartupStatus(
    var code: Int? = null,
    var msg: String? = null,
    var data: Data? = null
) {
    data class Data(var id: Int? = null)
}
