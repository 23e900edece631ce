/*
 * Holds one incoming call's fields and moves them in and out of Android intent extras, so a
 * notification action can rebuild the call later. putInto writes every field as a string extra,
 * with isVideo stored as "true" or "false". fromIntent reads the fields back and rejects intents
 * that have no call id. toActionMap turns the same fields into the map sent to Dart, leaving out
 * the nonce.
 */
package com.torrorex.voip

import android.content.Intent

/**
 * Inbound-call payload, carried as intent extras. The extra keys below are
 * shared by every writer and reader of these intents — keep them in this
 * single place.
 */
data class IncomingVoipData(
    val callId: String,
    val callerName: String,
    val callerPhone: String,
    val isVideo: Boolean,
    val calleeId: String,
    val declineToken: String,
    val nonce: String = "",
) {
    /** Best label for the OS notification / in-app screen. */
    val displayName: String
        get() = callerName.ifBlank { callerPhone.ifBlank { "Unknown" } }

    /**
     * Writes onto the same intent and returns it, so the call can be chained. isVideo is stored as
     * a string to match the string comparison in fromIntent.
     */
    fun putInto(intent: Intent): Intent = intent.apply {
        putExtra(EXTRA_CALL_ID, callId)
        putExtra(EXTRA_CALLER_NAME, callerName)
        putExtra(EXTRA_CALLER_PHONE, callerPhone)
        putExtra(EXTRA_IS_VIDEO, if (isVideo) "true" else "false")
        putExtra(EXTRA_CALLEE_ID, calleeId)
        putExtra(EXTRA_DECLINE_TOKEN, declineToken)
        putExtra(EXTRA_NONCE, nonce)
    }

    /** The fields handed to Dart for an action — everything except the nonce. */
    fun toActionMap(action: String): Map<String, Any> = mapOf(
        "action" to action,
        "callId" to callId,
        "callerName" to callerName,
        "callerPhone" to callerPhone,
        "isVideo" to isVideo,
        "calleeId" to calleeId,
        "declineToken" to declineToken,
    )

    companion object {
        const val EXTRA_CALL_ID = "voip_callId"
        const val EXTRA_CALLER_NAME = "voip_callerName"
        const val EXTRA_CALLER_PHONE = "voip_callerPhone"
        const val EXTRA_IS_VIDEO = "voip_isVideo"
        const val EXTRA_CALLEE_ID = "voip_calleeId"
        const val EXTRA_DECLINE_TOKEN = "voip_declineToken"
        const val EXTRA_NONCE = "voip_nonce"

        /**
         * Reconstruct an [IncomingVoipData] from an intent's extras. Returns null when
         * [EXTRA_CALL_ID] is absent or empty. Missing optional string extras become "".
         */
        fun fromIntent(intent: Intent?): IncomingVoipData? {
            intent ?: return null
            val callId = intent.getStringExtra(EXTRA_CALL_ID).orEmpty()
            // An empty id is treated the same as a missing one, so an intent filled by putInto
            // with a blank callId makes this return null.
            if (callId.isEmpty()) return null
            // isVideo is true only for the exact string "true", so a missing extra or a Boolean
            // extra reads back as false.
            return IncomingVoipData(
                callId = callId,
                callerName = intent.getStringExtra(EXTRA_CALLER_NAME).orEmpty(),
                callerPhone = intent.getStringExtra(EXTRA_CALLER_PHONE).orEmpty(),
                isVideo = intent.getStringExtra(EXTRA_IS_VIDEO) == "true",
                calleeId = intent.getStringExtra(EXTRA_CALLEE_ID).orEmpty(),
                declineToken = intent.getStringExtra(EXTRA_DECLINE_TOKEN).orEmpty(),
                nonce = intent.getStringExtra(EXTRA_NONCE).orEmpty(),
            )
        }
    }
}
