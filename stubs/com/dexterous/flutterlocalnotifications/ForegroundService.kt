/*
 * Stand-in for the flutter_local_notifications plugin's ForegroundService, which
 * PlatformApiCalls names; the plugin itself can't be had here.
 */
package com.dexterous.flutterlocalnotifications

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class ForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
