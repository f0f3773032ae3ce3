package androidx.activity.result

/** Stand-in for androidx.activity's ActivityResultLauncher: starts the activity for [input]. */
abstract class ActivityResultLauncher<I> {
    abstract fun launch(input: I)
}
