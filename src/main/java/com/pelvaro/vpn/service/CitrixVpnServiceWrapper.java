/*
 * Android calls onStartCommand, which either sends the Always-On notice or enters the foreground,
 * sets serviceClass through bindImplementation, builds a delegate with its no-argument constructor
 * and then calls its setVpnService and onStartCommand by name. Every forwarded call goes through
 * invokeReflective, which returns null while serviceClass is unset and rethrows the delegate's own
 * exception after logging it. onStartCommand, onDestroy and onRevoke share the delegate field,
 * which is only set once a start intent takes the start branch.
 */
package com.pelvaro.vpn.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.text.TextUtils;

import broadcast.LocalBroadcaster;

import com.pelvaro.worx.sdk.CtxLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * VPN service entry point that forwards lifecycle calls to the real VPN service implementation
 * through reflection.
 *
 * <p>When started without a VPN address, or when the system redelivers the start intent, it does
 * not start the implementation; it broadcasts a Citrix VPN-owned Always-On start action to the
 * application instead.
 */
public class CitrixVpnServiceWrapper extends VpnService {
    private static final String TAG = "CitrixVpnService";
    /**
     * Shared by all instances and null until bindImplementation runs; while it is null,
     * invokeReflective returns null and the start path reports failure.
     */
    private static Class serviceClass;
    /**
     * A new instance of serviceClass is created on each start intent that takes the start branch,
     * replacing any earlier one.
     */
    private Object delegate;

    public static synchronized void bindImplementation(Context context) {
        serviceClass = CitrixVpnService.class;
    }

    /**
     * getMethod needs the exact parameter types and finds public methods only, so a wrong name or
     * signature throws NoSuchMethodException to the caller.
     */
    private static Object invokeReflective(Object object, String methodName, Class[] paramTypes, Object[] args) throws Exception {
        Class cls = serviceClass;
        if (cls == null) {
            return null;
        }
        try {
            Method method = cls.getMethod(methodName, paramTypes);
            return method.invoke(object, args);
        } catch (InvocationTargetException e) {
            // unwrapInvocationException throws on every path, so this return never actually hands
            // back a value.
            return unwrapInvocationException(e);
        } catch (Exception e2) {
            throw e2;
        }
    }

    /**
     * Prefers getTargetException, then getCause, and rethrows the underlying Exception or Error so
     * callers see the delegate's own failure; the wrapper itself is thrown only when no cause
     * exists.
     */
    private static Object unwrapInvocationException(InvocationTargetException e) throws Exception {
        Throwable cause = e.getTargetException();
        if (cause == null) {
            cause = e.getCause();
        }
        if (cause != null) {
            CtxLog.logException(TAG, "Cause: ", cause);
        }
        if (cause instanceof Exception) {
            throw ((Exception) cause);
        } else if (cause instanceof Error) {
            throw ((Error) cause);
        } else {
            throw e;
        }
    }

    private void startForegroundSystemExempted(int notificationId, Notification notification) {
        // 1024: system-exempted foreground service type
        startForeground(notificationId, notification, 1024);
    }

    private void startForegroundFromIntent(Intent intent) {
        // Uses notification id 201 when the intent has no NotificationId extra.
        int notificationId = intent.getIntExtra("NotificationId", 201);
        // The typed getParcelableExtra overload exists only from API 33, so older releases use the
        // untyped call and a cast.
        Notification notification = Build.VERSION.SDK_INT >= 33 ? intent.getParcelableExtra("NotificationInfo", Notification.class) : (Notification) intent.getParcelableExtra("NotificationInfo");
        if (Build.VERSION.SDK_INT >= 34) {
            startForegroundSystemExempted(notificationId, notification);
        } else if (Build.VERSION.SDK_INT >= 31) {
            // API 31 to 33 pass -1, the Android value that takes the foreground types declared in
            // the manifest.
            startForegroundManifestType(notificationId, notification);
        } else {
            startForeground(notificationId, notification);
        }
    }

    private void startForegroundManifestType(int notificationId, Notification notification) {
        startForeground(notificationId, notification, -1);
    }

    private void notifyAlwaysOnStart() {
        CtxLog.Info(TAG, "System started Always-On VPN. Notifying application");
        // setPackage limits delivery of the broadcast to this application's own package.
        LocalBroadcaster.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.pelvaro.citrixvpn.ALWAYS_ON_VPN_START")
                .setPackage(getPackageName()));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is what a sticky restart delivers; it is refused, and START_NOT_STICKY
        // keeps the system from restarting the service again.
        if (intent == null) {
            CtxLog.Error(TAG, "Null intent received, " +
                    "we do not support it yet, not starting service.");
            stopSelf(startId);
            return Service.START_NOT_STICKY;
        } else if (!(flags != Service.START_FLAG_REDELIVERY &&
                !TextUtils.isEmpty(intent.getStringExtra("ADDRESS")))) {
            // This branch runs for a redelivered intent, even one with an ADDRESS, or for an
            // intent with a null or empty ADDRESS; only the redelivery case also stops the
            // service.
            if (flags == Service.START_FLAG_REDELIVERY) {
                stopSelf(startId);
            }
            notifyAlwaysOnStart();
            return Service.START_NOT_STICKY;
        } else {
            // Entering the foreground first meets Android's foreground-start requirement before
            // any reflective step that can fail.
            startForegroundFromIntent(intent);
            bindImplementation(this);
            try {
                Constructor constructor = serviceClass.getDeclaredConstructor(new Class[0]);
                this.delegate = constructor.newInstance(new Object[0]);
                // setVpnService runs before onStartCommand, so the delegate already holds this
                // VpnService when it starts.
                invokeReflective(this.delegate, "setVpnService", new Class[]{VpnService.class},
                        new Object[]{this});
                Integer startReturn = (Integer) invokeReflective(this.delegate,
                        "onStartCommand", new Class[]{Intent.class, Integer.TYPE, Integer.TYPE},
                        new Object[]{intent, Integer.valueOf(flags), Integer.valueOf(startId)});
                // A null result means serviceClass was unset or the delegate's method returned
                // null.
                if (startReturn == null) {
                    CtxLog.Error(TAG, "Failed to call onStartCommand on real VPN service implementation");
                    startReturn = Service.START_NOT_STICKY;
                }
                return startReturn;
            } catch (Exception e) {
                CtxLog.logException(TAG, "Failed to start real VPN service implementation: ", e);
                stopSelf(startId);
                return Service.START_NOT_STICKY;
            }
        }
    }

    @Override
    public void onDestroy() {
        try {
            // With no delegate created, invoke on a null target throws, and the empty catch
            // ignores that.
            invokeReflective(this.delegate, "onDestroy", new Class[0], new Object[0]);
        } catch (Exception e) {
        } finally {
            // finally removes the foreground notification even when the delegate's onDestroy
            // throws.
            stopForeground(STOP_FOREGROUND_REMOVE);
        }
    }

    @Override
    public void onRevoke() {
        bindImplementation(this);
        if (this.delegate != null) {
            try {
                invokeReflective(this.delegate, "onRevoke", new Class[0], new Object[0]);
            } catch (Exception e) {
            }
        }
        // The superclass handler runs only after the delegate has been told about the revocation.
        super.onRevoke();
    }
}
