/*
 * Receives SMS_RECEIVED and hands each sender's message, its parts joined in order, to
 * SmsEventBus as {address, body, date}. It writes nothing to the SMS store.
 */
package com.torrorex.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony

class SmsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val parts = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
        parts.filterNotNull()
            .groupBy { it.originatingAddress.orEmpty() }
            .forEach { (address, messages) ->
                SmsEventBus.emit(
                    mapOf(
                        "address" to address,
                        "body" to messages.joinToString("") { it.messageBody.orEmpty() },
                        "date" to messages.first().timestampMillis,
                    )
                )
            }
    }
}
