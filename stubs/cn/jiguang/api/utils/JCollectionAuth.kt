// Stand-in for the push SDK's JCollectionAuth, which Maven Central does not serve. It keeps the
// data-collection switch in the app's SharedPreferences, where it can be read back.
package cn.jiguang.api.utils

import android.content.Context

object JCollectionAuth {
    @JvmStatic
    fun setAuth(context: Context, auth: Boolean) {
        context.getSharedPreferences("jcollection_auth", Context.MODE_PRIVATE).edit().putBoolean("auth", auth).apply()
    }
}
