// Stand-in for AndroidX appcompat's androidx.appcompat.app.AppCompatActivity (AAR only).
package androidx.appcompat.app;

import android.app.Activity;

/** Base of the app's activities. */
public class AppCompatActivity extends Activity {
}
