package com.airbnb.lottie

/**
 * Stand-in for lottie's LottieComposition (Android-only AAR): what the stand-in player reads of an
 * animation's JSON: its size ("w", "h"), frame rate ("fr") and first and last frames ("ip", "op").
 */
class LottieComposition internal constructor(
    val width: Int,
    val height: Int,
    val frameRate: Float,
    val startFrame: Float,
    val endFrame: Float,
) {
    /** Length of one play-through in milliseconds. */
    val duration: Float
        get() = (endFrame - startFrame) / frameRate * 1000f
}
