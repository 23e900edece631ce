/*
 * Exposes the block store and the call-screening role to Flutter over a single MethodChannel. The
 * activity serves as the context for store access and for launching the role dialog. Every handler
 * replies synchronously. block and unblock skip empty phones but still reply true. requestRole
 * only starts the system dialog, so its reply reflects the role state before the user answers.
 * dispose detaches the handler.
 */
package com.torrorex.blocking

import android.app.Activity
import android.app.role.RoleManager
import android.content.Context
import android.os.Build

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * MethodChannel: block store + call-screening role.
 *   isBlocked(phone) -> Boolean
 *   block(phone) -> true
 *   unblock(phone) -> true
 *   list() -> List<String>
 *   hasRole() -> Boolean
 *   requestRole() -> Boolean  (nudges the system role dialog)
 */
class CallBlockBridge(
    private val activity: Activity,
    messenger: BinaryMessenger
) {
    private companion object {
        const val CHANNEL = "com.torrorex/callblock"
        const val REQ_ROLE = 8931
    }

    private val channel = MethodChannel(messenger, CHANNEL)

    init {
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "isBlocked" -> {
                    // A missing argument becomes "", which gives an empty match key, so the reply
                    // is false.
                    val phone = call.argument<String>("phone") ?: ""
                    result.success(BlockStore.isBlocked(activity, phone))
                }
                "block" -> {
                    val phone = call.argument<String>("phone") ?: ""
                    // The empty check keeps block from being called with no number, but the caller
                    // still gets true either way.
                    if (phone.isNotEmpty()) BlockStore.block(activity, phone)
                    result.success(true)
                }
                "unblock" -> {
                    val phone = call.argument<String>("phone") ?: ""
                    if (phone.isNotEmpty()) BlockStore.unblock(activity, phone)
                    result.success(true)
                }
                "list" -> {
                    result.success(BlockStore.all(activity))
                }
                "hasRole" -> {
                    result.success(hasRole())
                }
                "requestRole" -> {
                    // startActivityForResult returns at once, so the hasRole reply that follows
                    // usually still reads false on a first request.
                    requestRole()
                    result.success(hasRole())
                }
                else -> result.notImplemented()
            }
        }
    }

    private fun hasRole(): Boolean {
        // Below Android Q there is no role system, so screening is reported as available without
        // any grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true
        val rm = activity.getSystemService(Context.ROLE_SERVICE) as? RoleManager
            ?: return false
        // True only when the device offers the call-screening role and this app currently holds
        // it.
        return rm.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING) &&
            rm.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
    }

    private fun requestRole() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        val rm = activity.getSystemService(Context.ROLE_SERVICE) as? RoleManager ?: return
        // Opens the dialog only when the role exists and is not yet held, so repeated calls do
        // nothing once the role is granted.
        if (rm.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING) &&
            !rm.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
        ) {
            activity.startActivityForResult(
                rm.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING), REQ_ROLE
            )
        }
    }

    fun dispose() {
        // After this, calls on the channel get no handler, so the bridge should not be used again.
        channel.setMethodCallHandler(null)
    }
}
