// Stand-in for the VPN core's PackageInfo compat helper (com.cncat.vpn.common.compat.getVersionCodeCompat).
package com.cncat.vpn.common.compat

import android.content.pm.PackageInfo
import android.os.Build

@Suppress("DEPRECATION")
fun PackageInfo.getVersionCodeCompat(): Long {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode else versionCode.toLong()
}
