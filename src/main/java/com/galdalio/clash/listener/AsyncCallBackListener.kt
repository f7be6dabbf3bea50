/*
 * o and e are nullable, so the receiver casts o and checks e before using them.
 */
package com.galdalio.clash.listener

import okhttp3.Response

/**
 * suc carries the parsed result, faild the unsuccessful response, err a message and the cause.
 */
interface AsyncCallBackListener {
    fun suc(o: Any?)

    fun faild(response: Response)

    fun err(msg: String, e: Exception?)
}
