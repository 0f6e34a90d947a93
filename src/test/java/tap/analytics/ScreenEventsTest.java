package tap.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.pelvaro.cas.services.EventSendJobService;
import com.pelvaro.citrixvpn.MainActivity;

import keystore.AndroidKeyStoreProvider;
import standin.AnalyticsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

/** The main screen's events reach the analytics service, in the app as it starts (issue 17). */
@RunWith(RobolectricTestRunner.class)
public class ScreenEventsTest {
    static {
        AndroidKeyStoreProvider.install();
    }

    @Test
    public void theMainScreensViewReachesTheService() throws Exception {
        AnalyticsService service = new AnalyticsService(60_000);
        try {
            Application app = RuntimeEnvironment.getApplication();
            // As the start points the app at the service, before the main screen opens.
            app.getSharedPreferences(AnalyticsManager.PREFS_NAME, 0).edit()
                    .putString(AnalyticsManager.KEY_SERVICE_URL, service.serviceUrl()).commit();
            Robolectric.buildActivity(MainActivity.class).setup();
            JobScheduler scheduler = app.getSystemService(JobScheduler.class);
            for (int i = 0; i < 500 && service.received().isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                JobInfo job = scheduler.getPendingJob(1000002);
                if (job != null && i % 25 == 0) {
                    Robolectric.buildService(EventSendJobService.class).create().get().onStartJob(new JobParameters(null, null,
                            job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
                }
                Thread.sleep(20);
            }
            List<JsonObject> received = service.received();
            System.out.println("RECEIVED " + received);
            JsonObject view = received.get(0);
            assertEquals("screen_view", view.get("type").getAsString());
            assertEquals("MainActivity", view.getAsJsonObject("payload").get("screen_class").getAsString());
        } finally {
            service.stop();
        }
    }
}
