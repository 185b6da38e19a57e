/*
 * Drives MainActivity's "quick_im/permission" channel through Start.send and checks three outputs:
 * the reply text, the next screen the app started, and the broadcasts it sent. device() and
 * installPage() pick the branch by setting maker, SDK level and which intents resolve.
 * app.checkActivities(true) makes an unresolvable start throw, so error replies can be provoked.
 * Each test builds its own activity, already created and resumed.
 */
package com.branofen.im

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import com.branofen.im.Start.Companion.describe
import com.branofen.im.Start.Companion.send
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() takes the activity through create, start and resume, so the channel handler is bound
     * before any call is sent.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * The shadow records every start and broadcast; nextStartedActivity removes what it returns,
     * so each started() call consumes one screen.
     */
    private val app = shadowOf(activity.application)
    private val appDetails = "${Settings.ACTION_APPLICATION_DETAILS_SETTINGS} package:com.branofen.im"

    /** The next screen the app started: its component, else its action and data; null when none. */
    private fun started(): String? = app.nextStartedActivity?.let { it.component?.className ?: "${it.action} ${it.data}" }

    /**
     * Sets the maker and SDK level that MainActivity's branches read; sdk keeps the running level
     * by default, so device("oppo") changes only the maker.
     */
    private fun device(maker: String, sdk: Int = Build.VERSION.SDK_INT) {
        ShadowBuild.setManufacturer(maker)
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }

    /** Makes [intent] resolve to a page, as on a device that has it. */
    private fun installPage(intent: Intent) {
        // Only the entry's existence matters; its names are never compared, since started()
        // reports the intent the app sent.
        shadowOf(activity.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Page" }
        })
    }

    /**
     * Same action and data as appDetails, so installing it makes exactly the app-details fallback
     * resolvable.
     */
    private fun appDetailsIntent() =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.branofen.im"))

    @Test
    fun launchBindsChannelAndKeepaliveOnlyReplies() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(activity.packageName)
        assertEquals("com.branofen.im.MainActivity",
            activity.packageManager.queryIntentActivities(launcher, 0)[0].activityInfo.name)
        assertEquals("success(null)", send(activity, "keepaliveGrpc"))
        assertNull(started())
        assertTrue(app.broadcastIntents.isEmpty())
    }

    @Test
    fun eachStartTurnsPushCollectionOff() {
        val prefs = activity.getSharedPreferences("jcollection_auth", Context.MODE_PRIVATE)
        // The default passed is true, so reading false proves the app wrote false during setup.
        assertEquals(false, prefs.getBoolean("auth", true))
        prefs.edit().putBoolean("auth", true).commit()
        // Sets the flag back to true and cycles through stop and restart; false again shows the
        // write happens on every start, not only at creation.
        controller.pause().stop().restart()
        assertEquals(false, prefs.getBoolean("auth", true))
    }

    @Test
    fun canInstallApkFollowsPackageManager() {
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        assertEquals("success(true)", send(activity, "canInstallApk"))
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        assertEquals("success(false)", send(activity, "canInstallApk"))
    }

    @Test
    fun wifiSettingsOpensOrReportsError() {
        // With activity checking off, Robolectric records the start even though nothing resolves;
        // the wifi page carries no data, hence the trailing null.
        assertEquals("success(null)", send(activity, "openWifiSettings"))
        assertEquals("${Settings.ACTION_WIFI_SETTINGS} null", started())
        // From here an unresolvable start throws, and the handler turns the exception into an
        // error whose message is this prefix plus the exception text.
        app.checkActivities(true)
        assertTrue(send(activity, "openWifiSettings").startsWith("error(ERROR, 打开网络设置失败: "))
    }

    @Test
    fun notificationSettingsPageByMakerAndVersion() {
        // Google stands for any unlisted maker and gets app details at the running SDK level.
        val pages = mapOf(
            "xiaomi" to "android.settings.APP_NOTIFICATION_SETTINGS null",
            "huawei" to "com.huawei.notificationmanager.ui.NotificationManagmentActivity",
            "oppo" to "com.coloros.notificationmanager.AppDetailPreferenceActivity",
            "vivo" to "com.vivo.notificationmanager.AppDetailPreferenceActivity",
            "google" to appDetails,
        )
        for ((maker, page) in pages) {
            device(maker)
            assertEquals("success(null)", send(activity, "openNotificationSettings"))
            assertEquals(maker, page, started())
        }
        // At N_MR1 (API 25), google gets the generic notification page instead, so the choice also
        // depends on SDK level.
        device("google", Build.VERSION_CODES.N_MR1)
        send(activity, "openNotificationSettings")
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS null", started())
    }

    @Test
    fun notificationSettingsFallBackToAppDetailsElseError() {
        device("huawei")
        app.checkActivities(true)
        assertTrue(send(activity, "openNotificationSettings").startsWith("error(ERROR, 打开通知设置失败: "))
        installPage(appDetailsIntent())
        // Once app details resolves, it is the first recorded start, so the failed huawei attempt
        // left no record.
        assertEquals("success(null)", send(activity, "openNotificationSettings"))
        assertEquals(appDetails, started())
    }

    @Test
    fun batterySettingsUsagePageElseMainSettingsElseNothing() {
        // Nothing resolves and checking is off, yet nothing starts and the reply is still success,
        // so this method checks resolution itself.
        assertEquals("success(null)", send(activity, "openBatterySettings"))
        assertNull(started())
        installPage(Intent(Settings.ACTION_SETTINGS))
        send(activity, "openBatterySettings")
        assertEquals("${Settings.ACTION_SETTINGS} null", started())
        // Main settings was installed first; with both installed, the usage page wins, so it is
        // tried before main settings.
        installPage(Intent(Intent.ACTION_POWER_USAGE_SUMMARY))
        send(activity, "openBatterySettings")
        assertEquals("${Intent.ACTION_POWER_USAGE_SUMMARY} null", started())
    }

    @Test
    fun permissionManagerPageByVersionAndMaker() {
        // Before device() is called, the running SDK level opens the permission controller page.
        assertEquals("success(null)", send(activity, "openPermissionManager"))
        assertEquals("android.settings.PERMISSION_CONTROLLER_SETTINGS null", started())
        val pages = mapOf(
            "xiaomi" to "com.miui.permcenter.permissions.PermissionsEditorActivity",
            "huawei" to "com.huawei.permissionmanager.ui.MainActivity",
            "oppo" to "com.coloros.securitypermission.permission.PermissionAppAllPermissionActivity",
            "vivo" to "com.iqoo.secure.MainActivity",
            "google" to appDetails,
        )
        for ((maker, page) in pages) {
            device(maker, Build.VERSION_CODES.Q)
            assertEquals("success(null)", send(activity, "openPermissionManager"))
            assertEquals(maker, page, started())
        }
    }

    @Test
    fun permissionManagerFallsBackToAppDetailsElseError() {
        device("vivo", Build.VERSION_CODES.Q)
        app.checkActivities(true)
        // Same fallback as for notifications, but with this method's own error prefix.
        assertTrue(send(activity, "openPermissionManager").startsWith("error(ERROR, Failed to open: "))
        installPage(appDetailsIntent())
        assertEquals("success(null)", send(activity, "openPermissionManager"))
        assertEquals(appDetails, started())
    }

    /** Keeps the extras of huawei's launcher badge call. */
    class BadgeProvider : ContentProvider() {
        /**
         * Method name and sorted extras of the last call; it stays null if the app never calls the
         * provider.
         */
        var call: String? = null

        override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
            call = "$method ${describe(extras)}"
            return null
        }

        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun badgeCountByMaker() {
        // Registers under the huawei launcher's authority, so the app's ContentResolver call lands
        // here.
        val launcher = Robolectric.setupContentProvider(BadgeProvider::class.java, "com.huawei.android.launcher.settings")
        device("huawei")
        assertEquals("success(null)", send(activity, "setBadgeCount", mapOf("count" to 3)))
        assertEquals("change_badge {badgenumber=3, class=com.branofen.im.MainActivity, package=com.branofen.im}", launcher.call)
        // The broadcast list below holds only the oppo and vivo entries, so huawei, xiaomi and
        // google broadcast nothing.
        for (maker in listOf("xiaomi", "google")) {
            device(maker)
            assertEquals("success(null)", send(activity, "setBadgeCount", mapOf("count" to 3)))
        }
        device("oppo")
        send(activity, "setBadgeCount", mapOf("count" to 3))
        device("vivo")
        // No arguments are sent, and notificationNum is 0 below, so a missing count is treated as
        // zero.
        send(activity, "setBadgeCount")
        assertEquals(listOf(
            "action=com.oppo.unsettledevent component=null data=null extras={number=3, pakeageName=com.branofen.im, upgradeNumber=3}",
            "action=launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM component=null data=null " +
                "extras={className=com.branofen.im.MainActivity, notificationNum=0, packageName=com.branofen.im}",
        ), app.broadcastIntents.map { describe(it) })
    }

    @Test
    fun batteryOptimisationRequestedOnlyWhenNotExempt() {
        // The PowerManager shadow starts out not exempting the app, so the request screen opens
        // with the package URI.
        assertEquals("success(null)", send(activity, "requestIngoreBatteryOpt"))
        assertEquals("${Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS} package:com.branofen.im", started())
        shadowOf(activity.getSystemService(android.os.PowerManager::class.java)).setIgnoringBatteryOptimizations(activity.packageName, true)
        assertEquals("success(null)", send(activity, "requestIngoreBatteryOpt"))
        assertNull(started())
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // A handler is bound, so this reply comes from MainActivity for an unknown name, not from
        // the messenger's no-handler path.
        assertEquals("notImplemented", send(activity, "openCamera"))
    }
}
