/*
 * suc() reports 100 as the percent, and err() passes a null throwable, so implementers of
 * onFailure must accept null.
 */
package com.galdalio.clash.listener

/**
 * Result of a background job. suc()/err() are the short forms PublicViewMode calls; they hand on
 * to onSuccess/onFailure, which the implementers (SplashHelper) override.
 */
interface AsyncCallback {
    fun onSuccess(percent: Float)

    fun onFailure(t: Throwable?)

    fun suc() = onSuccess(100f)

    fun err() = onFailure(null)
}
