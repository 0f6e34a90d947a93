package citrix.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import com.pelvaro.citrixvpn.customtabs.CustomChromeTabLauncherActivity;

/**
 * an AuthTabLauncher is responsible for creating the activity to launch the CHR Tab using the provided url
 */
public final class AuthTabLauncher {

    private final Context context;

    public AuthTabLauncher(Context applicationContext) {
        this.context = applicationContext;
    }

    /**
     * Launch the Auth Tab for the login url
     * @param authUrl Login uri to be loaded
     */
    public void launchAuthTab(@NonNull String authUrl){
        Intent customChromeTabLauncherIntent = new Intent(context, CustomChromeTabLauncherActivity.class);
        // NEW_TASK is needed because the stored context may not be an Activity, and starting an
        // activity from such a context without it throws.
        customChromeTabLauncherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The extra key and the Parcelable Uri type must match what the receiving activity reads.
        customChromeTabLauncherIntent.putExtra("extra_auth_uri", Uri.parse(authUrl));
        context.startActivity(customChromeTabLauncherIntent);
    }
}
