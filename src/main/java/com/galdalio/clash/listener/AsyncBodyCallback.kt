/*
 * err() takes no argument, so callers learn only that the request failed.
 */
package com.galdalio.clash.listener

/**
 * Hands the raw response body of a request to the caller, or err() when the request failed.
 */
interface AsyncBodyCallback {
    fun suc(body: String)

    fun err()
}
