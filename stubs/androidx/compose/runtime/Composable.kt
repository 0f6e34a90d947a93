// Stands in for androidx.compose.runtime.Composable (Compose runtime): marks a composable function; inert here, as no Compose compiler runs.
package androidx.compose.runtime

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.TYPE, AnnotationTarget.TYPE_PARAMETER, AnnotationTarget.PROPERTY_GETTER)
annotation class Composable
