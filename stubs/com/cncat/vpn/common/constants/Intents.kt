// Stand-in for the VPN core's broadcast action names (com.cncat.vpn.common.constants.Intents).
// Every one is sent with setPackage(context.packageName). Extras: "uuid" (String form of a
// profile UUID), "reason" (update failure text), "cause" (why the service stopped).
package com.cncat.vpn.common.constants

object Intents {
    private const val PREFIX = "com.jsq.jifeng.intent.action."

    const val ACTION_NODE_LIST = PREFIX + "NODE_LIST"
    const val ACTION_CLASH_STARTED = PREFIX + "CLASH_STARTED"
    const val ACTION_CLASH_STOPPED = PREFIX + "CLASH_STOPPED"
    const val ACTION_CLASH_REQUEST_STOP = PREFIX + "CLASH_REQUEST_STOP"
    const val ACTION_Glo_Mode = PREFIX + "GLO_MODE"
    const val ACTION_OVERRIDE_CHANGED = PREFIX + "OVERRIDE_CHANGED"
    const val ACTION_PROFILE_CHANGED = PREFIX + "PROFILE_CHANGED"
    const val ACTION_PROFILE_LOADED = PREFIX + "PROFILE_LOADED"
    const val ACTION_PROFILE_UPDATE_COMPLETED = PREFIX + "PROFILE_UPDATE_COMPLETED"
    const val ACTION_PROFILE_UPDATE_FAILED = PREFIX + "PROFILE_UPDATE_FAILED"
    const val ACTION_SERVICE_RECREATED = PREFIX + "SERVICE_RECREATED"

    const val EXTRA_UUID = "uuid"
    const val EXTRA_REASON = "reason"
    const val EXTRA_CAUSE = "cause"
}
