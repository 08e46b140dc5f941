/*
 * Foreground service that turns a projection grant into captured bytes. onStartCommand goes
 * foreground, rebuilds the MediaProjection from the extras and hands it to ScreenSnap.grab. Every
 * exit path goes through finish, which delivers the result (null on failure) to the waiting caller
 * and stops the service.
 */
package com.tellalor.pet

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.IBinder
import android.util.Log

/**
 * 截屏用的前台服务：先升为 mediaProjection 类型前台服务，再用授权结果换出投影，
 * 交给 [ScreenSnap.grab] 抓图，结果经 [ScreenSnap.deliver] 交回调用方。
 */
class SnapService : Service() {

    companion object {
        const val EXTRA_CODE = "screen_code"
        const val EXTRA_DATA = "screen_data"
        private const val CHANNEL = "pet_snap"
        private const val NOTI_ID = 21335
        private const val TAG = "PetSnap"
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Not sticky, so a killed service is not restarted; a null intent would only lead to a null
     * delivery.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs before the grant is exchanged, so the service is already a media-projection
        // foreground service when getMediaProjection is called.
        goForeground()
        val code = intent?.getIntExtra(EXTRA_CODE, 0) ?: 0
        val data = intent?.getParcelableExtra<Intent>(EXTRA_DATA)
        if (data == null) {
            finish(null)
            return START_NOT_STICKY
        }
        val mpm = getSystemService(MediaProjectionManager::class.java)
        // A rejected grant either throws or returns null, and both cases end as a null result.
        val projection: MediaProjection? = runCatching { mpm.getMediaProjection(code, data) }.getOrNull()
        if (projection == null) {
            Log.w(TAG, "拿不到投影授权")
            finish(null)
            return START_NOT_STICKY
        }
        ScreenSnap.grab(this, projection) { bytes -> finish(bytes) }
        return START_NOT_STICKY
    }

    private fun finish(bytes: ByteArray?) {
        ScreenSnap.deliver(bytes)
        // deliver empties the sink, so a repeated finish reaches no caller.
        stopSelf()
    }

    private fun goForeground() {
        val nm = getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "截屏", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notification = Notification.Builder(this, CHANNEL)
            .setContentTitle("正在截屏")
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setOngoing(true)
            .build()
        // A failed foreground start is only logged, and the capture attempt continues anyway.
        runCatching {
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTI_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
            } else {
                startForeground(NOTI_ID, notification)
            }
        }.exceptionOrNull()?.let { e ->
            Log.w(TAG, "前台服务起不来：${e.javaClass.simpleName}")
        }
    }

}
