// Stand-in for the push SDK's JCollectionAuth, which Maven Central does not serve. It keeps the
// data-collection switch in the app's SharedPreferences, where it can be read back.
package cn.jiguang.api.utils

import android.content.Context

object JCollectionAuth {
    const val PREFS = "jcollection_auth"
    const val KEY = "auth"

    @JvmStatic
    fun setAuth(context: Context, auth: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, auth).apply()
    }
}
