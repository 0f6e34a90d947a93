/*
 * Drives a short visit through the real screens and checks the events that reach a local analytics
 * service, in order and with their payloads. The service URL is stored before the main activity is
 * built, the visit adds, edits and re-saves a connection and turns a setting off, and returning to
 * the main screen logs a second screen view. The upload job is then started by hand while the main
 * looper is pumped, until four events have arrived or the polls run out.
 */
package tap.analytics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.pelvaro.CitrixVPN.R;
import com.pelvaro.cas.services.EventSendJobService;
import com.pelvaro.citrixvpn.ConnectionsTest;
import com.pelvaro.citrixvpn.MainActivity;

import keystore.AndroidKeyStoreProvider;
import standin.AnalyticsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.stream.Collectors;

/** The events of a short visit reach the analytics service, in the app as it starts. */
@RunWith(RobolectricTestRunner.class)
public class ScreenEventsTest {
    static {
        // Runs once when the class is loaded, ahead of the test body and of the main activity that
        // the test builds.
        AndroidKeyStoreProvider.install();
    }

    @Test
    public void addEditAndSettingEventsReachTheService() throws Exception {
        AnalyticsService service = new AnalyticsService(60_000);
        try {
            Application app = RuntimeEnvironment.getApplication();
            // As the start points the app at the service, before the main screen opens.
            app.getSharedPreferences(AnalyticsManager.PREFS_NAME, 0).edit()
                    .putString(AnalyticsManager.KEY_SERVICE_URL, service.serviceUrl()).commit();
            // setup() takes the activity through create, start and resume, which logs the first
            // screen_view.
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            Activity main = controller.get();
            // Waits until the main screen has stored its connection count, so the steps below
            // start from a screen that has finished loading.
            ConnectionsTest.until(() -> app.getSharedPreferences("VPN_METADATA", 0).contains("NUM_VPN_CONNECTIONS"));
            // Clears what the start-up launched, so the ConnectionsTest.next calls below find only
            // the screens opened by these steps.
            shadowOf(main).clearNextStartedActivities();

            // Saving the new connection gives vpn_config_added; the edit below, saved with a user
            // name, gives vpn_config_updated.
            ConnectionsTest.add(main, "https://home.example", "Home", R.id.trSave);
            ConnectionsTest.longPressMenu(main, "Home", R.id.tvEditAction);
            Activity edit = ConnectionsTest.next(main);
            ((EditText) edit.findViewById(R.id.etUsername)).setText("bob");
            edit.findViewById(R.id.buttonSave).performClick();
            ConnectionsTest.back(main, edit);
            main.findViewById(R.id.nav_settings).performClick();
            Activity settings = ConnectionsTest.next(main);
            ((CompoundButton) settings.findViewById(R.id.blockUntrustedSwitch)).setChecked(false);
            settings.finish();
            // Pausing and resuming the main screen stands for returning to it and logs the fourth
            // event, a second screen_view.
            controller.pause().resume(); // back on the main screen

            JobScheduler scheduler = app.getSystemService(JobScheduler.class);
            // Up to 500 rounds of 20 ms; the job is started only on every 25th round (i = 0, 25,
            // 50 …), about twice a second, which leaves time for one run to finish before the next
            // starts.
            for (int i = 0; i < 500 && service.received().size() < 4; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                JobInfo job = scheduler.getPendingJob(1000002);
                if (job != null && i % 25 == 0) {
                    Robolectric.buildService(EventSendJobService.class).create().get().onStartJob(new JobParameters(null, null,
                            job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
                }
                Thread.sleep(20);
            }
            List<JsonObject> received = service.received();
            assertEquals(List.of("screen_view", "vpn_config_added", "vpn_config_updated", "screen_view"),
                    received.stream().map(e -> e.get("type").getAsString()).collect(Collectors.toList()));
            assertEquals("MainActivity", received.get(0).getAsJsonObject("payload").get("screen_class").getAsString());
            // Indexes 1 and 2 are the added and updated configuration events; both carry the host
            // of the saved URL.
            for (int i = 1; i < 3; i++) {
                JsonObject config = received.get(i).getAsJsonObject("payload");
                assertEquals("home.example", config.get("customer_domain").getAsString());
                assertEquals("false", config.get("managed").getAsString());
            }
            // Turning the block-untrusted switch off is reported on the last screen view as
            // allow_insecure_conn "true".
            assertEquals("true", received.get(3).getAsJsonObject("payload").getAsJsonObject("user_properties")
                    .get("allow_insecure_conn").getAsString());
        } finally {
            // Stopped even when an assertion fails.
            service.stop();
        }
    }
}
