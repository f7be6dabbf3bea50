/*
 * One receiver filters the seven service actions and passes each broadcast to the observers in the
 * order they were added. Extras are read once per broadcast, so every observer gets the same
 * cause, reason and uuid. The observer set has its own lock, so addObserver and removeObserver may
 * run on any thread while onReceive walks a snapshot.
 */
package com.galdalio.clash.remote

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.cncat.vpn.common.constants.Intents
import java.util.UUID

/**
 * Turns the service's broadcasts (sent to this package only) into Observer calls on the main
 * thread. One receiver, registered for the application's lifetime.
 */
class Broadcasts(context: Application) {

    interface Observer {
        fun onServiceRecreated()
        fun onStarted()
        fun onStopped(cause: String?)
        fun onProfileChanged()
        fun onProfileLoaded()
        fun onProfileUpdateCompleted(uuid: UUID?)
        fun onProfileUpdateFailed(uuid: UUID?, reason: String?)
    }

    /**
     * Adding an observer twice keeps one entry, so it is still called once per broadcast.
     */
    private val observers = LinkedHashSet<Observer>()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent or action ends the call before the snapshot is taken.
            if (intent == null) return
            val action = intent.action ?: return
            // A copy, so an observer may add or remove itself while being called.
            val targets = synchronized(observers) { observers.toList() }
            when (action) {
                Intents.ACTION_SERVICE_RECREATED -> targets.forEach { it.onServiceRecreated() }
                Intents.ACTION_CLASH_STARTED -> targets.forEach { it.onStarted() }
                Intents.ACTION_CLASH_STOPPED -> {
                    // A missing cause extra reaches every observer as null.
                    val cause = intent.getStringExtra(Intents.EXTRA_CAUSE)
                    targets.forEach { it.onStopped(cause) }
                }
                Intents.ACTION_PROFILE_CHANGED -> targets.forEach { it.onProfileChanged() }
                Intents.ACTION_PROFILE_LOADED -> targets.forEach { it.onProfileLoaded() }
                Intents.ACTION_PROFILE_UPDATE_COMPLETED -> {
                    // Null when the extra is missing or is not a valid UUID, because runCatching
                    // swallows the parse error.
                    val uuid = uuidOf(intent)
                    targets.forEach { it.onProfileUpdateCompleted(uuid) }
                }
                Intents.ACTION_PROFILE_UPDATE_FAILED -> {
                    val uuid = uuidOf(intent)
                    val reason = intent.getStringExtra(Intents.EXTRA_REASON)
                    targets.forEach { it.onProfileUpdateFailed(uuid, reason) }
                }
            }
        }
    }

    init {
        val filter = IntentFilter().apply {
            addAction(Intents.ACTION_SERVICE_RECREATED)
            addAction(Intents.ACTION_CLASH_STARTED)
            addAction(Intents.ACTION_CLASH_STOPPED)
            addAction(Intents.ACTION_PROFILE_CHANGED)
            addAction(Intents.ACTION_PROFILE_LOADED)
            addAction(Intents.ACTION_PROFILE_UPDATE_COMPLETED)
            addAction(Intents.ACTION_PROFILE_UPDATE_FAILED)
        }
        // Nothing in this class unregisters the receiver, so it and its observers live as long as
        // the application.
        registerPackageReceiver(context, receiver, filter)
    }

    fun addObserver(observer: Observer) {
        synchronized(observers) { observers.add(observer) }
    }

    fun removeObserver(observer: Observer) {
        synchronized(observers) { observers.remove(observer) }
    }

    // The service sends the uuid as text.
    private fun uuidOf(intent: Intent): UUID? =
        intent.getStringExtra(Intents.EXTRA_UUID)?.let { runCatching { UUID.fromString(it) }.getOrNull() }
}

/**
 * Registers a receiver for broadcasts of this app only: not exported on Android 13 and later.
 */
internal fun registerPackageReceiver(
    context: Context,
    receiver: BroadcastReceiver,
    filter: IntentFilter
) {
    // The flag overload exists from API 33. Apps targeting API 34 must pass such a flag for this
    // kind of receiver, or registration throws.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
        context.registerReceiver(receiver, filter)
    }
}
