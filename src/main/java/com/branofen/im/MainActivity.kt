package com.branofen.im

import android.app.Notification
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import cn.jiguang.api.utils.JCollectionAuth
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MainActivity: FlutterActivity() {
    /**
     * Must match the channel name used on the Dart side exactly, or calls from Dart never reach
     * handleMethodCall.
     */
    private val channelName = "quick_im/permission"

    companion object {
        /**
         * canRequestPackageInstalls exists only from API 26; below that this always returns true.
         */
        private fun MainActivity.canRequestInstallPackages(): Boolean {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                packageManager.canRequestPackageInstalls()
            } else true
        }

        /**
         * Unknown method names get notImplemented, so Dart sees MissingPluginException rather than
         * a silent reply.
         */
        private fun handleMethodCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "canInstallApk" -> {
                    result.success(activity.canRequestInstallPackages())
                }

                "openWifiSettings" -> {
                    try {
                        val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
                        activity.startActivity(intent)
                        result.success(null)
                    } catch (e: Exception) {
                        result.error(
                            "ERROR",
                            "打开网络设置失败: ${e.message}",
                            null
                        )
                    }
                }

                "openNotificationSettings" -> {
                    try {
                        activity.openNotificationSettings()
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("ERROR", "打开通知设置失败: ${e.message}", null)
                    }
                }

                "openBatterySettings" -> {
                    try {
                        activity.openBatterySettings()
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("ERROR", "打开电池设置失败: ${e.message}", null)
                    }
                }

                "setBadgeCount" -> {
                    // A missing or null "count" argument is treated as 0.
                    val count: Int = call.argument<Int>("count") ?: 0
                    // setBadgeCount handles its own failures, so no try is needed here.
                    activity.setBadgeCount(activity, count)
                    result.success(null)
                }

                "openPermissionManager" -> {
                    try {
                        activity.openPermissionManager()
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("ERROR", "Failed to open: ${e.message}", null)
                    }
                }

                "keepaliveGrpc" -> {
                    // Does nothing but acknowledge the call.
                    result.success(null)
                }

                "requestIngoreBatteryOpt" -> {
                    // isIgnoringBatteryOptimizations and the request action exist only from API
                    // 23; below that only the reply is sent.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        val pm = activity.context.getSystemService(Context.POWER_SERVICE) as PowerManager
                        val pkg = activity.context.packageName
                        // The system prompt is shown only when the app is not already exempt.
                        if (!pm.isIgnoringBatteryOptimizations(pkg)) {
                            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                                data = Uri.parse("package:$pkg")
                            }
                            activity.context.startActivity(intent)
                        }
                    }
                    result.success(null)
                }

                else -> {
                    result.notImplemented()

                }
            }
        }
    }

    override fun onStart() {
        super.onStart()

        Log.d("MainActivity", "onStart JCollectionAuth.setAuth false")
        // Runs on every onStart, so the value is reapplied each time the activity becomes visible
        // again.
        JCollectionAuth.setAuth(context, false)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // The handler is bound to this engine's messenger. It passes this activity explicitly to
        // the static handler in the companion object.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName)
            .setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
                handleMethodCall(this, call, result)
            }
    }

    /**
     * Returns the first activity with MAIN/LAUNCHER in this package, or an empty string when none
     * resolves.
     */
    private fun getLauncherActivityName(context: Context): String {
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        intent.setPackage(context.packageName)
        val resolveInfos = context.packageManager.queryIntentActivities(intent, 0)
        return if (resolveInfos.size > 0) {
            resolveInfos[0].activityInfo.name
        } else ""
    }

    private fun openNotificationSettings() {
        try {
            // Branch order matters: the manufacturer checks come before the API check, so those
            // devices get their own page even on API 26 and later. Other devices on API 26+ get
            // the app details page.
            val intent = when {
                Build.MANUFACTURER.equals("xiaomi", ignoreCase = true) -> {
                    // 小米手机
                    Intent("android.settings.APP_NOTIFICATION_SETTINGS").apply {
                        putExtra("app_package", packageName)
                        putExtra("app_uid", applicationInfo.uid)
                        putExtra("android.provider.extra.APP_PACKAGE", packageName)
                        setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                }

                Build.MANUFACTURER.equals("huawei", ignoreCase = true) -> {
                    // 华为手机
                    Intent().apply {
                        component = ComponentName(
                            "com.huawei.systemmanager",
                            "com.huawei.notificationmanager.ui.NotificationManagmentActivity"
                        )
                        putExtra("app_package", packageName)
                        putExtra("packageName", packageName)
                        putExtra("app_uid", applicationInfo.uid)
                        setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                }

                Build.MANUFACTURER.equals("oppo", ignoreCase = true) -> {
                    // OPPO手机
                    Intent().apply {
                        component = ComponentName(
                            "com.coloros.notificationmanager",
                            "com.coloros.notificationmanager.AppDetailPreferenceActivity"
                        )
                        putExtra("packageName", packageName)
                        setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                }

                Build.MANUFACTURER.equals("vivo", ignoreCase = true) -> {
                    // VIVO手机
                    Intent().apply {
                        component = ComponentName(
                            "com.vivo.notificationmanager",
                            "com.vivo.notificationmanager.AppDetailPreferenceActivity"
                        )
                        putExtra("packageName", packageName)
                        setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                }

                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                    // Android 8.0及以上
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        data = Uri.parse("package:$packageName")
                        setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                }

                else -> {
                    // 默认情况
                    Intent("android.settings.APP_NOTIFICATION_SETTINGS").apply {
                        putExtra("app_package", packageName)
                        putExtra("app_uid", applicationInfo.uid)
                        setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                }
            }

            // A component that is absent on the device throws ActivityNotFoundException, which
            // lands in the catch below. The fallback there is not guarded, so its failure reaches
            // the channel handler, which reports it as an error.
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            // 如果以上都失败了，尝试打开应用详情页
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.parse("package:$packageName")
                setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
        }
    }

    private fun openBatterySettings() {
        val intent = Intent(Intent.ACTION_POWER_USAGE_SUMMARY)
        // Checking resolveActivity first avoids ActivityNotFoundException. When neither intent
        // resolves, only a warning is logged, and Dart still receives success.
        if (intent.resolveActivity(context.packageManager) != null) {
            // 如果该设备支持打开Intent.ACTION_POWER_USAGE_SUMMARY，
            // 就执行打开操作
            context.startActivity(intent)
        } else {
            // 取代了ACTION_POWER_USAGE_SUMMARY，用于显示主设置页面
            val intentSettings = Intent(Settings.ACTION_SETTINGS)
            if (intentSettings.resolveActivity(context.packageManager) != null) {
                context.startActivity(intentSettings)
            } else {
                // 无法直接打开设置页面，记录日志或给出其他提示
                Log.w("SettingsIntent", "无法打开设置页面")
            }
        }
    }

    private fun openPermissionManager() {
        try {
            // Android 11+ 统一跳到系统"权限控制器"主设置页
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val intent = Intent("android.settings.PERMISSION_CONTROLLER_SETTINGS").apply {
                    setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                startActivity(intent)
                return
            }
            // 🔹 Android 10 及以下
            val manufacturer = Build.MANUFACTURER
            // There is no else branch, so other manufacturers fall through to the app details page
            // below. Only ActivityNotFoundException is caught here; any other exception propagates
            // to the channel handler.
            when {
                manufacturer.equals("xiaomi", ignoreCase = true) -> {
                    val intent = Intent("miui.intent.action.APP_PERM_EDITOR")
                    intent.setClassName(
                        "com.miui.securitycenter",
                        "com.miui.permcenter.permissions.PermissionsEditorActivity"
                    )
                    intent.putExtra("extra_pkgname", packageName)
                    startActivity(intent)
                    return
                }
                manufacturer.equals("huawei", ignoreCase = true) -> {
                    val intent = Intent()
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.setComponent(
                        ComponentName(
                            "com.huawei.systemmanager",
                            "com.huawei.permissionmanager.ui.MainActivity"
                        )
                    )
                    startActivity(intent)
                    return
                }
                manufacturer.equals("oppo", ignoreCase = true) -> {
                    val intent = Intent()
                    intent.putExtra("packageName", packageName)
                    intent.component = ComponentName(
                        "com.coloros.securitypermission",
                        "com.coloros.securitypermission.permission.PermissionAppAllPermissionActivity"
                    )
                    startActivity(intent)
                    return
                }
                manufacturer.equals("vivo", ignoreCase = true) -> {
                    val intent = Intent()
                    intent.putExtra("packagename", packageName)
                    intent.component = ComponentName(
                        "com.iqoo.secure",
                        "com.iqoo.secure.MainActivity"
                    )
                    startActivity(intent)
                    return
                }
            }
        } catch (e: ActivityNotFoundException) {
            // 某些机型页面名不匹配，走兜底
            Log.w("PermissionOpen", "厂商特定权限页打开失败，使用兜底方式", e)
        }
        // 兜底：打开应用详情
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // Builds the same "package:<name>" URI that the other branches build with Uri.parse.
        intent.setData(Uri.fromParts("package", packageName, null))
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    /**
     * Each branch catches its own exceptions and only prints them, so a failed badge update never
     * reaches Dart, and the caller always reports success.
     */
    private fun setBadgeCount(context: Context, count: Int) {
        when {
            Build.MANUFACTURER.equals("huawei", ignoreCase = true) -> {
                try {
                    val bundle = Bundle()
                    bundle.putString("package", context.packageName)
                    // Comes from getLauncherActivityName, so it is an empty string when no
                    // launcher activity resolves.
                    bundle.putString("class", getLauncherActivityName(context))
                    bundle.putInt("badgenumber", count)
                    context.contentResolver.call(
                        Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
                        "change_badge", null, bundle
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            Build.MANUFACTURER.equals("xiaomi", ignoreCase = true) -> {
                try {
                    val notification = Notification()
                    // This reflects on a field that is not part of the public SDK. Where the field
                    // or method is absent, the NoSuchFieldException or NoSuchMethodException is
                    // caught below.
                    val extraNotificationField = notification.javaClass.getDeclaredField("extraNotification")
                    val extraNotification = extraNotificationField.get(notification)
                    val setMessageCount = extraNotification.javaClass.getDeclaredMethod("setMessageCount", Int::class.java)
                    setMessageCount.invoke(extraNotification, count)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            Build.MANUFACTURER.equals("oppo", ignoreCase = true) -> {
                try {
                    val intent = Intent("com.oppo.unsettledevent")
                    intent.putExtra("pakeageName", context.packageName)
                    intent.putExtra("number", count)
                    // The same count is sent under both keys.
                    intent.putExtra("upgradeNumber", count)
                    context.sendBroadcast(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            Build.MANUFACTURER.equals("vivo", ignoreCase = true) -> {
                try {
                    val intent = Intent("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM")
                    intent.putExtra("packageName", context.packageName)
                    intent.putExtra("className", getLauncherActivityName(context))
                    intent.putExtra("notificationNum", count)
                    context.sendBroadcast(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            else -> {
                // No badge is set on other manufacturers; the call only logs.
                Log.d("Badge", "Unsupported device manufacturer: ${Build.MANUFACTURER}")
            }
        }
    }
}
