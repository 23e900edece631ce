/*
 * Shares call-gating state across threads in one process. The flags are volatile single reads and
 * writes, and the bounded id set is guarded by the object's monitor.
 */
package com.torrorex.voip

/**
 * Process-local VoIP state read by the incoming-call push receiver:
 *
 *  - [appVisible] — is the app in the foreground?
 *  - [inCall] — is a call session active?
 *  - [markHandled]/[isHandled] — callId dedup so a call is rendered only once.
 */
object VoipState {
    @Volatile var appVisible: Boolean = false
    @Volatile var inCall: Boolean = false

    // Recently handled call ids, insertion-ordered and capped at MAX_HANDLED;
    // the oldest is dropped first.
    private val handled = LinkedHashSet<String>()
    private const val MAX_HANDLED = 50

    @Synchronized
    fun markHandled(callId: String) {
        if (callId.isEmpty()) return
        // Removing before adding moves a repeated id to the newest position. With 51 distinct ids,
        // the first one inserted is evicted.
        handled.remove(callId)
        handled.add(callId)
        while (handled.size > MAX_HANDLED) {
            val iter = handled.iterator()
            iter.next()
            iter.remove()
        }
    }

    @Synchronized
    fun isHandled(callId: String): Boolean = handled.contains(callId)
}
