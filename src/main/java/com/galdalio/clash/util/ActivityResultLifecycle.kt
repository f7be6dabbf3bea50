/*
 * use hands the block this owner to register against, plus start to call once it is ready. Leaving
 * start to the block lets registration finish before any result is delivered.
 */
package com.galdalio.clash.util

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/**
 * A short-lived lifecycle for one activity-result request: CREATED while the request is
 * registered, STARTED once start() is called (results are delivered from then on), DESTROYED when
 * the block returns or throws, which unregisters the request. Use it on the main thread.
 */
class ActivityResultLifecycle : LifecycleOwner {

    private val registry = LifecycleRegistry(this)

    override val lifecycle: Lifecycle
        get() = registry

    init {
        registry.currentState = Lifecycle.State.CREATED
    }

    suspend fun <T> use(block: suspend (lifecycle: ActivityResultLifecycle, start: () -> Unit) -> T): T {
        val start: () -> Unit = {
            registry.currentState = Lifecycle.State.STARTED
        }
        return try {
            block(this, start)
        } finally {
            // finally runs on return, on an exception and on coroutine cancellation alike.
            registry.currentState = Lifecycle.State.DESTROYED
        }
    }
}
