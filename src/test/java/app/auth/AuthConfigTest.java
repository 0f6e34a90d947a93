/*
 * Runs real TLS handshakes against a local server to show which client certificate an AuthConfig
 * offers. The handshake helper reports the subject the server saw, or "none". The test goes
 * through three cases: the user picks an alias, the user cancels, and the alias is named up front.
 * It also checks which alias the config reports afterwards.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.security.KeyChain;

import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.keychain.KeyChainStandIn;

// A server that requires a client certificate; the app's key manager offers the KeyChain entry the user
// picks when the server asks (automatic selection), or the one the connection names.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AuthConfigTest {

    private static String handshake(AuthConfig config) throws Exception {
        HeldCertificate server = new HeldCertificate.Builder().commonName("localhost").addSubjectAlternativeName("localhost").build();
        HandshakeCertificates serverSide = new HandshakeCertificates.Builder().heldCertificate(server)
                .addTrustedCertificate(KeyChainStandIn.CERTIFICATE.certificate()).build();
        // Holds a single result passed from the server thread to the caller.
        BlockingQueue<String> seen = new ArrayBlockingQueue<>(1);
        // Port 0 lets the system choose a free port; the client reads it back with getLocalPort.
        try (SSLServerSocket listener = (SSLServerSocket) serverSide.sslContext().getServerSocketFactory().createServerSocket(0)) {
            // Client authentication is required rather than merely requested, so a client with no
            // certificate is refused instead of let through.
            listener.setNeedClientAuth(true);
            new Thread(() -> {
                try (SSLSocket peer = (SSLSocket) listener.accept()) {
                    peer.startHandshake();
                    // The subject is in RFC 2253 form, for example "CN=vpn-user".
                    seen.add(((X509Certificate) peer.getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName());
                } catch (IOException refused) {
                    seen.add("none");
                }
            }).start();
            SSLContext context = SSLContext.getInstance("TLS");
            // The client trusts just the server's certificate, so the only thing under test is the
            // client-side key manager.
            X509TrustManager trust = new HandshakeCertificates.Builder().addTrustedCertificate(server.certificate()).build().trustManager();
            context.init(new KeyManager[] {config}, new TrustManager[] {trust}, new SecureRandom());
            try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("localhost", listener.getLocalPort())) {
                socket.startHandshake();
                // The read matters because under TLS 1.3 a rejected client certificate may only
                // show up after the client has finished its handshake.
                socket.getInputStream().read();
            } catch (IOException refused) {
                // the server ends the handshake without a certificate
            }
            // Waits up to ten seconds and gives null if the server thread never reports.
            return seen.poll(10, TimeUnit.SECONDS);
        }
    }

    // The chooser asks the KeyChain picker, as the connect screen does, and waits for the answer.
    private static AuthConfig pickedByUser() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        AuthConfig config = AuthConfigFactory.create(RuntimeEnvironment.getApplication(), (keyTypes, issuers, host, port, preferName) -> {
            BlockingQueue<String> answer = new ArrayBlockingQueue<>(1);
            // The empty string stands in for a cancel because ArrayBlockingQueue refuses null
            // elements.
            KeyChain.choosePrivateKeyAlias(activity, alias -> answer.add(alias == null ? "" : alias), keyTypes, issuers, host, port, preferName);
            try {
                String alias = answer.poll(10, TimeUnit.SECONDS);
                // A timeout, which gives null, and a cancel, which gives the empty string, both
                // mean no alias.
                return alias == null || alias.isEmpty() ? null : alias;
            } catch (InterruptedException e) {
                return null;
            }
        });
        config.selectAliasAutomatically(null);
        return config;
    }

    @Test
    public void clientCertificateFromKeyChain() throws Exception {
        AuthConfig picked = pickedByUser();
        assertEquals("CN=vpn-user", handshake(picked));
        // The config keeps the alias the chooser returned and reports it after the handshake.
        assertEquals(KeyChainStandIn.ALIAS, picked.getAuthName());

        // The user cancels the picker: no certificate, the server refuses.
        KeyChainStandIn.picked = null;
        AuthConfig cancelled = pickedByUser();
        assertEquals("none", handshake(cancelled));
        assertNull(cancelled.getAuthName());
        KeyChainStandIn.picked = KeyChainStandIn.ALIAS;

        // A null chooser works here because the alias is set directly and the picker is never
        // needed.
        AuthConfig named = AuthConfigFactory.create(RuntimeEnvironment.getApplication(), null);
        named.selectAlias(KeyChainStandIn.ALIAS);
        assertEquals("CN=vpn-user", handshake(named));
    }
}
