/*
 * Starts the app the way Android does under Robolectric and reports what it shows. run first
 * installs the key store provider. It then builds a gateway with sign-in and tunnel routes and an
 * analytics service, and runs OnDevice through JUnitCore. System properties are shared by the
 * whole JVM and carry values between the two: ANALYTICS brings the analytics URL in, and SHOWN
 * carries the collected lines out. The result lists the gateway URL, then the shown lines, then
 * one "stopped" line per failure.
 */
package com.pelvaro.citrixvpn;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import keystore.AndroidKeyStoreProvider;
import standin.AnalyticsService;
import standin.gateway.GatewayServer;
import standin.gateway.SignInRoutes;
import standin.gateway.TunnelRoutes;
import standin.gateway.WebSignInRoutes;
import tap.analytics.AnalyticsManager;

/**
 * The app's start, as Android runs it: the manifest's Application, then the launcher activity.
 * The README's start command runs it; it prints how far the start gets and the texts the screen shows.
 */
public class Start {
    /**
     * Callers compare this with the "application:" line.
     */
    static final String APPLICATION = "com.pelvaro.citrixvpn.VpnApplication";
    static final String SHOWN = "start.shown";
    static final String ANALYTICS = "start.analytics";

    @Test
    public void start() {
        for (String line : run()) {
            System.out.println(line);
        }
    }

    /** Starts the app; returns what it shows, or where the start stops and why. */
    public static List<String> run() {
        // Cleared so that lines left by an earlier run are not reported if OnDevice never writes
        // SHOWN.
        System.clearProperty(SHOWN);
        // The platform's key store (VpnUtils.init needs it), the gateway the user types as a server, the analytics service.
        AndroidKeyStoreProvider.install();
        AnalyticsService analytics = null;
        // try-with-resources closes the gateway after OnDevice has finished and the list is built.
        try (GatewayServer gateway = new GatewayServer(new Properties())) {
            new SignInRoutes(gateway);
            WebSignInRoutes.register(TunnelRoutes.register(gateway));
            analytics = new AnalyticsService(60 * 60_000);
            System.setProperty(ANALYTICS, analytics.serviceUrl());
            Result result = JUnitCore.runClasses(OnDevice.class);
            List<String> shown = new ArrayList<>(List.of("gateway: " + gateway.url()));
            // An unset SHOWN defaults to "", whose split gives one empty string, so one blank line
            // is added.
            shown.addAll(Arrays.asList(System.getProperty(SHOWN, "").split("\n")));
            result.getFailures().forEach(f -> shown.add("stopped: " + f.getTrace()));
            return shown;
        } catch (Exception e) {
            // Setup errors come back as a single line instead of being thrown; failures inside
            // OnDevice arrive through Result instead.
            return List.of("stopped before the Application: " + e);
        } finally {
            // Stopped only when it was created, so a failure before that skips it.
            if (analytics != null) analytics.stop();
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class OnDevice {
        @Test
        public void launch() throws ReflectiveOperationException {
            List<String> out = new ArrayList<>();
            try {
                Application app = RuntimeEnvironment.getApplication();
                out.add("application: " + app.getClass().getName());
                // Read when the analytics tracker first asks for its authorization.
                app.getSharedPreferences(AnalyticsManager.PREFS_NAME, 0).edit()
                        .putString(AnalyticsManager.KEY_SERVICE_URL, System.getProperty(ANALYTICS)).commit();
                // The launcher intent comes from the package manager; if it were null, the next
                // step would throw and become a "stopped" line.
                Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
                Activity activity = Robolectric.buildActivity(
                        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                        .setup().get();
                out.add("activity: " + activity.getClass().getName());
                collectTexts(activity.getWindow().getDecorView(), out);
            } finally {
                System.setProperty(SHOWN, String.join("\n", out));
            }
        }
    }

    /**
     * Depth-first, parent before children. A view that is not VISIBLE is skipped with its whole
     * subtree, so children of a hidden group never appear. Empty texts are left out.
     */
    static void collectTexts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }
}
