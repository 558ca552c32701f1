/*
 * Checks that the app's launcher intent resolves to MainActivity, and that starting the activity
 * from that intent leaves it holding a Flutter engine.
 */
package com.obverix.hongbai

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launcherStartsMainActivityWithItsFlutterEngine() {
        val app = RuntimeEnvironment.getApplication()
        // The !! fails the test outright if the package declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)

        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertNotNull(activity.flutterEngine)
    }
}
