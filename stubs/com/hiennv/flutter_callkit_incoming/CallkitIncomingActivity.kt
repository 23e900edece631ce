/*
 * Stand-in for the flutter_callkit_incoming plugin's CallkitIncomingActivity, which
 * PlatformApiCalls names; the plugin itself can't be had here.
 */
package com.hiennv.flutter_callkit_incoming

import android.app.Activity

open class CallkitIncomingActivity : Activity()
