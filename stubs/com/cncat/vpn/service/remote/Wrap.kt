// Stand-in for the VPN core's binder wrapper (com.cncat.vpn.service.remote.wrap): in-process, returns itself.
package com.cncat.vpn.service.remote

fun Any.wrap(): Any = this
