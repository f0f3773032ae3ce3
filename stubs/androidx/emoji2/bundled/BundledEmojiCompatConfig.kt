package androidx.emoji2.bundled

import android.content.Context
import androidx.emoji2.text.EmojiCompat

/** Stand-in for androidx.emoji2's BundledEmojiCompatConfig: the config of the emoji font bundled with the app. */
@Suppress("UNUSED_PARAMETER")
class BundledEmojiCompatConfig(context: Context) : EmojiCompat.Config()
