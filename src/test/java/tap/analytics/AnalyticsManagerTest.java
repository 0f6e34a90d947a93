/*
 * Checks that an analytics upload rejected for an expired token is delivered on a later run of the
 * upload job. The test points the manager at a local analytics service, logs events, waits until
 * the send job is scheduled and the event is stored, and then runs the job by hand. Expiring the
 * tokens on the service makes the next run deliver nothing; repeated runs after that must deliver
 * the second event. Both the waits and the job runs go through await, which pumps the main looper
 * between polls.
 */
package tap.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Looper;

import com.pelvaro.cas.services.EventSendJobService;

import datastore.DataStoreProvider;
import keystore.AndroidKeyStoreProvider;
import standin.AnalyticsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsManagerTest {

    /** An upload whose token has expired gets 401; the next run asks for a new token and delivers. */
    @Test
    public void anExpiredTokenIsRenewed() throws Exception {
        AndroidKeyStoreProvider.install();
        AnalyticsService service = new AnalyticsService(60_000);
        Context app = RuntimeEnvironment.getApplication();
        // The service URL is written before initialize, so every upload in this test goes to the
        // local service rather than elsewhere.
        app.getSharedPreferences(AnalyticsManager.PREFS_NAME, 0).edit()
                .putString(AnalyticsManager.KEY_SERVICE_URL, service.serviceUrl()).commit();
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);

        AnalyticsManager.INSTANCE.initialize(app);
        AnalyticsManager.INSTANCE.logEvent("screen_view", Map.of("screen_name", "Connections"));
        // Both conditions are needed: runUploadJob reads the pending job with id 1000002, and
        // running it before the event is stored would send nothing.
        await(() -> scheduler.getPendingJob(1000002) != null && storedEvents(app) == 1);
        runUploadJob(app, scheduler);
        assertEquals(1, service.received().size());

        // From here the service answers uploads with 401, so the run below must leave the received
        // count at one.
        service.expireTokens();
        AnalyticsManager.INSTANCE.logEvent("vpn_config_added", Map.of("managed", "false"));
        await(() -> storedEvents(app) == 1);
        runUploadJob(app, scheduler);
        assertEquals(1, service.received().size());
        // The renewed token is only used on a later run, so the job is run again on each poll
        // until the second event arrives or the polls run out.
        await(() -> {
            runUploadJob(app, scheduler);
            return service.received().size() == 2;
        });
        assertEquals("vpn_config_added", service.received().get(1).get("type").getAsString());
        service.stop();
    }

    /**
     * Starts the pending send job with its own id and extras, leaving the other JobParameters
     * arguments null, and returns once the shadow reports the job finished; it fails with a
     * NullPointerException if no job is pending.
     */
    private static void runUploadJob(Context app, JobScheduler scheduler) {
        JobInfo job = scheduler.getPendingJob(1000002);
        EventSendJobService jobService = Robolectric.buildService(EventSendJobService.class).create().get();
        jobService.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null));
        await(() -> shadowOf(jobService).getIsJobFinished());
    }

    /** The database refuses the main thread, so the count is read on another. */
    private static int storedEvents(Context app) {
        try {
            // The count only covers events stored under tracker id 1.
            return Executors.newSingleThreadExecutor().submit(() ->
                    DataStoreProvider.getInstance(app).getEventDao().queryByTrackerId(1).size()).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Polls up to 500 times, idling the main looper and sleeping 20 ms each round, so about 10 s
     * in all; the final assertTrue re-checks the condition, so a timeout fails the test.
     */
    private static void await(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
