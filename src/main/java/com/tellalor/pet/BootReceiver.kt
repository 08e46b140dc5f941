/*
 * On boot, starts FloatingPetService in the foreground with the START action, but only when
 * auto-start is on, the computer is paired and overlay permission is granted.
 */
package com.tellalor.pet

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Settings

/** 开机自启：开着自启、已绑定电脑、有悬浮窗权限时把桌宠叫出来。 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Every other broadcast is ignored.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val cfg = PetSettings.load(context)
        // The overlay-permission check comes before the start, because the service's window could
        // not be added without it.
        if (!cfg.autoStart || !cfg.ready || !Settings.canDrawOverlays(context)) return
        context.startForegroundService(
            Intent(context, FloatingPetService::class.java).setAction("com.tellalor.pet.action.START"),
        )
    }
}
