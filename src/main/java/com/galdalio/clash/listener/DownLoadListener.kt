/*
 * The msg of error is nullable, so a failure may arrive without any text.
 */
package com.galdalio.clash.listener

/**
 * Progress of a file download: loading in percent, finish with the saved file's path.
 */
interface DownLoadListener {
    fun loading(progress: Int)

    fun finish(path: String)

    fun error(msg: String?)
}
