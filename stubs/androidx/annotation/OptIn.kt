package androidx.annotation

import kotlin.reflect.KClass

/**
 * Stand-in for androidx.annotation.OptIn (in the annotation-experimental AAR, not in the
 * annotation jar): marks code that uses an API carrying one of the [markerClass] annotations.
 */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY)
annotation class OptIn(vararg val markerClass: KClass<out Annotation>)
