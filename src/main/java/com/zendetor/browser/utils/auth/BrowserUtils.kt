/*
 * Opens web links in a browser, picking the target by a fixed order: the requested or default
 * browser if it supports Custom Tabs, else the first Custom Tabs browser found, else a plain
 * ACTION_VIEW intent. loadAuthURI picks one of three private loaders by the loginPkg mode, and
 * they launch through the caller's ActivityResultLauncher. loadURI instead uses the context-only
 * loadUrlUnSet overload, which starts the tab directly in a new task. Failures inside the
 * scheme-checked loaders are caught and printed, not reported to the caller.
 */
package com.zendetor.browser.utils.auth

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.activity.result.ActivityResultLauncher
import androidx.annotation.Keep
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent

import com.blankj.utilcode.util.LogUtils
import com.zendetor.base.ParticleNetwork
import com.zendetor.base.utils.getCustomTabsBrowsers
import com.zendetor.base.utils.getDefaultBrowser

@Keep
object BrowserUtils {

    /**
     * Takes any Context rather than an activity, so there is no result callback and the overload
     * it calls adds FLAG_ACTIVITY_NEW_TASK.
     */
    fun loadURI(uri: Uri, context: Context = ParticleNetwork.context) {
        loadUrlUnSet(context, uri)
    }


    /**
     * @param loginPkg "unset", "no_customTab" or specific browser package name.
     */
    fun loadAuthURI(context: AppCompatActivity, launcherResult: ActivityResultLauncher<Intent>, uri: Uri, loginPkg: String) {
        // Only the exact strings "unset" and "no_customTab" are modes; any other value, even an
        // empty one, is treated as a browser package name.
        when(loginPkg) {
            "unset" -> {
                loadUrlUnSet(context, launcherResult, uri, loginPkg)
            }
            "no_customTab" -> {
                loadUrlNoCustomTab(context, launcherResult, uri, loginPkg)
            }
            else -> {
                loadUrlCustomTabPkg(context, launcherResult, uri, loginPkg)
            }
        }
    }

    private fun loadUrlUnSet(context: AppCompatActivity, launcherResult: ActivityResultLauncher<Intent>, uri: Uri, loginPkg: String) {
        try {
            val scheme = uri.scheme
            // Only http and https are opened; any other scheme, or a null scheme, does nothing and
            // raises no error.
            if (scheme == "http" || scheme == "https") {
                val defPkg = getDefaultBrowser(context)
                val browsers = getCustomTabsBrowsers(context)
                LogUtils.d("Browsers", defPkg, browsers)
                // Example: with default browser X and Custom Tabs browsers [Y, X], X is used; if
                // the default is Z, the first entry Y is used instead.
                if (browsers.contains(defPkg)) {
                    val customTabs =
                        CustomTabsIntent.Builder().build()
                    customTabs.intent.setPackage(defPkg)
                    customTabs.intent.data = uri
                    // Launching through the launcher lets the caller's registered callback run
                    // when the tab activity finishes.
                    launcherResult.launch(customTabs.intent)
                } else if (browsers.isNotEmpty()) {
                    val customTabs =
                        CustomTabsIntent.Builder().build()
                    customTabs.intent.setPackage(browsers[0])
                    customTabs.intent.data = uri
                    launcherResult.launch(customTabs.intent)
                } else {
                    // This fallback bypasses launcherResult, so the caller gets no result callback
                    // for it.
                    context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                }
            }
        } catch (e: Exception) {
            // An exception such as a missing activity is only printed, and the caller is not told
            // that nothing opened.
            e.printStackTrace()
        }
    }

    private fun loadUrlNoCustomTab(context: AppCompatActivity, launcherResult: ActivityResultLauncher<Intent>, uri: Uri, loginPkg: String) {
        // This path has no scheme check and no try, so any URI is sent and a launch failure
        // reaches the caller.
        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    private fun loadUrlCustomTabPkg(context: AppCompatActivity, launcherResult: ActivityResultLauncher<Intent>, uri: Uri, loginPkg: String) {
        try {
            val scheme = uri.scheme
            if (scheme == "http" || scheme == "https") {
                val browsers = getCustomTabsBrowsers(context)
                // The requested package is used only if it is in the Custom Tabs list; otherwise
                // it is replaced by the first entry without notice.
                if (browsers.contains(loginPkg)) {
                    val customTabs =
                        CustomTabsIntent.Builder().build()
                    customTabs.intent.setPackage(loginPkg)
                    customTabs.intent.data = uri
                    launcherResult.launch(customTabs.intent)
                } else if (browsers.isNotEmpty()) {
                    val customTabs =
                        CustomTabsIntent.Builder().build()
                    customTabs.intent.setPackage(browsers[0])
                    customTabs.intent.data = uri
                    launcherResult.launch(customTabs.intent)
                } else {
                    context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun loadUrlUnSet(context: Context, uri: Uri) {
        try {
            val scheme = uri.scheme
            if (scheme == "http" || scheme == "https") {
                val defPkg = getDefaultBrowser(context)
                val browsers = getCustomTabsBrowsers(context)
                LogUtils.d("Browsers", defPkg, browsers)
                if (browsers.contains(defPkg)) {
                    val customTabs =
                        CustomTabsIntent.Builder().build()
                    customTabs.intent.setPackage(defPkg)
                    customTabs.intent.data = uri
                    // Needed because the context may not be an activity, and starting an activity
                    // from a non-activity context requires a new task.
                    customTabs.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // launchUrl sets the data again and starts the activity directly, so no result
                    // is returned.
                    customTabs.launchUrl(context, uri)
                } else if (browsers.isNotEmpty()) {
                    val customTabs =
                        CustomTabsIntent.Builder().build()
                    customTabs.intent.setPackage(browsers[0])
                    customTabs.intent.data = uri
                    customTabs.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    customTabs.launchUrl(context, uri)
                } else {
                    context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
