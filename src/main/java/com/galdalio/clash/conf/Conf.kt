/*
 * Holds a mutable log tag behind static accessors and reads the Clash config name from a string
 * resource.
 */
package com.galdalio.clash.conf

import android.content.Context
import com.galdalio.clash.R

class Conf {

    companion object {
        @JvmField
        var TAG = "gg"
        fun getClashConfName(context: Context?):String{
            // A null context makes the !! throw.
            return context?.getString(R.string.jifei)!!
        }

        fun getTAG(): String {
            return TAG
        }

        fun setTAG(TAG: String) {
            Conf.TAG = TAG
        }
    }
}
