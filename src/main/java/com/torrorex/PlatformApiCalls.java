/*
 * Wraps single Android platform calls in static methods, each of which either constructs a
 * platform object or forwards its arguments unchanged to the given activity or service and returns
 * the result. No state is kept, so call order does not matter.
 */
package com.torrorex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.speech.RecognitionSupportCallback;
import com.torrorex.callerid.CallerIdOverlayService;
import com.dexterous.flutterlocalnotifications.ForegroundService;
import com.hiennv.flutter_callkit_incoming.CallkitIncomingActivity;

// Out-of-line calls to API-level-specific platform methods.
public final class PlatformApiCalls {
    /**
     * The channel id should name a channel already registered with the notification manager, such
     * as one built by newNotificationChannel.
     */
    public static Notification.Builder newNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static NotificationChannelGroup newNotificationChannelGroup(String id, CharSequence name) {
        return new NotificationChannelGroup(id, name);
    }

    /**
     * Returns the first sticky broadcast matching the filter, or null when there is none.
     */
    public static Intent registerReceiver(CallkitIncomingActivity activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    public static void setTurnScreenOn(CallkitIncomingActivity activity, boolean on) {
        activity.setTurnScreenOn(on);
    }

    public static AudioFocusRequest.Builder newAudioFocusRequestBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }

    /**
     * Unchecked cast: any other object type throws ClassCastException, while null passes through
     * as null.
     */
    public static RecognitionSupportCallback toRecognitionSupportCallback(Object callback) {
        return (RecognitionSupportCallback) callback;
    }

    /**
     * Empty body, so a call returns at once with no effect; noOp1 and noOp2 behave the same.
     */
    public static void noOp() {
    }

    /**
     * Overloaded for two service classes; foregroundServiceType is a bitmask of foreground service
     * types.
     */
    public static void startForeground(CallerIdOverlayService service, int id, Notification notification, int foregroundServiceType) {
        service.startForeground(id, notification, foregroundServiceType);
    }

    public static void startForeground(ForegroundService service, int id, Notification notification, int foregroundServiceType) {
        service.startForeground(id, notification, foregroundServiceType);
    }

    public static void noOp1() {
    }

    /**
     * Together with setTurnScreenOn, lets the incoming-call activity appear over the lock screen.
     */
    public static void setShowWhenLocked(CallkitIncomingActivity activity, boolean on) {
        activity.setShowWhenLocked(on);
    }

    public static void noOp2() {
    }
}
