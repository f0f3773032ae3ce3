package androidx.emoji2.text

/**
 * Stand-in for androidx.emoji2's EmojiCompat: the process-wide instance that init creates once,
 * keeping its config. Emoji are drawn by the text renderer's own fonts, so nothing is replaced.
 */
class EmojiCompat private constructor(internal val config: Config) {

    /** Where the emoji metadata comes from. */
    abstract class Config

    companion object {
        @Volatile
        private var instance: EmojiCompat? = null

        fun isConfigured(): Boolean = instance != null

        /** Creates the instance with [config]; later calls return the existing one. */
        fun init(config: Config): EmojiCompat =
            instance ?: synchronized(this) { instance ?: EmojiCompat(config).also { instance = it } }
    }
}
