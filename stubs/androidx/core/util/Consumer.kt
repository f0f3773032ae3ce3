package androidx.core.util

/** Stand-in for androidx.core's Consumer: takes one value (here, a new Intent for a listener). */
fun interface Consumer<T> {
    fun accept(t: T)
}
