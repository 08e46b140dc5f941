/*
 * Checks whether the app holds the usage-stats app-op for its own uid and package, and opens the
 * system usage-access settings screen.
 */
package com.tellalor.pet

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.os.Process
import android.provider.Settings

/** 用量统计（读前台 App）的系统授权判定 + 跳转。 */
object UsageAccess {
    fun granted(context: Context): Boolean {
        // 查询出错时按已授权处理
        val mode = try {
            val appOps = context.getSystemService(AppOpsManager::class.java)
            appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        } catch (e: Exception) { return true }
        // Only MODE_ALLOWED counts as granted; MODE_DEFAULT, MODE_IGNORED and the other modes
        // return false.
        return mode == AppOpsManager.MODE_ALLOWED
    }

    fun open(context: Context) {
        try {
            // NEW_TASK lets a non-Activity context start the screen; a failed launch is swallowed.
            context.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
        }
    }
}
