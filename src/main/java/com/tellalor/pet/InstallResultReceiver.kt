/*
 * Turns the final outcome of a PackageInstaller session into a broadcast for UpdateManager,
 * limited to this app's own package. When the system asks for user confirmation, it opens that
 * confirmation screen and waits for the next callback. Otherwise the status becomes "ok" or
 * "failed", with a message.
 */
package com.tellalor.pet

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/** PackageInstaller 会话的结果 → UpdateManager 的 UPDATE_RECEIPT 广播（status ok / failed + message）。 */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A callback without a status extra defaults to STATUS_FAILURE, so it is reported as a
        // failure rather than ignored.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        // 系统要用户点「安装」：把确认页拉起来，结果稍后再来
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
            // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an activity. A
            // callback without the confirm intent is dropped without any broadcast.
            context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }
        val ok = status == PackageInstaller.STATUS_SUCCESS
        // Success always carries an empty message. A failure uses the system's message if present;
        // otherwise it uses text embedding the raw code, e.g. 1 for STATUS_FAILURE.
        val message = if (ok) "" else intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "安装失败（$status）"
        context.sendBroadcast(
            Intent(UpdateManager.ACTION_INSTALL_RESULT)
                .setPackage(context.packageName)
                .putExtra(UpdateManager.EXTRA_STATUS, if (ok) "ok" else "failed")
                .putExtra(UpdateManager.EXTRA_MESSAGE, message),
        )
    }
}
