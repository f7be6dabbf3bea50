/*
 * httpClient and httpsClient take the same three values in the same order: connect, read, write.
 */
package com.galdalio.clash.net.http

import okhttp3.OkHttpClient

/**
 * Client factories; the three timeouts are in seconds.
 */
interface INetService {
    fun httpClient(connTO: Long, readTO: Long, writeTO: Long): OkHttpClient

    fun httpsClient(connTO: Long, readTO: Long, writeTO: Long): OkHttpClient
}
