/*
 * Asks an update service about this package and, depending on the reply, closes the activity or
 * offers a newer version. checkUpdate parses the JSON reply into AppInfoResp and compares the
 * offered version code with both the installed one and a stored ignore threshold. showDialog
 * presents the offer, and its neutral button writes that threshold. The preference key
 * updater_ignore_to is the state the two methods share.
 */
package com.evnovio.updater

import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.support.v7.app.AlertDialog
import com.evnovio.kutil.gson
import com.evnovio.kutil.httpGet
import com.evnovio.kutil.isJSON
import com.evnovio.kutil.isURL
import com.evnovio.kutil.loadPref
import com.evnovio.kutil.savePref
import com.github.salomonbrys.kotson.fromJson
import org.jetbrains.anko.browse
import org.jetbrains.anko.toast
import java.net.HttpURLConnection

object Updater {
    fun checkUpdate(activity: Activity) {
        httpGet("https://updates.example/appManager/app/updateApp?packageName=" + activity.packageName) { code, json ->
            if (code != HttpURLConnection.HTTP_OK) {
                return@httpGet
            }

            if (!json.isJSON()) {
                return@httpGet
            }

            val initResp = gson.fromJson<AppInfoResp>(json!!)
            if (initResp.success != true) {
                return@httpGet
            }

            // A disable flag from the server closes the activity instead of offering an update.
            if (initResp.data?.disable == true) {
                activity.finish()
                return@httpGet
            }

            //判断版本是否有更新
            val ignoreTo = activity.loadPref("updater_ignore_to", -1)
            val curVersionCode = getPackageInfo(activity).versionCode
            val upVersionCode = initResp.data?.updateInfo?.appVersionCode ?: -1

            // Example: ignoreTo -1, installed 10, offered 12 gives 12 > 10, so the dialog shows;
            // after ignoring 12 the threshold is 12, so nothing shows until 13.
            if (upVersionCode > Math.max(ignoreTo, curVersionCode)) {
                showDialog(activity, initResp.data?.updateInfo!!)
            }
        }

    }

    fun getPackageInfo(context: Context): PackageInfo {
        return context.packageManager.getPackageInfo(context.packageName, 0)
    }

    internal fun showDialog(context: Context, updateInfo: UpdateInfo) {
        AlertDialog.Builder(context)
                .setTitle(R.string.updater_dialog_title)
                .setMessage(context.getString(R.string.fmt_updater_dialog_content, updateInfo.appInstructions))
                .setPositiveButton(R.string.updater_dialog_pos,
                        { _, _ ->
                            if (isURL(updateInfo.appUrl)) {
                                // The link is opened only when isURL accepts it; otherwise the
                                // user gets an error toast.
                                context.browse(updateInfo.appUrl!!)
                            } else {
                                context.toast(R.string.updater_app_url_err)
                            }
                        })
                .setNegativeButton(R.string.updater_dialog_neg, null)
                .setNeutralButton(R.string.updater_dialog_neutral,
                        { _, _ ->
                            context.savePref("updater_ignore_to", updateInfo.appVersionCode ?: -1)
                        })
                .show()

    }


}
