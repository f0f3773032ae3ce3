/*
 * Plays short vibrations for paywall haptics. The three impact types are single pulses of rising
 * length and strength; SUCCESS, WARNING and ERROR are two- or three-pulse patterns. The library's
 * manifest asks for the VIBRATE permission this needs.
 */
package io.selrator.managers

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

enum class HapticType { LIGHT, MEDIUM, HEAVY, SUCCESS, WARNING, ERROR }

class HapticManager(context: Context) {
    private val vibrator: Vibrator? = context.getSystemService(Vibrator::class.java)

    fun trigger(type: HapticType) {
        val effect = when (type) {
            HapticType.LIGHT -> VibrationEffect.createOneShot(10, 80)
            HapticType.MEDIUM -> VibrationEffect.createOneShot(20, 150)
            HapticType.HEAVY -> VibrationEffect.createOneShot(35, 255)
            // Waveform timings alternate off/on, starting with a pause of 0 ms.
            HapticType.SUCCESS -> VibrationEffect.createWaveform(longArrayOf(0, 20, 60, 30), intArrayOf(0, 120, 0, 200), -1)
            HapticType.WARNING -> VibrationEffect.createWaveform(longArrayOf(0, 30, 80, 30), intArrayOf(0, 200, 0, 120), -1)
            HapticType.ERROR -> VibrationEffect.createWaveform(longArrayOf(0, 40, 50, 40, 50, 40), intArrayOf(0, 255, 0, 255, 0, 255), -1)
        }
        vibrator?.vibrate(effect)
    }
}
