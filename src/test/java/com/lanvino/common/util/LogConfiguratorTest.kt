/*
 * Checks that after LogConfigurator applies the configuration, a warning logged through Log is
 * also written to voip.log in the app's files directory.
 */
package com.lanvino.common.util

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LogConfiguratorTest {
    @Test
    fun configuredLogAlsoWritesTheAppsLogFile() {
        val app = RuntimeEnvironment.getApplication()
        try {
            LogConfigurator.applyBuildConfigurationAndSettings(app)
            Log.w("Test", "to the file")
            assertTrue(File(app.filesDir, "voip.log").readText().contains("Test: to the file"))
        } finally {
            LogConfigurator.shutdown()
            Log.setDestination(Log.DESTINATION_LOGCAT)
        }
    }
}
