/*
 * Opens a fixed privacy-policy page in a Custom Tab when an installed browser offers the Custom
 * Tabs service, and otherwise falls back to a plain view intent. preloadPrivacyPolicy binds to
 * that browser's service and, once connected, warms it up and keeps the client and a session in
 * the object's shared fields. openPrivacyPolicy hands that session to the tab builder, so calling
 * preload first lets the tab reuse the warmed session. If open runs before the connection arrives,
 * the builder receives a null session.
 */
package uk.co.valbeto.paxtonkey.subview

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.net.Uri
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession

object PrivacyPolicy {

    /**
     * Held in a field so the connection object outlives the bind call that receives it.
     */
    private var customTabsServiceConnection: CustomTabsServiceConnection? = null

    /**
     * API call to determine if the browser provides the CustomTabsService
     */
    private const val ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService"

    private const val privacyPolicyUrl = "https://policy.example/4970"
    /**
     * Filled only when a Custom Tabs browser is found and stays empty otherwise.
     */
    private var packageName = ""

    private var session: CustomTabsSession? = null
    private var client: CustomTabsClient? = null

    fun preloadPrivacyPolicy(ctx: Context) {

        customTabsServiceConnection = object : CustomTabsServiceConnection() {

            override fun onCustomTabsServiceConnected(componentName: ComponentName, customTabsClient: CustomTabsClient) {
                client = customTabsClient
                client?.warmup(0)

                // No callback is passed, and newSession can return null, in which case the tab is
                // built without a session.
                session = client?.newSession(null)
            }

            override fun onServiceDisconnected(name: ComponentName) {
                // Only the client is cleared here, and the session field keeps its last value.
                client = null
            }
        }

        val customTabsPackageName = getCustomTabsPackage(ctx)
        when {
            (customTabsPackageName != null) -> {
                packageName = customTabsPackageName

                CustomTabsClient.bindCustomTabsService(ctx, packageName, customTabsServiceConnection!!)
            }
        }

    }

    fun openPrivacyPolicy(ctx: Context) {
        // The package lookup runs again on every open instead of reading packageName, so the
        // fallback reflects the browsers installed now.
        when (getCustomTabsPackage(ctx)) {
            null -> {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(privacyPolicyUrl)
                ctx.startActivity(intent)
                return
            }
        }

        val tabIntent: CustomTabsIntent = CustomTabsIntent.Builder(session)
            .setToolbarColor(Color.WHITE)
            .setShowTitle(true)
            .build()

        tabIntent.launchUrl(ctx, Uri.parse(privacyPolicyUrl))
    }

    /**
     * Every activity that can view a web URL is checked for a service that answers the Custom Tabs
     * action, and the package of the first match after sorting is returned. For example, browsers
     * with preferredOrder 1 and 0 both offering the service yield the one with 0, because sortBy
     * is ascending.
     */
    private fun getCustomTabsPackage(context: Context): String? {
        val pm = context.packageManager
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com"))
        val resolveInfos = pm.queryIntentActivities(browserIntent, 0)
        val packagesSupportingCustomTabs = ArrayList<ResolveInfo>()
        for (info in resolveInfos) {
            val serviceIntent = Intent()
            serviceIntent.action = ACTION_CUSTOM_TABS_CONNECTION
            serviceIntent.setPackage(info.activityInfo.packageName)
            if (pm.resolveService(serviceIntent, 0) != null) {
                packagesSupportingCustomTabs.add(info)
            }
        }
        return when {
            packagesSupportingCustomTabs.isEmpty() -> null
            else -> {
                if (packagesSupportingCustomTabs.size > 1)
                    packagesSupportingCustomTabs.sortBy { it.preferredOrder }
                packagesSupportingCustomTabs[0].activityInfo.packageName
            }
        }
    }
}
