// Stand-in for the VPN core's Clash entry object (com.cncat.vpn.core.Clash): only the override slots are used.
package com.cncat.vpn.core

object Clash {
    enum class OverrideSlot {
        Persist, Session
    }
}
