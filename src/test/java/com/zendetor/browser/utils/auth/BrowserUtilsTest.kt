/*
 * Robolectric tests that register fake browsers in the shadow package manager. They check which
 * package, URI and launch path BrowserUtils chooses. Each test builds browsers with the browser
 * helper and calls loadURI, or loadAuthURI through auth. It then reads the next started intent
 * from the application or activity shadow. Each assert helper takes one start off its queue in
 * order, so a launch that is never asserted would shift every later check.
 */
package com.zendetor.browser.utils.auth

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsService
import com.zendetor.base.ParticleNetwork
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowserUtilsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val uri = Uri.parse("https://example.com/login")
    private val mail = Uri.parse("mailto:a@example.com")
    private lateinit var activity: AppCompatActivity
    private lateinit var launcher: ActivityResultLauncher<Intent>

    @Before
    fun setUp() {
        // loadURI gets no Context argument, so the shared context is set to the test application
        // before each test.
        ParticleNetwork.context = app
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).create().get()
        // The callback is empty. The tests only inspect started intents, not results.
        launcher = activity.registerForActivityResult(StartActivityForResult()) {}
    }

    /**
     * Registers pkg.Main for http and https views. With customTabs it adds a pkg.Tabs service for
     * the Custom Tabs connection action. With default it makes pkg.Main the preferred handler for
     * the same filter.
     */
    private fun browser(pkg: String, customTabs: Boolean, default: Boolean = false) {
        val main = ComponentName(pkg, "$pkg.Main")
        val filter = IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme("http")
            addDataScheme("https")
        }
        val pm = shadowOf(app.packageManager)
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, filter)
        if (customTabs) {
            val service = ComponentName(pkg, "$pkg.Tabs")
            pm.addServiceIfNotPresent(service)
            pm.addIntentFilterForService(service, IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION))
        }
        if (default) app.packageManager.addPreferredActivity(filter, IntentFilter.MATCH_CATEGORY_SCHEME, null, main)
    }

    /**
     * As these tests use it, mode is "unset", "no_customTab" or a browser package name.
     */
    private fun auth(mode: String, link: Uri = uri) = BrowserUtils.loadAuthURI(activity, launcher, link, mode)

    private fun assertLaunched(pkg: String?, viaLauncher: Boolean, link: Uri = uri) {
        val next = shadowOf(activity).nextStartedActivityForResult
        assertEquals(pkg, next.intent.`package`)
        assertEquals(link, next.intent.data)
        // A start through the launcher carries a non-negative request code. A plain startActivity
        // from the activity records a negative one.
        assertEquals(viaLauncher, next.requestCode >= 0)
    }

    private fun assertLoadUriOpened(pkg: String?) {
        val next = shadowOf(app).nextStartedActivity
        assertEquals(pkg, next.`package`)
        assertEquals(uri, next.data)
        // Only the NEW_TASK bit is compared, so other flags the intent carries do not fail the
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, next.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    @Test
    fun loadUriOpensCustomTabOfDefaultBrowser() {
        browser("a", true)
        browser("b", true, default = true)
        BrowserUtils.loadURI(uri)
        assertLoadUriOpened("b")
    }

    @Test
    fun unsetLaunchesCustomTabOfDefaultBrowser() {
        browser("a", true)
        browser("b", true, default = true)
        auth("unset")
        assertLaunched("b", viaLauncher = true)
    }

    @Test
    fun noCustomTabStartsPlainView() {
        browser("a", true, default = true)
        auth("no_customTab")
        // A null package means an unpinned view intent, left for the system to resolve.
        assertLaunched(null, viaLauncher = false)
    }

    @Test
    fun packageLaunchesCustomTabInThatPackage() {
        browser("a", true)
        browser("b", true, default = true)
        browser("c", true)
        auth("c")
        assertLaunched("c", viaLauncher = true)
    }

    @Test
    fun defaultWithoutCustomTabsFallsBackToFirstCustomTabsBrowserElsePlainView() {
        // a is default but has no Custom Tabs service, and no other browser exists yet. Both entry
        // points must then fall back to a plain unpinned view.
        browser("a", false, default = true)
        BrowserUtils.loadURI(uri)
        assertLoadUriOpened(null)
        auth("unset")
        assertLaunched(null, viaLauncher = false)
        auth("a")
        // Naming a package without Custom Tabs gives the same plain view.
        assertLaunched(null, viaLauncher = false)
        browser("b", true)
        browser("c", true)
        BrowserUtils.loadURI(uri)
        // Once b and c offer Custom Tabs, the first one in query order, b, is chosen over the
        // default a.
        assertLoadUriOpened("b")
        auth("unset")
        assertLaunched("b", viaLauncher = true)
    }

    @Test
    fun packageWithoutCustomTabsFallsBackToFirstCustomTabsBrowser() {
        browser("a", true)
        browser("b", false)
        browser("c", true, default = true)
        auth("b")
        // b lacks Custom Tabs, so the fallback is a, first in query order, not the default c.
        assertLaunched("a", viaLauncher = true)
    }

    @Test
    fun onlyNoCustomTabOpensOtherSchemes() {
        browser("a", true, default = true)
        BrowserUtils.loadURI(mail)
        auth("unset", mail)
        auth("a", mail)
        // Three calls with a mailto link start nothing on the application queue.
        assertNull(shadowOf(app).nextStartedActivity)
        auth("no_customTab", mail)
        assertLaunched(null, viaLauncher = false, link = mail)
    }

    @Test
    fun launchFailureReachesCallerOnlyWithoutCustomTab() {
        // Makes Robolectric throw ActivityNotFoundException when no activity resolves. No browsers
        // are registered here, so loadURI and "unset" must absorb the failure while "no_customTab"
        // lets it reach the caller.
        shadowOf(app).checkActivities(true)
        BrowserUtils.loadURI(uri)
        auth("unset")
        assertThrows(ActivityNotFoundException::class.java) { auth("no_customTab") }
    }
}
