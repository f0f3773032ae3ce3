/*
 * Triggers the ERROR haptic and checks through Robolectric's shadow vibrator the exact pattern it
 * played: no delay, then three 40 ms pulses separated by 50 ms pauses.
 */
package io.selrator.managers

import android.os.Vibrator
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HapticManagerTest {
    @Test
    fun errorPlaysItsPatternOnTheVibrator() {
        val context = RuntimeEnvironment.getApplication()
        HapticManager(context).trigger(HapticType.ERROR)
        val vibrator = shadowOf(context.getSystemService(Vibrator::class.java))
        assertArrayEquals(longArrayOf(0, 40, 50, 40, 50, 40), vibrator.pattern)
    }
}
