package citrix.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.cert.PinningTrustManager;
import app.di4.NetworkModule;
import app.logging2.WorxLogAdapter;

import java.net.CookieManager;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.gateway.GatewayServer;
import standin.gateway.SignInRoutes;

/** The classic sign-in through the model and service the app wires, against the stand-in gateway. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ClassicSignInTest {
    private final BlockingQueue<AuthState> states = new LinkedBlockingQueue<>();

    private AuthState next() throws InterruptedException {
        AuthState state = states.poll(20, TimeUnit.SECONDS);
        return state != null ? state : AuthState.InProgress.INSTANCE;
    }

    /** The first state after InProgress. */
    private AuthState outcome() throws InterruptedException {
        AuthState state = next();
        return state instanceof AuthState.InProgress ? next() : state;
    }

    /** A model and service wired as the app's network module wires them, trusting what the user accepts. */
    private static ClassicAuthModel newModel() {
        PinningTrustManager.getInstance().setPinnedHost("127.0.0.1");
        PinningTrustManager.getInstance().setPromptListener((chain, response) -> response.onResponse(true));
        CookieManager cookies = NetworkModule.INSTANCE.provideCookieManager();
        WorxLogAdapter logger = new WorxLogAdapter();
        return new ClassicAuthModel(logger, new ClassicAuthService2(logger, NetworkModule.INSTANCE.provideOkHttpBuilder(
                NetworkModule.INSTANCE.provideCookieJar(cookies), NetworkModule.INSTANCE.provideLoggingInterceptor()), cookies));
    }

    private static GatewayServer newGateway() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("users", "alice:secret");
        return new GatewayServer(settings);
    }

    @Test
    public void wrongPasswordFailsRightOneSignsInAndLogoffEndsTheSession() throws Exception {
        try (GatewayServer server = newGateway()) {
            SignInRoutes gateway = new SignInRoutes(server);
            ClassicAuthModel model = newModel();

            model.connect(server.url(), "127.0.0.1", states::add);
            assertTrue(outcome() instanceof AuthState.UserCredentialsRequired);
            model.setCredentials("alice", "wrong", null);
            AuthState failed = outcome();
            assertTrue(failed.toString(), failed instanceof AuthState.AuthFailed
                    && ((AuthState.AuthFailed) failed).getReason() instanceof AuthError.InvalidCredentials);
            Thread.sleep(500); // the model resets itself just after telling the listener; the user tries again later

            model.connect(server.url(), "127.0.0.1", states::add);
            assertTrue(outcome() instanceof AuthState.UserCredentialsRequired);
            model.setCredentials("alice", "secret", null);
            AuthState signedIn = outcome();
            assertTrue(signedIn.toString(), signedIn instanceof AuthState.Authenticated);
            String cookie = ((AuthState.Authenticated) signedIn).getSessionCookie();
            assertEquals("alice", gateway.user(cookie));

            model.logoff();
            assertTrue(next() instanceof AuthState.LoggedOff);
            assertNull(gateway.user(cookie));
        }
    }

    @Test
    public void aSecondSignInTakesTheSessionOverByTransfer() throws Exception {
        try (GatewayServer server = newGateway()) {
            SignInRoutes gateway = new SignInRoutes(server);
            ClassicAuthModel first = newModel();
            first.connect(server.url(), "127.0.0.1", states::add);
            outcome();
            first.setCredentials("alice", "secret", null);
            String firstCookie = ((AuthState.Authenticated) outcome()).getSessionCookie();

            ClassicAuthModel second = newModel();
            second.connect(server.url(), "127.0.0.1", states::add);
            outcome();
            second.setCredentials("alice", "secret", null);
            assertTrue(outcome() instanceof AuthState.TransferLoginRequired);
            second.transferLogon();
            AuthState moved = outcome();
            assertTrue(moved.toString(), moved instanceof AuthState.Authenticated);
            assertEquals("alice", gateway.user(((AuthState.Authenticated) moved).getSessionCookie()));
            assertNull(gateway.user(firstCookie));
        }
    }
}
