/*
 * Saves an uncaught crash as a JSON Bug in a cache file before passing it to the previous handler,
 * and posts that saved report on a later start. initAndCommit installs the handler and reads the
 * file once through the lazy uncommittedBug.
 */
package com.evnovio.updater

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import android.util.Log
import com.evnovio.kutil.Param
import com.evnovio.kutil.gson
import com.evnovio.kutil.httpPost
import com.evnovio.kutil.isJSON
import com.evnovio.kutil.log
import com.github.salomonbrys.kotson.fromJson
import java.io.File

class BugTracker(
        private val context: Context
) : Thread.UncaughtExceptionHandler {
    /**
     * An empty or non-JSON file yields null, meaning no pending report.
     */
    private val uncommittedBug: Bug? by lazy {
        val text = bugFile.readText()
        if (text.isJSON()) gson.fromJson<Bug>(text)
        else null
    }
    /**
     * Captured at construction, before initAndCommit replaces it, so it holds the handler
     * installed earlier.
     */
    private val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
    /**
     * Created empty if missing, before the first read.
     */
    private val bugFile: File by lazy {
        File(context.cacheDir, BUG_FILE_NAME)
                .apply {
                    if (!exists()) createNewFile()
                }
    }
    private val info: PackageInfo = Updater.getPackageInfo(context)

    // Uploads a crash saved by an earlier run of this same version, otherwise clears the file
    fun initAndCommit() {
        Thread.setDefaultUncaughtExceptionHandler(this)
        // A report from a different versionCode is not uploaded; the file is cleared instead.
        uncommittedBug
                ?.takeIf { it.appVersionCode == info.versionCode }
                ?.also { log(uncommittedBug.toString()) }
                ?.apply {
                    "http://appmanage.example/appManager/app/uploadError".httpPost(
                            Param("model", model ?: "no model")
                                    .put("os", "Android")
                                    .put("osVersion", osVersion ?: "no osVersion")
                                    .put("packageName", packageName ?: "no packageName")
                                    .put("appVersionName", appVersionName ?: "no appVersionName")
                                    .put("appVersionCode", appVersionCode)
                                    .put("trace", trace ?: "no trace"),
                            true) { code, _ ->
                        if (code == 200) {
                            // Cleared only on a 200 reply; any other code keeps the report for the
                            // next start.
                            bugFile.writeText("")
                        }
                    }
                } ?: bugFile.writeText("")
    }

    override fun uncaughtException(t: Thread?, e: Throwable?) {
        // The report is written before delegating, so it is on disk before the earlier handler
        // runs.
        Bug(Build.MODEL, Build.VERSION.RELEASE, info.packageName, info.versionName,
                info.versionCode, if (e != null) Log.getStackTraceString(e) ?: "no trace available!!!"
        else "no trace available!!!").also { bugFile.writeText(gson.toJson(it)) }
        defaultHandler.uncaughtException(t, e)
    }

    companion object {
        private const val BUG_FILE_NAME = "BUG.log"
    }
}
