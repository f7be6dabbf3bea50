package com.galdalio.clash.util

object PayUtils {

    fun isEmail(text: String?): Boolean = Utils.isEmail(text)

    fun isPhoneNumber(text: String?): Boolean = Utils.isPhoneNumber(text)
}
