/*
 * Finds which installed apps can open web links and which of them also offer a Custom Tabs
 * service. Both functions query the package manager with the same generic http view intent.
 */
package com.zendetor.base.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.browser.customtabs.CustomTabsService

/**
 * This is a getter, so each read builds a new Intent. No caller shares or changes one instance.
 */
private val webIntent get() = Intent(Intent.ACTION_VIEW, Uri.parse("http://"))

/**
 * MATCH_DEFAULT_ONLY keeps only activities that accept the default category. The result is null
 * when nothing resolves.
 */
fun getDefaultBrowser(context: Context): String? =
    context.packageManager.resolveActivity(webIntent, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName

fun getCustomTabsBrowsers(context: Context): List<String> {
    val pm = context.packageManager
    // distinct drops a package that has several matching activities and keeps the query order. The
    // filter then keeps packages that have a Custom Tabs connection service.
    return pm.queryIntentActivities(webIntent, 0).map { it.activityInfo.packageName }.distinct().filter {
        pm.resolveService(Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(it), 0) != null
    }
}
