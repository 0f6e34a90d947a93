/*
 * Drives one connect against a gateway whose certificate the app does not trust, in three
 * attempts. The first is stopped by the default block setting, the second is allowed but the user
 * rejects the certificate, and the third is accepted. Before any attempt, the same user signs in
 * from a second client over TLS, so the gateway already holds a session. After the accepted
 * sign-in, the test confirms the transfer prompt and grants VPN consent. It then checks that the
 * started service's cookie maps to the user and that the earlier session no longer maps to anyone.
 */
package com.pelvaro.citrixvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CompoundButton;

import com.pelvaro.CitrixVPN.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * An untrusted gateway (blocked, then rejected, then accepted) and a user who already holds a session
 * elsewhere: the transfer prompt moves the session to this device.
 */
public class ClassicTransferTest extends ConnectSteps {
    /** Signs the user in from another client; answers that client's session cookie. */
    private String sessionElsewhere() throws Exception {
        // An in-memory PKCS12 store holding only the gateway's certificate; load(null, null)
        // creates it empty and must run before any entry is set.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("gateway", gateway.certificate());
        // PKIX trust built from that single-entry store lets the second client's TLS accept the
        // gateway's certificate.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection login = (HttpsURLConnection) new URL(gateway.url() + "/cgi/login").openConnection();
        login.setSSLSocketFactory(tls.getSocketFactory());
        // Redirects are not followed, so the login response itself, with its Set-Cookie headers,
        // is the one read.
        login.setInstanceFollowRedirects(false);
        // setDoOutput turns the request into a POST carrying the form-encoded credentials.
        login.setDoOutput(true);
        login.getOutputStream().write("login=alice&passwd=secret".getBytes());
        // Keeps the first NSC_AAAC cookie and strips its name and attributes, e.g. "NSC_AAAC=abc;
        // path=/" gives "abc"; with no such cookie, get() throws.
        String cookie = login.getHeaderFields().get("Set-Cookie").stream().filter(c -> c.startsWith("NSC_AAAC="))
                .findFirst().get().replaceAll("NSC_AAAC=([^;]*).*", "$1");
        // The setclient call with that cookie must answer 200, which completes the other client's
        // session before the app connects.
        HttpsURLConnection setClient = (HttpsURLConnection) new URL(gateway.url() + "/cgi/setclient?andr").openConnection();
        setClient.setSSLSocketFactory(tls.getSocketFactory());
        setClient.setRequestProperty("Cookie", "NSC_AAAC=" + cookie);
        assertEquals(HttpURLConnection.HTTP_OK, setClient.getResponseCode());
        return cookie;
    }

    @Test
    public void untrustedGatewayThenTransferOfTheSession() throws Exception {
        // The main screen opens with a single user configured on the gateway.
        CompoundButton connect = open("alice:secret");
        try {
            String elsewhere = sessionElsewhere();
            assertEquals("alice", signIn.user(elsewhere));

            // Untrusted servers are blocked (the default): the connect fails without asking.
            connect.setChecked(true);
            // With the default block, only this notice appears and no trust question is asked.
            dialog(R.string.untrustedServerTitle).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            // Allowed, the user is asked; rejecting ends the attempt.
            blockUntrusted(false);
            connect.setChecked(true);
            // Rejecting the certificate leads to the not-reachable message, which must be
            // dismissed before the next attempt.
            dialog(R.string.certNotTrustedDialogTitle).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            dialog(R.string.notReachableMessage).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            // Accepted: the sign-in goes on, and the gateway offers to move the session here.
            connect.setChecked(true);
            dialog(R.string.certNotTrustedDialogTitle).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            signIn("alice", "secret");
            // Confirming the transfer prompt moves the existing session to this device.
            dialog(R.string.transferLogonTitle).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Intent consent = await("the VPN consent", () -> shadowOf(main).getNextStartedActivity());
            shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);
            Intent service = await("the VPN service", () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
            // The COOKIE extra holds "NSC_AAAC=<value>", and the prefix is cut off before the
            // lookup.
            assertEquals("alice", signIn.user(service.getStringExtra("COOKIE").substring("NSC_AAAC=".length())));
            // Null means the transfer invalidated the other client's session.
            assertNull(signIn.user(elsewhere));
        } finally {
            // Closed in finally so the gateway stops even when an assertion fails.
            gateway.close();
        }
    }
}
