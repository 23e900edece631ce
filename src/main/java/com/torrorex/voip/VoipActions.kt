/*
 * Defines the three intent action strings for accept, open and decline, so senders and receivers
 * compare identical values.
 */
package com.torrorex.voip

/**
 * Intent action strings shared across the VoIP native layer — keep them in
 * ONE place so intent actions can't drift between writer and reader.
 */
internal object VoipActions {
    const val ACCEPT = "com.torrorex.action.VOIP_ACCEPT"
    const val OPEN = "com.torrorex.action.VOIP_OPEN"
    const val DECLINE = "com.torrorex.action.VOIP_DECLINE"
}
