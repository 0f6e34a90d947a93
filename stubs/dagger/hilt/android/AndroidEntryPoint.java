// Stand-in for the Hilt Android runtime's dagger.hilt.android.AndroidEntryPoint (hilt-android AAR).
package dagger.hilt.android;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Marks an Android class whose generated Hilt base injects it. */
@Target(ElementType.TYPE)
public @interface AndroidEntryPoint {
}
