package com.galdalio.clash.entity

/**
 * One proxy of the subscription, bound by Gson from its clash proxy map; delay is set by the app.
 */
data class ClashNodebBean(
    var name: String = "",
    var type: String = "",
    var server: String = "",
    var port: Int = 0,
    var cipher: String = "",
    var password: String = "",
    var delay: Int = 0,
    var udp: Boolean = false
)
