/*
 * Resolves the server host by trying four sources one after another and stops at the first that
 * reports success. Each source gets an AsyncCallback whose failure branch starts the next source,
 * so the attempts run strictly in sequence and never in parallel. The caller's callback receives
 * true once, from whichever source succeeds. It receives false once, only after all four sources
 * fail.
 */
package com.galdalio.clash.act

import com.cncat.vpn.common.log.Log
import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.listener.AsyncCallback

class SplashHelper(private val viewModel: PublicViewMode) {

    /**
     * Builds an AsyncCallback from two log messages and two continuations. The percent passed to
     * onSuccess is ignored, so any success counts as true. On failure, the throwable is logged and
     * then onFailure runs; the trailing lambdas below fill that onFailure slot.
     */
    fun createCallback(
        successLog: String,
        errorLog: String,
        callback: (Boolean) -> Unit,
        onFailure: () -> Unit,
    ): AsyncCallback {
        return object : AsyncCallback {
            override fun onSuccess(percent: Float) {
                Log.d(successLog)
                callback(true)
            }

            override fun onFailure(t: Throwable?) {
                Log.d(errorLog, t)
                onFailure()
            }
        }
    }

    // Tries each host source in order; each failure falls through to the next one.
    fun runHostFallbacks(
        first: (AsyncCallback) -> Unit,
        second: (AsyncCallback) -> Unit,
        third: (AsyncCallback) -> Unit,
        fourth: (AsyncCallback) -> Unit,
        callback: (Boolean) -> Unit,
    ) {
        first(
            createCallback(
                successLog = "getHost method success",
                errorLog = "getHost method failed",
                callback = callback,
            ) {
                second(
                    createCallback(
                        successLog = "getHostChange method success",
                        errorLog = "getHostChange method failed",
                        callback = callback,
                    ) {
                        third(
                            createCallback(
                                successLog = "getHostByAWS method success",
                                errorLog = "getHostByAWS methods failed",
                                callback = callback,
                            ) {
                                fourth(
                                    createCallback(
                                        successLog = "getHostByGithub method success",
                                        errorLog = "getHostByGithub methods failed",
                                        callback = callback,
                                    ) {
                                        // This is reached only when the fourth source also fails,
                                        // so false means every source failed.
                                        callback(false)
                                    }
                                )
                            }
                        )
                    }
                )
            }
        )
    }

    /**
     * Binds the four steps to the view model's host lookups in a fixed order: getHost,
     * getHostChange, getHostByAWS, then getHostByGithub.
     */
    fun getHostWithFallback(callback: (Boolean) -> Unit) {
        runHostFallbacks(
            first = { viewModel.getHost(it) },
            second = { viewModel.getHostChange(it) },
            third = { viewModel.getHostByAWS(it) },
            fourth = { viewModel.getHostByGithub(it) },
            callback = callback
        )
    }
}
