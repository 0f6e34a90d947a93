package com.pelvaro.citrixvpn.customtabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.CompoundButton;

import com.pelvaro.CitrixVPN.R;
import com.pelvaro.vpn.service.CitrixVpnServiceWrapper;

import okhttp3.Request;
import okhttp3.Response;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** In the web view, forced though a browser offers Custom Tabs: a wrong password, back, a transfer, the tunnel, then the switch off logs off. */
@RunWith(RobolectricTestRunner.class)
public class WebSignInTest extends WebSignInScreen {
    @Test
    public void wrongPasswordBackTransferAndDisconnect() throws Exception {
        installCustomTabsBrowser(app);
        System.setProperty("features.webview", "true");
        // A wrong password stays on the page; back leaves it, and the launcher cancels the attempt.
        WebView webView = connect();
        try (Response page = submit(shadowOf(webView).getLastLoadedUrl(), "wrong")) {
            assertEquals(200, page.code());
            assertTrue(page.body().string().contains("Incorrect user name or password"));
        }
        launcher.restart().resume();
        await(() -> routes.cancels == 1 && app.getString(R.string.user_auth_required).contentEquals(answered) ? true : null);

        // The user holds a session elsewhere: the app asks, the user transfers it here.
        routes.sessions.put("elsewhere", "alice");
        gateway.settings.setProperty("session.elsewhere", "alice");
        signIn(connect());
        String cookie = await(() -> routes.sessions.containsKey("elsewhere") ? null : routes.sessions.keySet().iterator().next());
        assertEquals("alice", routes.sessions.get(cookie));
        // The older session is ended at the tunnel side too.
        try (Response config = browser.newCall(new Request.Builder().url(gateway.url() + "/cfg")
                .header("Cookie", "NSC_AAAC=elsewhere").build()).execute()) {
            assertEquals(401, config.code());
        }
        // Android starts the service; once the tunnel is up the user turns the connection off: the app logs off.
        Robolectric.buildService(CitrixVpnServiceWrapper.class, vpnServiceStartsWith(cookie)).create().startCommand(0, 1);
        CompoundButton connection = main.findViewById(R.id.connectSwitch);
        await(() -> connection.isChecked() ? true : null);
        connection.performClick();
        await(() -> routes.logoffs == 1 ? true : null);
        assertTrue(routes.sessions.isEmpty());
    }
}
