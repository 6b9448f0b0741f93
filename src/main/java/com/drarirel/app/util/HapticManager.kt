package com.drarirel.app.util

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

/** Short vibration patterns that confirm an action or flag a problem. */
object HapticManager {
    enum class NotificationType { SUCCESS, WARNING, ERROR }

    fun notification(context: Context, type: NotificationType) {
        // With no vibrator service or no hardware, the call does nothing.
        val vibrator = context.getSystemService(Vibrator::class.java) ?: return
        if (!vibrator.hasVibrator()) return
        // Off/on timings in milliseconds: one tap for success, two for a warning, three for an error.
        val pattern = when (type) {
            NotificationType.SUCCESS -> longArrayOf(0, 30)
            NotificationType.WARNING -> longArrayOf(0, 40, 80, 40)
            NotificationType.ERROR -> longArrayOf(0, 50, 60, 50, 60, 50)
        }
        // -1 plays the pattern once, with no repeat.
        vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
    }
}
