package net.telvelio.ota.plugin

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test fun assets() {
        val ctx = org.robolectric.RuntimeEnvironment.getApplication()
        val text = ctx.assets.open("public_keys.json").bufferedReader().readText()
        println("PKG=" + ctx.packageName + " " + ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName)
        assertTrue(text.contains("test-key-1"))
    }
}
