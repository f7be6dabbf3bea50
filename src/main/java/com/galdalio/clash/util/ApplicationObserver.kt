/*
 * Lifecycle callbacks feed two pieces of state: the created set behind createdActivities, and a
 * started count that drives the one handler set by onVisibleChanged. Nothing is tracked until
 * attach registers the callbacks. Until onVisibleChanged is called, the handler does nothing.
 */
package com.galdalio.clash.util

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Keeps the activities that are created and not yet destroyed, and tells the visibility handler
 * when the first activity starts (true) and the last one stops (false).
 */
object ApplicationObserver {

    private val lock = Any()
    private val activities = LinkedHashSet<Activity>()
    private var startedCount = 0
    private var visibleChanged: (Boolean) -> Unit = {}
    private var attachedTo: Application? = null

    // A copy, so it can be walked from any thread while activities come and go.
    val createdActivities: Set<Activity>
        get() = synchronized(lock) { LinkedHashSet(activities) }

    private val callbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            synchronized(lock) { activities.add(activity) }
        }

        override fun onActivityStarted(activity: Activity) {
            // Only the step from 0 to 1 reports true. Two activities starting give counts 1 and 2
            // but a single call.
            startedCount++
            if (startedCount == 1) {
                visibleChanged(true)
            }
        }

        override fun onActivityResumed(activity: Activity) {}

        override fun onActivityPaused(activity: Activity) {}

        override fun onActivityStopped(activity: Activity) {
            // The check keeps the count from going below zero when a stop arrives for an activity
            // started before attach.
            if (startedCount > 0) {
                startedCount--
                if (startedCount == 0) {
                    visibleChanged(false)
                }
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {
            synchronized(lock) { activities.remove(activity) }
        }
    }

    fun onVisibleChanged(handler: (Boolean) -> Unit) {
        // Replaces any earlier handler; only one is kept.
        visibleChanged = handler
    }

    // Attaching the same application again does nothing.
    fun attach(application: Application) {
        if (attachedTo === application) return
        // Moving to another application drops the old callbacks and the old state before
        // registering again.
        attachedTo?.unregisterActivityLifecycleCallbacks(callbacks)
        synchronized(lock) { activities.clear() }
        startedCount = 0
        attachedTo = application
        application.registerActivityLifecycleCallbacks(callbacks)
    }
}
