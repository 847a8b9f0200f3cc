package com.lanvino.common.util

import android.app.ActivityManager
import android.content.Context
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.settings.core.types.SettingEncryptedString
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

object LogUtils {
    private const val TAG = "LogUtils"
    private const val MB = 1024 * 1024

    /** App version, device and Android version. */
    @JvmStatic fun logGeneralInfo(context: Context) {
        val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        Log.i(TAG, "${context.packageName} $versionName (${Utils.Build.getVersionCode(context)})" +
            (if (Utils.Build.isDebug(context)) " debug" else "") + ", " + Utils.getDevice(context).deviceModelVerbose)
    }

    /** System memory as the ActivityManager sees it, and this process's Java heap. */
    @JvmStatic fun logMemoryInfo(context: Context) {
        val memory = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memory)
        val runtime = Runtime.getRuntime()
        Log.i(TAG, "memory: available ${memory.availMem / MB} of ${memory.totalMem / MB} MB, low: ${memory.lowMemory}" +
            " (threshold ${memory.threshold / MB} MB); heap: used ${(runtime.totalMemory() - runtime.freeMemory()) / MB}" +
            " of ${runtime.maxMemory() / MB} MB")
    }

    /**
     * The values of [only] (null: of all settings), one a line. Secret (ESTR) values are never written: "*****",
     * or "" when empty.
     */
    @JvmStatic fun logSettingsToLog(settings: Settings, only: Collection<ESetting>?) {
        val text = (only ?: ESetting.entries).joinToString("\n", "settings:\n") { setting ->
            val value = settings.getSettingValue(setting)
            "    ${setting.name}: " + if (value is SettingEncryptedString) {
                if (value.getValue().isEmpty()) "\"\"" else "*****"
            } else {
                prettifyJsonValue(value.serialize())
            }
        }
        Log.d(TAG, text)
    }

    /**
     * A serialized JSON value as people read it: a string without quotes and escapes, an object or array indented,
     * anything else as it is. Text that is no JSON comes back unchanged.
     */
    @JvmStatic fun prettifyJsonValue(json: String): String = try {
        val tokener = JSONTokener(json)
        val value = tokener.nextValue()
        when {
            tokener.nextClean() != '\u0000' -> json
            value is JSONObject -> value.toString(2)
            value is JSONArray -> value.toString(2)
            else -> value.toString()
        }
    } catch (e: JSONException) {
        json
    }
}
