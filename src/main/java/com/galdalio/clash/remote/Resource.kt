/*
 * @Volatile lets get on any thread see the latest set.
 */
package com.galdalio.clash.remote

// Holds one value that may be absent.
class Resource<T> {

    @Volatile
    private var value: T? = null

    fun get(): T? = value

    fun set(value: T?) {
        this.value = value
    }
}
