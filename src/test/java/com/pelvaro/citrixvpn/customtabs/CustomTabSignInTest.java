/*
 * Drives a Custom Tab sign-in from the main screen. The connect switch starts the launcher, which
 * opens the installed browser's tab. The test then posts the sign-in form as that browser and
 * delivers the redirect to the redirect activity. It resumes the launcher and finally checks that
 * the VPN service starts with the new session's cookie.
 */
package com.pelvaro.citrixvpn.customtabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.CompoundButton;

import com.pelvaro.CitrixVPN.R;

import okhttp3.Response;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** In a Custom Tab of an installed browser that offers them; the browser delivers the app's redirect. */
@RunWith(RobolectricTestRunner.class)
public class CustomTabSignInTest extends WebSignInScreen {
    @Test
    public void signsInThroughACustomTab() throws Exception {
        installCustomTabsBrowser(app);
        ((CompoundButton) main.findViewById(R.id.connectSwitch)).setChecked(true);
        launcher = Robolectric.buildActivity(CustomChromeTabLauncherActivity.class, next(CustomChromeTabLauncherActivity.class)).setup();
        // The launcher goes to the background as the browser's tab opens over it.
        launcher.pause().stop();
        // The tab's intent names the browser's package, not an app class, so no class is checked.
        Intent tab = next(null);
        assertEquals("org.example.browser", tab.getPackage());
        String redirect;
        try (Response page = submit(tab.getDataString(), "secret")) {
            redirect = page.header("Location");
        }
        // The browser opens the app's redirect; Android hands it to the activity whose filter takes it.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)).addCategory(Intent.CATEGORY_BROWSABLE);
        // The redirect must resolve through the manifest's filter to the redirect activity, or the
        // browser could not hand it back.
        assertEquals(AuthV3RedirectActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Robolectric.buildActivity(AuthV3RedirectActivity.class, view).setup();
        launcher.newIntent(next(CustomChromeTabLauncherActivity.class)).restart().resume();
        // Polls until the gateway holds a session; its key is the cookie the VPN service must
        // carry.
        String cookie = await(() -> routes.sessions.isEmpty() ? null : routes.sessions.keySet().iterator().next());
        vpnServiceStartsWith(cookie);
    }
}
