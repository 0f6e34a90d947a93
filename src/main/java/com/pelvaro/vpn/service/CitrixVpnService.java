/*
 * Runs the worker behind an Android VpnService. startVpn parses an intent Bundle into
 * SessionParams and copies it into fields, then submits this object to a single-thread executor.
 * Its run() loads the client certificate and trust settings, fetches the gateway configuration,
 * builds the tun interface with routes, DNS, per-app rules and proxy, and then wires and starts
 * the packet-handling chain. Results go to a receiver Messenger as integer codes plus the shared
 * statusBundle. ServiceHandler, on the main looper, takes commands to change allowed apps, renew
 * the cookie, reconnect the mux or tunnel, or stop. closeTunnel and shutdownService take the chain
 * down in a fixed order.
 */
package com.pelvaro.vpn.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.ProxyInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.security.KeyChain;
import android.security.KeyChainException;
import android.system.OsConstants;
import android.text.TextUtils;
import android.util.Pair;

import com.pelvaro.vpn.config.JsonVpnConfiguration;
import com.pelvaro.vpn.config.VpnConfigBase;
import com.pelvaro.worx.sdk.CtxLog;

import app.detect.AppUidFilter;
import app.detect.TrafficDetector;
import app.mux.DnsMuxHandler;
import app.mux.MuxHeaderChannel;
import net.io.PacketWriter;
import app.pipeline.ForwardingHandler;
import vpn.session.DnsServerList;
import vpn.session.HttpEndpoint;
import vpn.session.TunPacketSource;
import vpn.session.TunnelFilterSet;
import vpn.config.VpnSettings;
import app.tcpproxy.TcpHandler;
import app.tcpproxy.TcpListener;
import tls.CertPinTrustManager;
import tls.ClientCertificate;
import tls.DelegatingTrustManager;
import tls.TlsContextConfigurer;
import net.calnelin.ConnectionStack;
import net.zentanor.ConfigFileStore;
import net.zentanor.NetworkMonitor;
import net.zentanor.RouteHelper;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Not an Android Service itself: the owning VpnService must be passed in through setVpnService
 * before any start call, and it forwards onStartCommand, onDestroy and onRevoke here.
 */
public class CitrixVpnService implements Runnable {

    private static final String TAG = "CitrixVpnService";

    /**
     * Holds System.nanoTime() of the last successful establish, starting at construction. Only
     * updateLastSuccessfulConnectTime changes it, and finishRun calls that on status 5001.
     * onGwConnectivityLostMessage drops reports older than this value.
     */
    private final AtomicLong connectTime = new AtomicLong(System.nanoTime());
    /**
     * Marks the start of the current streak of failed mux reconnects. MuxReconnectTask moves it
     * forward only when connectTime is later, so repeated failures keep the streak's first
     * timestamp.
     */
    private final AtomicLong lastMuxActivity = new AtomicLong(connectTime.get());
    /**
     * Held for the whole body of run() and released in its finally block, after the result has
     * been reported.
     */
    private final ReentrantLock runLock = new ReentrantLock();
    /**
     * Set when run() begins and cleared by shutdownService, so getInstance returns null before the
     * first run and after a shutdown; closeTunnel leaves it in place.
     */
    private static CitrixVpnService instance = null;
    /**
     * Volatile because isStopped is read from the executor thread and the main looper. closeTunnel
     * and shutdownService set it, and only startConnection clears it.
     */
    private volatile boolean stopping = false;
    /**
     * Set only by stopSelfService and never cleared within this class, so after stopSelf isStopped
     * stays true for this object.
     */
    private boolean stopped = false;
    private int profileId;
    private int startId;
    private String gatewayAddress;
    private String gatewayIp;
    private String gatewayPort;
    private String scheme;
    private String perAppVpnType;
    private String perAppVpnAppNames;
    private String cookie;
    private String userAgent;
    private String configFile;
    private byte[] certKeyStoreBytes;
    private char[] certKeyStorePassword;
    private PendingIntent configureIntent;
    /**
     * One thread runs both run() and the mux reconnect attempts, so these never overlap. After
     * onDestroy calls shutdownNow, submit throws RejectedExecutionException, which startWorker and
     * MuxReconnectTask both handle.
     */
    protected ExecutorService executor = Executors.newFixedThreadPool(1);
    /**
     * Created in run(); supplies the real DNS servers and is registered as a NetworkMonitor
     * observer, so getNewDnsServer and getRealDnsServer depend on run() having begun.
     */
    private DnsServerList connectionState = null;
    /**
     * Maps each excluded host name to its list of resolved IPv4 addresses. Built by
     * addExcludedHosts and shared with TunnelFilterSet and DnsMuxHandler.
     */
    private HashMap excludedHostIps;

    /**
     * The pipeline components below are created together in startTunnelStack and set back to null
     * by tearDownConnections; a null muxChannel is how the reconnect code detects that there is no
     * live tunnel.
     */
    private TunPacketSource tunnelManager = null;
    private TrafficDetector trafficDetector = null;
    private DnsMuxHandler muxChannelHandler = null;
    private MuxHeaderChannel muxChannel = null;
    private TcpHandler tunnelHandler = null;
    private TunWriter packetHandler = null;
    private TcpListener networkRunnable = null;

    /**
     * Address allocated for the tun interface's DNS server. Once it is set, every receiver message
     * carries it as an int in arg1.
     */
    private InetAddress dnsIp;
    /**
     * Address assigned to the tun interface. It is either the client IP from the gateway
     * configuration or a freshly allocated free address; getIip returns it.
     */
    private InetAddress tunnelIp = null;
    /**
     * Only meaningful below API 29; from 29 on, computeAlwaysOnFlag asks the VpnService directly.
     */
    private boolean alwaysOnFlag = false;
    private ParcelFileDescriptor tunInterface = null;
    /**
     * Cursor for allocateTunnelIp. setDefaultDnsAddress resets it on every startConnection, so
     * allocation starts again from the same base address on each (re)connect.
     */
    private InetAddress localDnsIp = null;

    private VpnService vpnService;
    private Messenger receiverMessenger;

    /**
     * Bound to the main looper; messenger wraps it and goes to the receiver as replyTo on the 5001
     * message, which opens the command channel served by ServiceHandler.
     */
    private final ServiceHandler handler = new ServiceHandler(this);
    private final Messenger messenger = new Messenger(handler);
    /**
     * Raw string list from "ALLOWED_APP_LIST". It must be non-empty to start (hasAllowedApps) and
     * seeds the AppUidFilter.
     */
    private ArrayList allowedApps = null;
    /**
     * Raw string list from "EXCLUDE_LIST"; each entry is a URL or a bare host name that
     * addExcludedHosts resolves.
     */
    private ArrayList excludedApps = null;
    /**
     * AppUidFilter built in startTunnelStack; ServiceHandler messages 6002 and 6003 add or remove
     * packages in it while the tunnel runs.
     */
    private AppUidFilter routingTable = null;

    private boolean muxReceiveTimeoutDisabled = false;
    /**
     * Accumulates key/value status entries through putStatus and is attached to every outgoing
     * message. Only onStartCommand clears it, so entries persist across reconnects.
     */
    private final Bundle statusBundle = new Bundle();
    private CertificateSettings certConfig = null;
    private List certPins = null;
    private boolean enforceSolleNo = false;
    private SessionParams sessionParams;
    private VpnSettings splitTunnelConfig = null;
    private boolean fqdnSplitTunnel = true;
    private boolean gwConnectivityLostEnabled = true;

    private ConnectivityManager connectivityManager = null;

    static {
        // Load private JNI methods
        try {
            // A missing native library is only logged, so the class still loads and the failure
            // would surface later, when a native method is called.
            System.loadLibrary("jniinterface");
        } catch (UnsatisfiedLinkError e) {
            CtxLog.Error(TAG, e.toString());
        }
    }

    public static CitrixVpnService getInstance() {
        return instance;
    }

    /*
     * Handles the messages coming from the receiver to the VPN service
     */
    private static class ServiceHandler extends Handler {
        private final CitrixVpnService service;

        private ServiceHandler(CitrixVpnService service) {
            // Using the main looper means every command message and the delayed MuxReconnectTask
            // run on the main thread.
            super(Looper.getMainLooper());
            this.service = service;
        }

        @Override
        public void handleMessage(Message msg) {
            CtxLog.g(TAG, "received message from CR: " + msg.what);
            // Code 1 registers the sender's replyTo as the receiver and code 2 drops it. 6001
            // shuts down with status 5002 and posts stopSelf, 6002 and 6003 add or remove allowed
            // packages, 6004 reconnects with a renewed cookie, 6006 schedules a mux reconnect,
            // 6007 echoes the code back, 6008 rebuilds the tunnel and 6009 closes it. Any other
            // code goes to Handler's default handling.
            switch (msg.what) {
                case 1:
                    service.receiverMessenger = msg.replyTo;
                    break;
                case 2:
                    service.receiverMessenger = null;
                    break;
                // Shutdown comes first so the tunnel is torn down and 5002 is reported before
                // stopSelf runs on a later pass of the main looper.
                case 6001:
                    service.shutdownService(5002);
                    service.postStopTask();
                    break;

                case 6002:
                    Bundle bundle = msg.getData();
                    ArrayList<String> appPackages = bundle.getStringArrayList("ALLOWED_APP_LIST");
                    if (appPackages != null) {
                        // The new package names go into the live AppUidFilter; the detector is
                        // then reset, if one exists, so it picks up the changed app set.
                        service.routingTable.addPackages(appPackages);
                    }
                    if (service.trafficDetector != null) {
                        service.trafficDetector.reset();
                    }
                    break;

                case 6003: {
                    bundle = msg.getData();
                    appPackages = bundle.getStringArrayList("ALLOWED_APP_LIST");
                    if (null != appPackages) {
                        service.routingTable.removePackages(appPackages);
                    }
                    if (service.trafficDetector != null) {
                        service.trafficDetector.reset();
                    }
                    break;
                }
                case 6004: { // Session cookie has been renewed
                    Bundle data = msg.getData();
                    // Runs closeTunnel and startConnection on the main thread; the heavy setup
                    // then happens on the executor through run().
                    service.reconnectService(data);
                    break;
                }
                case 6006:
                    service.reconnectMuxChannel();
                    break;
                case 6007:
                    service.sendMessageToReceiver(6007);
                    break;
                case 6008:
                    service.reconnectTunnel();
                    break;
                case 6009:
                    service.stopTunnel();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /*
     * Convenience method to add the list of disallowed apps to the vpn builder
     */
    private void addDisallowedApps(VpnService.Builder builder , List appNames) {

        // Each name is trimmed before use, so "a.b, c.d" works. An unknown package is logged and
        // skipped, so one missing app does not stop the rest of the list from being excluded.
        CtxLog.g(TAG, "Adding disallowed apps for per-app VPN ");
        for(Object appName:appNames)
        {
            try {
                CtxLog.g(TAG, MessageFormat.format("Adding {0}", appName));
                builder.addDisallowedApplication(((String)appName).trim());
            } catch (PackageManager.NameNotFoundException e) {
                CtxLog.r(TAG, "App [%1$s] not found", appName);
            }
        }
    }

    /**
     * stopSelf(startId) stops the service only if startId is still the most recent start request,
     * so a newer onStartCommand keeps the service alive.
     */
    private void stopSelfService() {
        CtxLog.g(TAG, "stopSelf called for service");
        vpnService.stopSelf(startId);
        stopped = true;
    }

    private static void clearInstance() {
        instance = null;
    }

    /**
     * sendMessage is false only when the gateway rejected the session cookie; then nothing is
     * reported. Status 5001 records the connect time, marks "result" as Success and sends 5001.
     * Any other status marks Failure, removes the foreground notification and calls disconnectVPN,
     * which reports the status and shuts down.
     */
    private void finishRun(boolean sendMessage, int status) {
        if (!sendMessage) {
            CtxLog.b(TAG, "exiting run without sending a message");
            return;
        }

        // Example: run() reaching its end sets status 5001 and takes this branch; an early return
        // after a cookie check leaves 7007 and takes the failure branch.
        if (5001 == status) {
            CtxLog.b(TAG, "exiting run and vpn established");
            updateLastSuccessfulConnectTime();
            putStatus("result", "Success");
            sendMessageToReceiver(5001);
        } else {
            putStatus("result", "Failure");
            CtxLog.b(TAG, "exiting run and sending a disconnect message");
            vpnService.stopForeground(VpnService.STOP_FOREGROUND_REMOVE);
            disconnectVPN(status);
        }
    }

    private Context getAppContext() {
        return vpnService.getApplicationContext();
    }
    private VpnService.Builder newVpnBuilder() {
        return vpnService.new Builder();
    }

    /**
     * Returns null when no PKCS12 KeyStore provider is registered; loadCertFromFile then produces
     * an empty ClientCertificate instead of throwing.
     */
    private static Provider getKeyStoreProvider() {
        Provider keyStoreProviders[] = Security.getProviders("KeyStore.PKCS12");
        // Prefer the second PKCS12 provider when more than one is available.
        if (keyStoreProviders.length >= 2)
            return keyStoreProviders[1];
        else if (keyStoreProviders.length == 1)
            return keyStoreProviders[0];
        else
            return null;
    }

    /**
     * Ip allocator : picks the next address that is not bound to any network interface
     *
     * @return The local IP address to use.
     */
    private InetAddress allocateTunnelIp() {
        // Fetch the next IP in sequence.
        localDnsIp = RouteHelper.longToAddress(RouteHelper.ipv4ToLong(localDnsIp.getHostAddress()) + 1);

        while (true) {
            try {
                // If the IP we are looking at is currently bound to an interface,
                // move on to the next one.
                while (NetworkInterface.getByInetAddress(localDnsIp) != null) {
                    localDnsIp = RouteHelper.longToAddress(RouteHelper
                            .ipv4ToLong(localDnsIp.getHostAddress()) + 1);
                }
                break;
            } catch (SocketException e) {
                CtxLog.Info(TAG, "Could not find free IP, retrying: " + e.getMessage());
            }
        }

        return localDnsIp;
    }

    /**
     * Builds the platform's default trust manager, used when pinning is requested but the
     * user-accepted store is empty.
     */
    private X509TrustManager getDefaultTrustManager() {
        X509TrustManager trustManager = null;
        TrustManagerFactory trustManagerFactory = null;

        try {
            trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Should never happen");
        }

        try {
            // Initialising with a null KeyStore makes the factory use the system's default CA
            // certificates.
            trustManagerFactory.init((KeyStore) null);
        } catch (KeyStoreException e) {
            throw new IllegalStateException("Should never happen");
        }

        // If the factory returns more than one X509TrustManager, the last one in the array is
        // kept.
        for (TrustManager tm : trustManagerFactory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                trustManager = (X509TrustManager) tm;
            }
        }
        if(trustManager == null) {
            throw new IllegalStateException("Should never happen");
        }
        return trustManager;
    }

    /**
     * Loads the PKCS12 bytes of user-accepted certificates with the given password and builds a
     * default-algorithm factory over that store, wrapped in a DelegatingTrustManager. When
     * certificate pins are supplied, a CertPinTrustManager for the host replaces it. Any exception
     * is logged, and whatever trust manager had been built by then is returned, which is null if
     * the failure came early.
     */
    private X509TrustManager createTrustManager(final String hostname, final byte[] keyStoreBytes,
                                                final char[] keyStorePassword, final List certPins,
                                                final boolean enforceSolleNo) {
        X509TrustManager trustManager = null;
        try {
            final InputStream emptyTrustStoreStream = new ByteArrayInputStream(keyStoreBytes);
            final KeyStore.PasswordProtection passwordProtection = new KeyStore.PasswordProtection(keyStorePassword);
            final KeyStore.Builder builder = KeyStore.Builder.newInstance("PKCS12", null, passwordProtection);
            final KeyStore keyStore = builder.getKeyStore();
            keyStore.load(emptyTrustStoreStream, keyStorePassword);

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            trustManager = new DelegatingTrustManager(trustManagerFactory.getTrustManagers());

            // With pins present, the base trust comes from the system CAs when the store holds no
            // entries, and from the store's own managers otherwise; enforceSolleNo is passed
            // through unchanged.
            if (!certPins.isEmpty()) {
                if (keyStore.size() == 0) {
                    /*If no user accepted certificates, use the default system trust manager */
                    X509TrustManager sysTrustManager = getDefaultTrustManager();
                    trustManager = new CertPinTrustManager(hostname, new TrustManager[]{sysTrustManager},
                            enforceSolleNo, certPins);
                }
                else {
                    trustManager = new CertPinTrustManager(hostname, trustManagerFactory.getTrustManagers(),
                            enforceSolleNo, certPins);
                }
            }
        } catch (final Exception e) {
            // loadCertificates passes the result on as it is, so a null here reaches
            // TlsContextConfigurer.configure.
            CtxLog.q(TAG, "Failed to create proper trust manager", e);
        }

        return trustManager;
    }

    /**
     * Process-wide flag, shared by every instance, that guards the one-time FIPS setup.
     */
    private static boolean sslSdkLoaded = false;

    /**
     * Does something only when fipsMode is true and no earlier call has set the flag. The provider
     * class named in the string is created by reflection and inserted at position 1, the highest
     * priority, so later JSSE lookups prefer it. Static setup methods are then invoked
     * reflectively. Every failure is only logged, so the connection continues with the providers
     * that are already registered.
     */
    private static void setupSslSdk(boolean fipsMode) {


        if (!sslSdkLoaded && fipsMode) {
            CtxLog.Info(TAG, "Setting up SSL SDK");
            // The flag is set before the attempt, so setup is tried at most once per process even
            // when it fails.
            sslSdkLoaded = true;

            Provider citrixProvider = null;

            try {
                citrixProvider = (Provider) Class.forName("com.pelvaro.sdk.ssl.androidnative.CitrixJSSEProvider").getDeclaredConstructor().newInstance();

                Class.forName("com.pelvaro.work.vpnutils.SSLSDKLoader").newInstance();
            } catch (Exception e) {
                CtxLog.g(TAG, "Failed to setup Citrix SSLSDK: " + e.getMessage());
            }

            if (citrixProvider != null) {
                try {
                    // Inserting at position 1 moves any existing providers down one place in the
                    // preference order.
                    Security.insertProviderAt(citrixProvider, 1);

                    Class c = Class.forName("com.pelvaro.sdk.ssl.androidnative.CitrixSSLSocketFactory");

                    c.getMethod("setupSSLSDKwithCAs", int.class, Object[].class).invoke(null, 0, null);

                    c.getMethod("setFIPSMode", int.class).invoke(null, 1);
                } catch (Exception e) {
                    CtxLog.k(TAG, "Setting up FIPS failed", e);
                }
            }
        }
    }

    /**
     * Opens the PKCS12 file at certPath and uses the same password for the store and for the entry
     * under alias. The result holds the private key, the X.509 chain and the alias.
     */
    private ClientCertificate loadCertFromFile(final String alias, final char[] certPassword, final String certPath) {
        final char[] password = certPassword;
        ClientCertificate clientCertificate;

        try (FileInputStream in = new FileInputStream(certPath);) {
            final KeyStore.PasswordProtection passwordProtection = new KeyStore.PasswordProtection(password);
            final Provider keyStoreProvider = getKeyStoreProvider();
            if (keyStoreProvider != null) {
                final KeyStore.Builder builder = KeyStore.Builder.newInstance("PKCS12", keyStoreProvider, passwordProtection);
                final KeyStore keyStore = builder.getKeyStore();
                keyStore.load(in, password);
                // An entry that is not a private-key entry makes the cast below throw; that lands
                // in the catch and yields the empty certificate.
                final KeyStore.Entry entry = keyStore.getEntry(alias, passwordProtection);
                final PrivateKey privateKey = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
                final X509Certificate[] certificateChain = (X509Certificate[]) ((KeyStore.PrivateKeyEntry) entry).getCertificateChain();
                clientCertificate = new ClientCertificate(privateKey, certificateChain, alias);
            } else {
                clientCertificate = new ClientCertificate(null, null, null);
            }
        } catch (Exception e) {
            // A missing file, wrong password or bad alias is turned into a ClientCertificate with
            // all fields null rather than a null reference.
            CtxLog.g(TAG, "Exception while init from file: " + e.getMessage());
            clientCertificate = new ClientCertificate(null, null, null);
        }
        return clientCertificate;
    }

    /**
     * KeyChain lookups block and must not run on the main thread; this is reached only from run()
     * on the executor thread.
     */
    private ClientCertificate loadCertFromKeyChain(final String alias){
        ClientCertificate clientCertificate = null;
        try {
            final PrivateKey privateKey = KeyChain.getPrivateKey(getAppContext(), alias);
            if (privateKey != null) {
                final X509Certificate certChain[] = KeyChain.getCertificateChain(getAppContext(), alias);
                clientCertificate = new ClientCertificate(privateKey, certChain, alias);
            } else {
                // A missing key is raised as KeyChainException so it takes the same
                // empty-certificate path as a KeyChain failure.
                throw new KeyChainException("Private key is not available for alias: " + alias);
            }
        } catch (KeyChainException e) {
            CtxLog.g(TAG, "Exception while init from KeyChain: " + e.getMessage());
            clientCertificate = new ClientCertificate(null, null, null);
        } catch (InterruptedException e) {
            // After an interrupt the flag is restored and null is returned, unlike the empty
            // certificate returned on other failures.
            Thread.currentThread().interrupt();
        }
        return clientCertificate;
    }

    /**
     * Holds client-certificate details from the start bundle; loadCertificates compares type
     * case-insensitively against "CERT_TYPE_ON_FILE_SYSTEM" and "CERT_TYPE_KEY_CHAIN".
     */
    private static class CertificateSettings {
        String type;
        String alias;
        char[] password;
        String path;

        public CertificateSettings(String type, String alias, char[] password, String path) {
            this.type = type;
            this.alias = alias;
            this.path = path;
            this.password = password;
        }
    }

    /*
     * Convenience method to add all routes belonging to the tunnel to the vpn builder
     */
    private void addRoutes(VpnService.Builder builder, List routes) {
        for (String route : (List<String>)routes) {
            String split[] = route.split("/");

            try {
                builder.addRoute(split[0], split.length < 2 ? 32 : Integer.parseInt(split[1]));
                CtxLog.Info(TAG, "VPN-Route: " + route);
            } catch (IllegalArgumentException e) {
                CtxLog.Info(TAG, "Illegal route: " + route);
            }
        }
    }

    /**
     * The result goes into arg2 of every receiver message as 1 or 0.
     */
    private int computeAlwaysOnFlag() {
        if (Build.VERSION.SDK_INT < 29) {
            return alwaysOnFlag ? 1 : 0;
        }
        return vpnService.isAlwaysOn() ? 1 : 0;
    }

    /**
     * Runs on its own thread. The latch is counted down in finally, so the 5-second wait in
     * tearDownConnections ends even if shutdown throws.
     */
    private static void shutdownConnectionStack(CountDownLatch latch) {
        try {
            ConnectionStack.shutdown();
        } catch (IllegalStateException e) {
            CtxLog.b(TAG, "ConnectionStack shutdown error " + e.getMessage());
        } finally {
            // Without this release the waiting thread would sit for the full timeout on every
            // failed shutdown.
            latch.countDown();
        }
    }

    /**
     * Only hosts that resolve are stored, keyed by the name that was looked up; a lookup failure
     * leaves that host out of the exclusion map.
     */
    private void resolveExcludedHost(String host) {
        List ipList = null;
        try {
            ipList = RouteHelper.resolveIpv4Addresses(host);
            CtxLog.g(TAG, "Excluding " + host + " , resolved to list of IPs = " + ipList + " from tunnel");
        } catch (UnknownHostException e) {
            CtxLog.Warning(TAG, host + " not added to exclusion list " + e.getMessage());
        }
        // An entry is added only when the lookup returned a list.
        if (null != ipList) {
            excludedHostIps.put(host, ipList);
        }
    }

    /**
     * Replaces the map with a fresh one sized to the list. Empty entries are logged and skipped.
     */
    private void addExcludedHosts() {
        if (excludedApps == null) {
            return;
        }

        excludedHostIps = new HashMap(excludedApps.size());
        for (String excludedHost : (ArrayList<String>)excludedApps) {
            if (TextUtils.isEmpty(excludedHost)) {
                CtxLog.Warning(TAG, excludedHost + " not added to exclusion list, got null uri for it");
                continue;
            }

            String host = Uri.parse(excludedHost).getHost();
            if (!TextUtils.isEmpty(host)) {
                resolveExcludedHost(host);
                continue;
            }

            // Reached only when the entry has no URI host part, so the whole string is looked up.
            resolveExcludedHost(excludedHost);
        }
    }

    /**
     * Stores the always-on flag on API levels below 29, where the service cannot query it itself
     */
    private void setAlwaysOnFlag(boolean flag) {
        if (Build.VERSION.SDK_INT < 29) {
            alwaysOnFlag = flag;
        }
    }

    /**
     * gatewayAddress is copied as the raw address here, and parseGatewayAddress later replaces it
     * with the host part alone.
     */
    private void applySessionParams(SessionParams params) {
        gatewayAddress = params.address;
        gatewayIp = params.gatewayIp;
        gatewayPort = params.port;
        cookie = params.cookie;
        userAgent = params.userAgent;
        receiverMessenger = params.messenger;
        configFile = params.configFileLocation;
        profileId = params.profileId;
        allowedApps = params.allowedApps;
        excludedApps = params.excludedList;
        perAppVpnAppNames = params.appNames;
        perAppVpnType = params.perAppVpnType;
        fqdnSplitTunnel = params.fqdnSplitTunnel;
        gwConnectivityLostEnabled = params.reconnectOnVipChange;
        muxReceiveTimeoutDisabled = params.muxReceiveTimeoutDisabled;
    }

    private void applyCertPinParams(SessionParams params) {
        certPins = params.certPins;
        enforceSolleNo = params.enforceSolleNo;
    }

    private void applyIntentParams(SessionParams params) {
        configureIntent = params.configureIntent;
    }

    /**
     * A missing or empty list is reported as 7007 with "Invalid parameters" through disconnectVPN,
     * which sends that code and shuts down before any worker is submitted.
     */
    private boolean hasAllowedApps(SessionParams params) {
        ArrayList allowedApps = params.allowedApps;

        if (allowedApps != null && !allowedApps.isEmpty()) {
            return true;
        } else {
            CtxLog.Error(TAG, "Allowed app list is empty can't start VPN.");
            putStatus("failure_reason", "Invalid parameters");
            disconnectVPN(7007);
            return false;
        }
    }

    /**
     * Parsing an IP literal involves no DNS lookup, so the catch is not expected to run. The
     * assignment resets the allocation cursor for this start.
     */
    private void setDefaultDnsAddress() {
        try {
            this.localDnsIp = InetAddress.getByName("169.254.1.0");
        } catch (UnknownHostException e) {
            CtxLog.g(TAG, "Should not happen, " + e.getMessage());
        }
    }

    private boolean parseGatewayAddress(SessionParams params) {
        // Get the scheme and the host from the gateway address.
        if (!TextUtils.isEmpty(params.address)) {
            Uri uri = Uri.parse(params.address);
            if (uri == null) {
                CtxLog.Error(TAG, "AG address " + params.address
                        + " is malformed, failed to start VPN.");
                putStatus("failure_reason", "Invalid parameters");
                disconnectVPN(7007);
                return false;
            }
            scheme = uri.getScheme();
            gatewayAddress = uri.getHost();
        }
        return true;
    }

    private void applyCertParams(SessionParams params) {
        certConfig = params.certConfig;
        certKeyStoreBytes = params.acceptedCertsStore;
        certKeyStorePassword = params.acceptedCertsPassword;
    }

    /**
     * A client certificate is loaded only for the two known type strings, otherwise it stays null.
     * A trust manager is built only when both the accepted-store bytes and its password are
     * present. gatewayAddress, already reduced to a host by parseGatewayAddress, is used for pin
     * checks.
     */
    private void loadCertificates() {
        ClientCertificate clientCert = null;
        if (certConfig != null) {
            if ("CERT_TYPE_ON_FILE_SYSTEM".equalsIgnoreCase(certConfig.type)) {
                clientCert = loadCertFromFile(certConfig.alias, certConfig.password, certConfig.path);
            } else if ("CERT_TYPE_KEY_CHAIN".equalsIgnoreCase(certConfig.type)) {
                clientCert = loadCertFromKeyChain(certConfig.alias);
            }
        }

        X509TrustManager trustManager = null;
        // When either value is missing, configure receives a null trust manager.
        if (certKeyStoreBytes != null && certKeyStorePassword != null) {
            trustManager = createTrustManager(gatewayAddress, certKeyStoreBytes, certKeyStorePassword,
                    certPins, enforceSolleNo);
       }
        // This runs before the configuration fetch in run(), so the request to the gateway uses
        // these TLS settings.
        TlsContextConfigurer.configure(clientCert, trustManager);
    }

    /**
     * Builds one HttpEndpoint shared by all gateway-facing parts and creates the pipeline. The tun
     * reader feeds TrafficDetector first and TcpHandler second. The detector feeds DnsMuxHandler,
     * or TcpHandler through a ForwardingHandler. The mux path leads to MuxHeaderChannel and then
     * TunWriter, and TcpHandler also writes to TunWriter, with a forwarder back into the detector.
     * Every link is set before any component starts.
     */
    private void startTunnelStack(VpnConfigBase config, InetAddress tunnelEndPoint) {
        String localIp = tunnelEndPoint.getHostAddress();
        int localIpAddr = (int) RouteHelper.ipv4ToLong(localIp);
        HttpEndpoint endpoint = new HttpEndpoint(gatewayIp, gatewayAddress, gatewayPort, scheme,
                cookie, userAgent, splitTunnelConfig);
        TunnelFilterSet filterSet = new TunnelFilterSet(endpoint, config.isTruncateFix(),
                config.getDnsSuffixList(), config.getSplitDnsMode(), excludedHostIps);

        tunnelManager = new TunPacketSource(tunInterface, splitTunnelConfig);
        routingTable = new AppUidFilter(allowedApps, getAppContext());
        trafficDetector = new TrafficDetector(filterSet, routingTable);
        packetHandler = new TunWriter(tunInterface, splitTunnelConfig);
        ForwardingHandler proxy2tunnel = new ForwardingHandler(trafficDetector);

        // Dns truncate flag
        if (config.isTruncateFix()) {
            putStatus("dns_truncate_flag", "DNS truncate flag");
        }

        muxChannelHandler = new DnsMuxHandler(endpoint, config.isTruncateFix(), excludedHostIps);
        tunnelHandler = new TcpHandler(endpoint);
        ForwardingHandler localProxy2tunnel = new ForwardingHandler(tunnelHandler);
        muxChannel = new MuxHeaderChannel(localIpAddr, endpoint);
        networkRunnable = new TcpListener(localIp);
        // Initialize ConnectionStack before starting TCPListener.
        try {
            ConnectionStack.init();
        } catch (IllegalStateException e) {
            CtxLog.k(TAG, "ConnectionStack Initialize error " + e.getMessage(), e);
        }
        // The listener gets its own thread because the single executor thread is still busy
        // running run().
        new Thread(networkRunnable).start();

        // All links are set before any start() call, so no component starts with a missing
        // downstream handler.
        tunnelManager.setHandler(trafficDetector);
        tunnelManager.setSecondary(tunnelHandler);
        trafficDetector.setHandler(muxChannelHandler);
        trafficDetector.setSecondary(localProxy2tunnel);
        muxChannelHandler.setHandler(muxChannel);
        muxChannel.setHandler(packetHandler);
        tunnelHandler.setHandler(packetHandler);
        tunnelHandler.setSecondary(proxy2tunnel);

        // Components start in this order once the whole graph is linked.
        tunnelManager.start();
        trafficDetector.start();
        muxChannelHandler.start();
        packetHandler.start();
        muxChannel.start();
        tunnelHandler.start();
    }

    // Adds the tunnel DNS server, its route and the DNS search domains
    private void addDnsConfig(VpnConfigBase config, VpnService.Builder builder) {

        // The allocated address becomes the tunnel's DNS server and gets its own /32 route, so
        // queries to it enter the tun even when split tunnelling leaves other traffic outside.
        dnsIp = null;

        putStatus("split_dns", config.getSplitDns().toString());

        dnsIp = allocateTunnelIp();
        builder.addDnsServer(dnsIp);
        builder.addRoute(dnsIp, 32);

        // Allow IPv6 only if there is no local DNS server available and split tunnel is on
        if (null == getRealDnsServer()) {
            // The builder blocks an address family for which no address or route was added, so
            // IPv6 is let through only when there is no real DNS server and split tunnel is on.
            CtxLog.Warning(TAG, "No local DNS server available.");
            if (config.isSplitTunnelOn()) {
                CtxLog.Info(TAG, "Allowing AF_INET6 family when split tunnel is ON");
                builder.allowFamily(OsConstants.AF_INET6);
            }
        }

        // Every configured suffix becomes a search domain; a non-empty list is also flagged in the
        // status bundle.
        for (String suffix : (List<String>) config.getDnsSuffixList()) {
            CtxLog.g(TAG, "Adding DNS search domain: " + suffix);
            builder.addSearchDomain(suffix);
        }
        if (!config.getDnsSuffixList().isEmpty()) {
            putStatus("dns_suffixes", "DNS suffixes");
        }
    }

    /**
     * Submitting only queues run(); the real outcome is reported later by finishRun. Rejection
     * happens once onDestroy has shut the executor down, and is reported as 7008.
     */
    private boolean startWorker() {
        try {
            CtxLog.Info(TAG, "Attempting to start CitrixVpnService");
            executor.submit(this);
            return true;
        } catch (RejectedExecutionException e) {
            CtxLog.k(TAG, "ExecutorService rejected VPN execution. Disconnecting from VPN.", e);
            putStatus("failure_reason", "Service thread start failed");
            disconnectVPN(7008);
            return false;
        }
    }

    /**
     * Adds a flag entry to the status bundle whenever routes come from an explicit range list.
     */
    private void recordIpRoutes() {
        putStatus("ip_routes", "IP routes");
    }

    /**
     * The intranet routes are handed to splitTunnelConfig first. If split tunnelling is off or
     * there are no intranet routes, it computes a full-tunnel route set; "on" yields the included
     * routes and "reverse" the excluded ones. In every case excludeIp, the gateway address, is
     * passed so it can be left out. Any other mode returns the routes list unchanged.
     */
    private List computeSplitRoutes(VpnConfigBase config, List routes, List includeRm, long excludeIp) {

        // This is set before any compute call below, which may read it.
        splitTunnelConfig.setExcludedRanges(includeRm);

        // An empty intranet list falls back to full tunnel even when split tunnelling is on.
        if (config.isSplitTunnelOff() || includeRm.isEmpty()) {
            // Full tunnel
            routes = splitTunnelConfig.computeDefaultRoutes(excludeIp);
        } else {
            // Split tunnel enabled, compute routes for included/excluded list
            if (config.isSplitTunnelOn()) {
                recordIpRoutes();
                routes = splitTunnelConfig.computeIncludedRoutes(excludeIp);
            } else if (config.isSplitTunnelReverse()){
                recordIpRoutes();
                routes = splitTunnelConfig.computeExcludedRoutes(excludeIp);
            }
        }

        return routes;
    }

    /*
     * Adds the routes that should go through the vpn to the builder
     */
    private void applySplitTunnel(VpnConfigBase config, VpnService.Builder builder) {

        // splitTunnelConfig is rebuilt on every run from the current configuration, so settings
        // from an earlier connection do not carry over.
        List routes = new ArrayList();
        List includedRm = config.getIntranetRoutes();

        createSplitConfig(config);

        // Convert the gateway IP in long form
        long excludeIp = RouteHelper.ipv4ToLong(gatewayIp);

            // With split tunnelling enabled, the settings object computes the routes. Otherwise
            // the intranet ranges, as pairs of numbers, are summarised into routes that leave the
            // gateway out.
            if (splitTunnelConfig.isSplitTunnelEnabled()) {
                routes = computeSplitRoutes(config, routes, includedRm, excludeIp);
            } else {
                computeIncludedRanges(routes, includedRm, excludeIp);
            }

        addRoutes(builder, routes);
        putStatus("split_tunnel", config.getSplitTunnel().toString());
    }

    /**
     * Built from the fqdnSplitTunnel session flag and the configuration's host lists, split mode
     * and intranet routes.
     */
    private void createSplitConfig(VpnConfigBase config) {
        splitTunnelConfig = new VpnSettings(fqdnSplitTunnel, config.getIntranetHostNames(), config.getExcludedHostNames(), config.getSplitTunnel(), config.getIntranetRoutes());
    }

    /**
     * A loopback or wildcard client IP from the gateway means no address was assigned, so a free
     * link-local one is allocated instead. The "iip" status entry appears only when the gateway
     * supplied a usable address.
     */
    private void addTunnelAddress(VpnConfigBase config, VpnService.Builder builder) {
        tunnelIp = config.getClientIp();
        if (tunnelIp.isLoopbackAddress() || tunnelIp.isAnyLocalAddress()) {
            tunnelIp = allocateTunnelIp();
        } else {
            putStatus("iip", "IIP");
        }
        builder.addAddress(tunnelIp, 32);
    }

    /**
     * The builder's setHttpProxy exists only from API 29; on older devices the configured proxy is
     * logged and ignored.
     */
    private void applyProxy(VpnService.Builder builder, VpnConfigBase config) {
        ProxyInfo proxyInfoFromConfig = config.getProxyInfo();
        if (proxyInfoFromConfig != null) {
            if (Build.VERSION.SDK_INT >= 29) {
                // Set the proxy on VPN interface if configuration from gateway indicates using a proxy
                builder.setHttpProxy(proxyInfoFromConfig);
                CtxLog.g(TAG, "Set proxy on VPN interface: " + proxyInfoFromConfig);
            } else {
                CtxLog.Warning(TAG, "Client configuration specifies setting proxy " +
                        "which is unsupported on Android 9 and lower");
            }
        }
    }

    /*
     * Adds the routes for the included ranges, leaving out the gateway address
     */
    private void computeIncludedRanges(List includedRanges, List excludedRanges, long excludedRoute) {

        if (excludedRanges.isEmpty()) {
            // Full tunnel
            long broadcastRoute = RouteHelper.ipv4ToLong("255.255.255.255");
            // Subtracting and adding one keeps the gateway's own address out of the routes, so
            // traffic to the gateway does not loop back into the tunnel.
            includedRanges.addAll(RouteHelper.summarizeRange(0L, excludedRoute - 1));
            includedRanges.addAll(RouteHelper.summarizeRange(excludedRoute + 1, broadcastRoute));
        } else {
            recordIpRoutes();
            Pair<Long, Long> pair;
            for (Object excludedR : excludedRanges) {
                pair = (Pair<Long, Long>) excludedR;
                // If the gateway address is non zero and falls in the range then
                // further break it so we can exclude it from the vpn.
                if (excludedRoute != 0 && pair.first <= excludedRoute && excludedRoute <= pair.second) {
                    includedRanges.addAll(RouteHelper.summarizeRange(pair.first, excludedRoute - 1));
                    includedRanges.addAll(RouteHelper.summarizeRange(excludedRoute + 1, pair.second));
                } else {
                    includedRanges.addAll(RouteHelper.summarizeRange(pair.first, pair.second));
                }
            }
        }
    }

    private void putStatus(String key, String value) {
        statusBundle.putString(key, value);
    }

    /*
     * Sets up the VPN interface and the tunnel stack, then reports the result to the receiver.
     */
    @Override
    public void run() {
        // Steps run in a fixed order: TLS material, session checks, configuration fetch, host
        // exclusions, builder setup, establish, then the pipeline. Every exit, whether a normal
        // return, an early return or an exception, passes through finally, which reports the
        // result and releases the lock.
        runLock.lock();

        //Assume failure and then eventually change it if needed.
        boolean isVpnMessage = true;
        // Starts as failure code 7008, so an unexpected exception is reported with it; each early
        // return sets its own code first.
        int vpnMessageType = 7008;

        try {
            // Set up the client certificate and the trust manager
            loadCertificates();
            // instance is published before the checks below, so it is already set if they fail;
            // the shutdown from finishRun then clears it.
            instance = this;
            connectionState = new DnsServerList(getAppContext());
            // A missing cookie or port is reported as 7007 with a reason entry, before any network
            // activity.
            if (TextUtils.isEmpty(cookie)) {
                CtxLog.Error(TAG, "mCookie is null is empty, was not initialized properly when starting the VPN.");
                putStatus("failure_reason", "Session cookie empty");
                vpnMessageType = 7007;
                return;
            }

            if (TextUtils.isEmpty(gatewayPort)) {
                CtxLog.Error(TAG, "mServerPort is empty, was not initialized properly when starting the VPN.");
                putStatus("failure_reason", "Gateway port not set");
                vpnMessageType = 7007;
                return;
            }

            ConfigFetcher configFetcher = new ConfigFetcher();

            // The fetcher fills in configFile and reports a code when it fails.
            boolean config_loaded = configFetcher.loadConfigWithFallback();

            if (!config_loaded) {
                // When the gateway rejected the cookie, isSessionValid is false, which stops
                // finishRun from sending anything.
                isVpnMessage = configFetcher.isSessionValid();
                vpnMessageType = configFetcher.getErrorCode();
                return;
            }

            VpnConfigBase config = configFetcher.getGatewayConfig();
            CtxLog.f(TAG, "Got gateway config: %s", config.toString());

            // Resolve the hosts excluded from the tunnel
            addExcludedHosts();

            // Build -- Setup the VPN Interface
            VpnService.Builder builder = newVpnBuilder();
            // Routes are added before the tun address, so addTunnelAddress can still allocate an
            // address that is not yet bound.
            applySplitTunnel(config, builder);
            // MTU is fixed at 1500 whatever the underlying network reports.
            builder.setMtu(1500);
            if (Build.VERSION.SDK_INT >= 29) {
                // Marks the VPN as unmetered; the setter exists only from API 29.
                builder.setMetered(false);
            }
            addTunnelAddress(config, builder);
            addDnsConfig(config, builder);
            // A false result is only logged: the tunnel is still built, with just this app
            // allowed.
            boolean appsReachable = applyPerAppVpn(builder);
            if (!appsReachable) {
                CtxLog.Warning(TAG, "None of the per-app VPN allowed/disallowed apps are installed");
            }
            applyProxy(builder, config);

            try {
                // The session name shown by the system is the gateway host, and the notification's
                // intent opens when the user taps the VPN entry.
                tunInterface = builder.setSession(gatewayAddress)
                        .setConfigureIntent(configureIntent) // Intent from the VPN notification
                        .establish();
                // establish returns null when the app is not prepared as a VPN, so null is turned
                // into an IOException and reported with code 7006.
                if(null == tunInterface) {
                    throw new IOException("VPN interface can't be created");
                }
            } catch (IllegalArgumentException | IllegalStateException | SecurityException | IOException e) {
                CtxLog.Error(TAG, "Could not create interface " + e.getMessage());
                putStatus("failure_reason", "Tunnel interface creation failed");
                vpnMessageType = 7006;
                return;
            }

            // The pipeline starts only after the tun descriptor exists, since both the reader and
            // the writer use it.
            startTunnelStack(config, tunnelIp);

            // connectionState starts following network changes only after the tunnel is up.
            NetworkMonitor.getDefault().addObserver(connectionState);
            NetworkMonitor.getDefault().listen(getAppContext());
            // The cached manager lets getPackageNameForConnection look up connection owners; until
            // this point that method returns an empty string.
            if (null == connectivityManager) {
                // we need this to introspect protected sockets
                connectivityManager = (ConnectivityManager) getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
             }
            // 5001 is set only after every step above has succeeded, which is what makes finishRun
            // report success.
            vpnMessageType = 5001;

        } catch (Exception e) {
            CtxLog.k(TAG, "Exception while setting up VPN tunnel", e);
        } finally {
            // finishRun runs before the lock is released, so a failure's shutdown is complete
            // before another run() can take the lock.
            finishRun(isVpnMessage, vpnMessageType);
            runLock.unlock();
        }
    }

    /**
     * Sets the applications routing table.
     *
     * @param builder  VPN builder
     * @return false, if none of the allowed apps other than this one is installed
     */
    private boolean applyPerAppVpn(VpnService.Builder builder) {

        // With no names, no per-app rule is added and the whole device is routed.
        if (TextUtils.isEmpty(perAppVpnAppNames)) {
            return true ;
        }
        // Package names may be separated by "," or ";".
        String appNames[] = perAppVpnAppNames.split("[,;]");
        // Names may be split by commas or semicolons, so "a.b, c.d;e.f" gives three entries with
        // leading spaces kept until trimmed later. The copy into an ArrayList is needed because
        // the fixed-size list from Arrays.asList would reject the add in addAllowedApps.
        ArrayList appNamesAL = new ArrayList<String>(Arrays.asList(appNames));

        // Only the exact string "Allow" selects allow mode; any other value builds a disallow
        // list.
        if (perAppVpnType.equals("Allow")) {
            return addAllowedApps(builder, appNamesAL);
        } else {
            addDisallowedApps(builder, appNamesAL);
            return true;
         }
    }

    /**
     * Convenience method to add the list of allowed apps to the vpn builder
     */
    private boolean addAllowedApps(VpnService.Builder builder, List appNames) {

        // Each name is trimmed and checked with PackageManager before addAllowedApplication, using
        // the flag-object overload from API 33. Missing packages are logged and skipped.
        CtxLog.g(TAG, "Adding allowed apps for per-app VPN");
        // Always allow this app itself
        String packageName = getPackageName();
        // This app's own package is always added to the allowed list, so its traffic keeps using
        // the tunnel.
        appNames.add(packageName);
        PackageManager pm = getAppContext().getPackageManager();
        boolean appsReachable = false;
        for(Object appName:appNames)
        {
            try {
                CtxLog.g(TAG, MessageFormat.format("Adding {0}", appName));
                appName = ((String) appName).trim();
                // getPackageInfo only confirms that the package is installed; its result is
                // discarded.
                if (Build.VERSION.SDK_INT < 33) {
                    pm.getPackageInfo((String) appName, 0);
                } else {
                    pm.getPackageInfo((String) appName, PackageManager.PackageInfoFlags.of(0));
                }
                builder.addAllowedApplication((String) appName);
                // Example: "com.a,com.missing" adds com.a and this app, giving true; only missing
                // names leave just this app and give false.
                if (!appName.equals(packageName)) {
                    // An app other than this one is installed
                    appsReachable = true;
                }
            }
            catch (PackageManager.NameNotFoundException e){
                CtxLog.r(TAG, "App [%1$s] not found", appName);
            }
        }
        // True only when at least one installed package other than this app was added.
        return appsReachable;
    }

    /**
     * Sends a status back to the receiver indicating the state of the VPN
     */
    public synchronized void sendMessageToReceiver(int msgValue) {
        // Synchronized so messages from different threads do not interleave with changes to
        // receiverMessenger. The message carries the shared statusBundle, arg1 with the DNS
        // address as an int when one is set, and arg2 with the always-on flag. Only the 5001
        // message adds replyTo so the receiver can send commands back.
        CtxLog.Info(TAG, "sending msg to CR : " + msgValue);
        if (null != receiverMessenger) {
            try {
                Message msg = Message.obtain(null, msgValue);
                msg.setData(statusBundle);
                if (5001 == msgValue) {
                    msg.replyTo = messenger; // sets up messenger for two-way communication
                }
                if(null != dnsIp){
                    // The address is packed into 32 bits so it fits the int field of the message.
                    msg.arg1 = RouteHelper.ipv4ToInt(dnsIp.getHostAddress());
                }
                msg.arg2 = computeAlwaysOnFlag();
                receiverMessenger.send(msg);
            } catch (RemoteException e) {
                CtxLog.Error(TAG, "Receiver (" + receiverMessenger + ") not available. " + e.getMessage());
                // The receiver is dropped before disconnecting. The 6001 path calls
                // shutdownService(5002), whose own send then finds no receiver and only logs, so
                // this cannot recurse.
                receiverMessenger = null;
                disconnectVPN(6001);
            }
        } else {
            CtxLog.Error(TAG, "receiverMessenger is null " + msgValue);
        }
    }

    /**
     * Method to call when one wants to disconnect the vpn
     */
    public void disconnectVPN(int msg) {
        // 6001 shuts down with status 5002. 6005 shuts down without stopping the service or
        // sending any message. Every other code is sent to the receiver first and then used for
        // the shutdown.
        CtxLog.Info(TAG, "Disconnecting VPN with msg: " + msg);

        // These two shut down without sending the message to the receiver first.
        if (msg == 6001) {
            // 6001 comes from the receiver-lost path, so it shuts down without another send
            // attempt.
            shutdownService(5002);
        } else if (msg == 6005) {
            shutdownService(msg);
        } else {
            sendMessageToReceiver(msg);
            shutdownService(msg);
        }
    }

    public String getPackageName() {
        return vpnService.getPackageName();
    }

    public InetAddress getDnsIp() {
        return dnsIp;
    }

    /**
     * Helper function to get the package name that created a connection
     *
     * @return The package name that created this connection
     */
    public String getPackageNameForConnection(int protocol, int localPort, int remoteIp, int remotePort) {
        // getConnectionOwnerUid exists only from API 29, so older devices always get an empty
        // string. The lookup uses this tunnel's address with localPort as the source and the given
        // remote address and port as the destination. An unknown connection, a uid with no
        // packages, or an exception all give "". When several packages share a uid, the first one
        // is returned.
        if (Build.VERSION.SDK_INT < 29) {
            return "";
        }
        String packageName = "";

        Context context = getAppContext();
        if (connectivityManager == null) {
            return packageName;
        }
        try {
            InetAddress remoteInetAddress = RouteHelper.longToAddress(remoteIp);

            InetSocketAddress destinationSocket =
                    new InetSocketAddress(remoteInetAddress, remotePort);
            InetSocketAddress sourceSocket =
                    new InetSocketAddress(getIip(), localPort);

            // Returns -1 when no matching connection is found.
            int uid = connectivityManager.getConnectionOwnerUid(protocol, sourceSocket, destinationSocket);

            if (uid == -1) {
                CtxLog.Warning(TAG, "Connection not found for protocol: " + protocol + ", src: " + sourceSocket + ", dest: " + destinationSocket );
            } else {
                String[] packagesForUid = context.getPackageManager().getPackagesForUid(uid);
                if (packagesForUid == null || packagesForUid.length == 0) {
                    CtxLog.Warning(TAG, "No package found for uid: " + uid );
                } else {
                    // For a shared uid the first listed package stands for the connection.
                    packageName = packagesForUid[0];
                }
            }

        } catch (IllegalArgumentException | SecurityException e) {
            CtxLog.Warning(TAG, "Failed to get app package information for the connection. Error: " + e.getMessage());
        }

        return packageName;
    }

    /*
     * Method to get a new DNS server address from the DNS server pool.
     */
    public InetAddress getNewDnsServer() {
        // Each call goes to connectionState, which exists only after run() has started.
        return connectionState.nextDnsServer();
    }

    public InetAddress getRealDnsServer() {
        return connectionState.getDnsServer();
    }

    /*
     * Tries up to three times to open a TCP connection to the gateway.
     */
    public boolean hasTcpConnectivityToGateway() {
        // At most three connect attempts of 1000 ms each, so an unreachable gateway returns false
        // after about three seconds. Each socket is closed by try-with-resources.
        InetSocketAddress gatewaySocket = new InetSocketAddress(gatewayIp, Integer.parseInt(gatewayPort));
        int attempt = 0;
        while (attempt < 3) {
            try (Socket socket = new Socket()) {
                // The timeout bounds each attempt, so a silent gateway cannot hang the caller.
                socket.connect(gatewaySocket, 1000);
                CtxLog.g(TAG, gatewaySocket + " is reachable");
                return true;
            } catch (IOException e) {
                CtxLog.q(TAG, gatewaySocket + " is not reachable", e);
                attempt++;
            }
        }
        return false;
    }

    /**
     * A protected socket bypasses the VPN, so traffic to the gateway does not loop back through
     * the tun.
     */
    public boolean protect(DatagramSocket socket) {
        return vpnService.protect(socket);
    }

    public boolean protect(Socket socket) {
        return vpnService.protect(socket);
    }

    /**
     * True while a teardown is in progress or after stopSelf; startConnection clears stopping
     * again on reconnect.
     */
    public boolean isStopped() {
        return stopping || stopped;
    }

    /*
     * Shutdown the tunnel while keeping the service running.
     */
    private void closeTunnel() {
        // Unlike shutdownService, this keeps instance, sends no message and does not stop the
        // service. It only leaves stopping set, so callers must call startConnection afterwards to
        // clear it.
        CtxLog.g(TAG, "Shutting down vpn tunnel");
        stopping = true;

        if (tunInterface == null) {
            CtxLog.d(TAG, "VPN interface already cleared");
            return;
        }

        tearDownConnections();

        try {
            tunInterface.close();
        } catch (IOException e) {
            CtxLog.Error(TAG, "Unable to close VPN interface while tearing down tunnel.");
        } finally {
            tunInterface = null;
        }

        // Delete connection state observer.
        NetworkMonitor.getDefault().deleteObservers();

        // Clearing the flag lets a later reconnectMuxChannel schedule a task instead of reporting
        // one as already in progress.
        muxReconnecting = false;

        CtxLog.g(TAG, "Tunnel shutdown completed");
    }

    /*
     * Shutdown the service and close the tun device.
     */
    protected void shutdownService(int msg) {
        // stopping and the instance reset happen before anything else, so other threads see the
        // shutdown at once. With no tun interface the method returns at that point, without
        // posting stopSelf or sending anything.
        CtxLog.g(TAG, "Shutting down vpn service");

        stopping = true;
        // reset instance
        clearInstance();

        // Makes repeated shutdowns cheap: onDestroy after an earlier disconnect ends here.
        if (tunInterface == null) {
            CtxLog.d(TAG, "VPN interface already cleared");
            return;
        }

        tearDownConnections();

        try {
            tunInterface.close();
        } catch (IOException e) {
            CtxLog.Error(TAG, "Unable to close VPN interface while shutting down.");
        } finally {
            tunInterface = null;
        }

        // Delete connection state observer.
        NetworkMonitor.getDefault().deleteObservers();

        // sends message to CR regarding connection status
        if (6005 != msg) {
            // stopSelf is posted before the message goes out. Code 6005 skips both, which leaves
            // the service running.
            postStopTask();
            sendMessageToReceiver(msg);
        }

        muxReconnecting = false;
    }

    /**
     * Stops the mux handler, mux channel, listener, tun reader and writer first. ConnectionStack
     * is then shut down on a separate thread with a 5-second limit, after which the detector and
     * TCP handler stop. Finally every reference is set to null, which is what the reconnect code
     * uses as its no-tunnel signal.
     */
    private void tearDownConnections() {
        if (muxChannelHandler != null) {
            muxChannelHandler.stop();
        }

        if (muxChannel != null) {
            muxChannel.stop();
        }

        if (networkRunnable != null) {
            networkRunnable.stop();
        }

        if (tunnelManager != null) {
            tunnelManager.stop();
        }

        if (packetHandler != null) {
            packetHandler.stop();
        }


        // Avoid blocking indefinitely by using a timeout
        final CountDownLatch connectionStackShutdownDone = new CountDownLatch(1);
        // If the limit passes, teardown goes on while the helper thread keeps waiting on
        // ConnectionStack.
        new Thread(() -> CitrixVpnService.shutdownConnectionStack(connectionStackShutdownDone)).start();
        try {
            if (!connectionStackShutdownDone.await(5, TimeUnit.SECONDS)) {
                CtxLog.Warning(TAG, "ConnectionStack did not shutdown before timeout");
            }
        } catch (InterruptedException e) {
            // Restore the interrupted status just in case
            Thread.currentThread().interrupt();
        }

        // The detector and TCP handler are stopped after ConnectionStack, which is the last step
        // that can wait.
        if (trafficDetector != null) {
            trafficDetector.stop();
        }

        if (tunnelHandler != null) {
            tunnelHandler.stop();
        }

        // Null out object references, we're done with them
        muxChannelHandler = null;
        // With muxChannel null, reconnectMuxChannel and checkMuxAndReconnect both return early.
        muxChannel = null;
        networkRunnable = null;
        tunnelManager = null;
        packetHandler = null;
        trafficDetector = null;
        tunnelHandler = null;
    }

    /*
     * Fetches the VPN configuration from the gateway, falling back to a previously saved copy.
     */
    private class ConfigFetcher {
        /**
         * Inner class that reads and writes the outer fields; in particular the fetch leaves the
         * chosen path in configFile. errorCode is meaningful only after a false return, and
         * sessionValid turns false only for a 401 or 302 response.
         */
        private VpnConfigBase gatewayConfig;
        private int errorCode;
        private boolean sessionValid = true;

        /**
         * UnknownHostException and SSLException are subclasses of IOException, so they are caught
         * first and mapped to 7004 and 7005. Other IOExceptions depend on their message: null
         * gives 7002, and "401" or "302" mark the session invalid. For "403" the config path saved
         * under "host_port" and the profile id is used. Remaining messages fall through and keep
         * the configFile location passed in the start bundle.
         */
        private boolean fetchConfigFromNetwork() {
            try {
                final HttpEndpoint endpoint = new HttpEndpoint(gatewayIp, gatewayAddress,
                        gatewayPort, scheme,
                        cookie, userAgent, splitTunnelConfig);

                // On success configFile points at the freshly stored file that
                // loadConfigWithFallback reads next.
                configFile = com.pelvaro.vpn.config.ConfigFetcher.fetchConfig(vpnService, endpoint, Integer.toString(profileId));

            } catch (UnknownHostException uhe) {
                CtxLog.k("VpnConfigProcessor", "DNS error when looking up VPN config file", uhe);
                putStatus("failure_reason", "Failed resolve gateway name");
                errorCode = 7004;
                return false;
            } catch (SSLException se) {
                CtxLog.k("VpnConfigProcessor", "SSL exception when fetching VPN config file", se);
                putStatus("failure_reason", "SSL exception in config fetch");
                errorCode = 7005;
                return false;
            } catch (IOException ioe) {
                CtxLog.Error("VpnConfigProcessor", "IO exception when fetching VPN config file from network: " + ioe.getMessage());
                final String errorMessage = ioe.getMessage();
                // Status codes are found by searching the exception text, so a message like "HTTP
                // 401" is enough to count as invalid cookies.
                if (errorMessage == null) {
                    putStatus("failure_reason", "Tunnel config fetch failed");
                    errorCode = 7002;
                    return false;
                } else if (errorMessage.contains("401") || errorMessage.contains("302")) {
                    // 401: Unauthorized
                    // 302: Found, redirect, treated as invalid cookies
                    sessionValid = false;
                    CtxLog.Error("VpnConfigProcessor", "Cookies are invalid. Message already sent so not sending again");
                    return false;
                } else if (errorMessage.contains("403")) {
                    CtxLog.Warning("VpnConfigProcessor", "Got access denied while fetching config, trying to use "
                            + "previously saved config if any");
                    // Example: gateway "gw.example.com" on port "443" looks up the key
                    // "gw.example.com_443" together with profileId.
                    configFile = ConfigFileStore.getConfigFilePath(vpnService, gatewayAddress
                                                + "_" + gatewayPort, profileId);
                }
                // After a 403 or another IOException with a message, a non-empty configFile counts
                // as a success and the stored file is loaded.
                if (TextUtils.isEmpty(configFile)) {
                    CtxLog.Error("VpnConfigProcessor", "VPN config doesn't exist. Exiting VPN");
                    putStatus("failure_reason", "Tunnel config fetch failed");
                    errorCode = 7002;
                    return false;
                } else {
                    CtxLog.b("VpnConfigProcessor", "Loading the saved config from local file");
                }
            } catch (Exception e) {
                CtxLog.h("VpnConfigProcessor", "Exception while fetching config", e);
                putStatus("failure_reason", "Tunnel config fetch failed");
                errorCode = 7002;
                return false;
            }
            return true;
        }

        /*
         * Fetches the configuration and parses it from the config file.
         */
        boolean loadConfigWithFallback() {
            // Reads the file named by configFile and parses it as JSON together with the gateway
            // IP. A result that parses but is not valid deletes the file and gives 7003. An
            // exception while parsing gives 7003 but keeps the file. An unreadable file gives
            // 7002.
            CtxLog.Info("VpnConfigProcessor", "Going in backward compatibility mode");
            if (!fetchConfigFromNetwork()) {
                return false;
            }

            byte[] configbuf = null;
            gatewayConfig = null;

            try {
                configbuf = ConfigFileStore.readConfigFile(configFile);
            } catch (Exception e) {
                CtxLog.k("VpnConfigProcessor", "Exception while reading config from file", e);
            }

            if (null != configbuf) {
                try {
                    // The bytes are decoded as US-ASCII before JSON parsing.
                    gatewayConfig = new JsonVpnConfiguration(new String(configbuf, StandardCharsets.US_ASCII), gatewayIp);
                    if (gatewayConfig.isValid()) {
                        return true;
                    } else {
                        CtxLog.Error("VpnConfigProcessor", "Failed to parse config");
                        putStatus("failure_reason", "Invalid tunnel config");
                        // The invalid file is removed, so later runs do not reuse it as a
                        // fallback.
                        ConfigFileStore.deleteConfigFile(configFile);
                        errorCode = 7003;
                        return false;
                    }
                } catch (Exception e) {
                    CtxLog.g("VpnConfigProcessor", "VpnConfig initialization failed");
                    errorCode = 7003;
                    return false;
                }
            } else {
                CtxLog.Error("VpnConfigProcessor", "Failed to read config from file");
                putStatus("failure_reason", "Invalid tunnel config");
                errorCode = 7002;
                return false;
            }
        }

        VpnConfigBase getGatewayConfig() {
            return gatewayConfig;
        }

        int getErrorCode() {
            return errorCode;
        }

        boolean isSessionValid() {
            return sessionValid;
        }
    }

    /*
     * initializes an instance with the required parameters
     */
    public void setVpnService(VpnService vpnService) {
        // Must be called before any start or lifecycle call, because almost every method goes
        // through vpnService.
        this.vpnService = vpnService;
    }

    /**
     * A null bundle is rejected with START_NOT_STICKY before anything is parsed.
     */
    public int startVpn(Bundle paramBundle) {
        if (paramBundle == null) {
            CtxLog.Error(TAG, "Empty parameters received, can't start VPN");
            return Service.START_NOT_STICKY;
        }
        // Kept as a field so reconnectTunnel and reconnectService can start again with the same
        // parameters.
        sessionParams = new SessionParams(paramBundle);

        return startConnection(sessionParams);
    }

    /**
     * The order matters: stopping is cleared, the FIPS provider is set up before any TLS use, and
     * the fields are filled in. The app list is then checked, the DNS cursor reset and the
     * certificate and pin settings copied. The gateway address is parsed before the worker runs,
     * because loadCertificates uses the host. Reconnect callers ignore the returned start mode.
     */
    private int startConnection(SessionParams sessParams) {
        stopping = false;
        // set up the SSL SDK if FIPS mode is requested
        setupSslSdk(sessParams.fipsMode);

        applySessionParams(sessParams);

        // Record whether the VPN is being started as always-on
        setAlwaysOnFlag(sessParams.startingAlwaysOn);

        // Configure the intent taken from the VPN notification
        applyIntentParams(sessParams);

        CtxLog.g(TAG, "app names:[" + perAppVpnAppNames +"] per app VPN type: " + perAppVpnType);

        if (!hasAllowedApps(sessParams)) {
            return Service.START_NOT_STICKY;
        }
        // Resetting the cursor makes address allocation start from the same base on every
        // reconnect.
        setDefaultDnsAddress();
        applyCertParams(sessParams);
        applyCertPinParams(sessParams);

        if (!parseGatewayAddress(sessParams)) {
            return Service.START_NOT_STICKY;
        }

        // Initialize debug logging
        PacketWriter.configureDebug(sessParams.debug, getAppContext());

        if (!startWorker()) {
            return Service.START_NOT_STICKY; // service must not be recreated if it crashes
        }

        // START_REDELIVER_INTENT makes the system deliver the last intent again if the process is
        // killed, which restarts the VPN with the same parameters.
        return Service.START_REDELIVER_INTENT;
    }

    /*
     * This method is called when service started
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startId is kept for stopSelf. statusBundle is cleared so failure reasons from an earlier
        // start do not reach the new one.
        CtxLog.o(TAG, "onStartCommand called, flags: %d, startId: %d", flags, startId);
        this.startId = startId;
        statusBundle.clear();
        int ret;

        if (intent == null) {
            CtxLog.Error(TAG, "Null intent received, can't start VPN");
            ret = Service.START_NOT_STICKY;
        } else {
            ret = startVpn(intent.getExtras());
        }

        return ret;
    }

    /*
     * This method is called when service destroyed
     */
    public void onDestroy() {
        // Shuts the tunnel down with 5002, then shutdownNow interrupts a running task and drops
        // queued ones before 5004 is sent.
        CtxLog.b(TAG, "onDestroy called");
        shutdownService(5002);
        // Flush out pending tasks from the executor.
        executor.shutdownNow();
        sendMessageToReceiver(5004);
    }

    /*
     * This method is called when system revokes the permission to continue vpn.
     */
    public void onRevoke() {
        // "isRevoked" is put in the status bundle before disconnecting, so the 5002 message
        // carries it. The always-on flag is cleared only afterwards, so that message still reports
        // the old flag value below API 29.
        CtxLog.Info(TAG, "onRevoke called, OS requires us to shut down VPN service");
        statusBundle.putBoolean("isRevoked", true);
        disconnectVPN(5002);
        //Ensure that flag is set to false.
        setAlwaysOnFlag(false);
    }

    public boolean isMuxReceiveTimeoutDisabled(){
        return muxReceiveTimeoutDisabled;
    }

    public boolean isGwConnectivityLostMessageEnabled() {
        return gwConnectivityLostEnabled;
    }

    /**
     * Synchronized with the other sending paths. Reports are dropped when
     * "DisableReconnectOnAdcVipChange" turned the feature off, or when the mux activity is older
     * than the last successful connect. Example: connectTime 1000 and activity 900 give -100 and
     * the report is ignored; activity 1200 sends 5005. Subtracting nanoTime values keeps the
     * comparison correct even when the counter wraps.
     */
    public synchronized void onGwConnectivityLostMessage(final long muxActivityTime) {

        if (!isGwConnectivityLostMessageEnabled()) {
            CtxLog.Info(TAG, "Ignoring gateway connectivity lost message, FF disabled");
            return;
        }
        // If connection attempted for mux was earlier than latest connectTime, skip reporting
        // the message
        final long connectTimeDiff = muxActivityTime - connectTime.get();
        // A negative difference means the failure belongs to a connection attempt older than the
        // current one.
        if (connectTimeDiff < 0) {
            CtxLog.Info(TAG, "Ignoring gateway connectivity lost message because it is from an earlier " +
                    "connection attempt than current MUX (re)connect. Time diff: " + connectTimeDiff);
            return;
        }

        // Send the message to CR about gateway connectivity lost
        sendMessageToReceiver(5005);
    }

    public InetAddress getIip() {
        return tunnelIp;
    }

    public void updateLastSuccessfulConnectTime() {
        connectTime.set(System.nanoTime());
    }

    /**
     * Volatile guard against stacking reconnect tasks. reconnectMuxChannel sets it, and it is
     * cleared on every exit path of MuxReconnectTask and by both teardown methods.
     */
    private volatile boolean muxReconnecting = false;

    /**
     * Posted on the main handler with a 2-second delay. Its run() checks the service and network
     * state on the main thread, then hands the blocking connectMux call to the executor so it
     * never runs on the main thread.
     */
    private class MuxReconnectTask implements Runnable {
        private ConnectivityManager connectivityManager = null;

        private ConnectivityManager getConnectivityManager() {
            if (connectivityManager != null) {
                return connectivityManager;
            }
            final Context context = getAppContext();
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return connectivityManager;
        }

        /**
         * Counts as connected only when the active network has a Wi-Fi, cellular, Ethernet or
         * Bluetooth transport; any other network, or none at all, makes the task skip and wait for
         * a network change.
         */
        private boolean hasNetworkConnection() {
            final ConnectivityManager cm = getConnectivityManager();
            if (cm == null) {
                return false;
            }

            final Network network = cm.getActiveNetwork();
            if (network == null) {
                return false;
            }

            NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
            // getNetworkCapabilities may return null for a network that has just gone away, so
            // null counts as not connected.
            return networkCapabilities != null && (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH));
        }

        /**
         * Runs on the executor. A null muxChannel means teardown happened during the delay, so
         * nothing is attempted. After a failure it may report lost connectivity, then asks for
         * another attempt 2 seconds later; a success notifies connectionState.
         */
        private void checkMuxAndReconnect() {
            // The reconnect runs after a delay, so check the state of the mux first
            if (muxChannel == null) {
                muxReconnecting = false;
                return;
            }
            // connectMux blocks until the attempt finishes, which is why this method runs on the
            // executor.
            final boolean connected = muxChannel.connectMux();
            // Cleared before any retry request below, so reconnectMuxChannel accepts that request
            // instead of calling it a duplicate.
            muxReconnecting = false;
            if (!connected) {
                final long connectivityLostNanos = System.nanoTime() - lastMuxActivity.get();

                // Report to the receiver when MUX reconnects have been failing for more than 3 minutes.
                if (connectivityLostNanos > TimeUnit.MINUTES.toNanos(3)) {
                    // Example: failures that began more than three minutes after lastMuxActivity
                    // was last reset send 5005 on every further failure, as long as that start
                    // time is not older than connectTime.
                    CtxLog.Info(TAG, "MUX reconnect has been failing for too long, check " +
                            "if we can reconnect the VPN");
                    // lastMuxActivity is passed as the activity time, so the report goes out only
                    // if the failure streak began after the last successful connect.
                    onGwConnectivityLostMessage(lastMuxActivity.get());
                }

                reconnectMuxChannel();
            } else {
                // connectionState is notified with null arguments once the mux is connected again.
                connectionState.update(null, null);
            }
        }

        /**
         * Checks run in order: a stopped service, then a missing network; either clears the flag
         * and returns without trying.
         */
        @Override
        public void run() {
            CtxLog.g(TAG, "Executing reconnect MUX task");

            if (isStopped()) {
                muxReconnecting = false;
                return;
            }

            if (!hasNetworkConnection()) {
                CtxLog.Info(TAG, "network not connected, skipping mux reconnect, will wait for network change...");
                muxReconnecting = false;
                return;
            }

            try {
                // Reset the last mux activity time only if the last successful connect was after it,
                // so that consecutive failures keep their start time.
                if (connectTime.get() -
                        lastMuxActivity.get() > 0) {
                    // Example: connect at t=100 and last reset at t=50 gives 50 > 0, so a new
                    // streak starts now. Later failures see a connectTime older than the reset and
                    // keep this start time.
                    lastMuxActivity.set(System.nanoTime());
                }
                // A method reference is submitted, so the attempt runs on the executor thread
                // after any queued work.
                executor.submit(this::checkMuxAndReconnect);
            } catch (RejectedExecutionException e) {
                muxReconnecting = false;
                CtxLog.q(TAG,"Mux execution rejected", e);
            }
        }
    }

    /**
     * A single reusable task, which lets removeCallbacks cancel an earlier pending post of it.
     */
    private final MuxReconnectTask muxReconnectTask = new MuxReconnectTask();

    /**
     * Synchronized so the check and the set of muxReconnecting are one step. It skips when the
     * service is stopping, when no mux exists, or when a task is already pending. Any earlier post
     * is then removed and a new one scheduled 2 seconds later.
     */
    public synchronized void reconnectMuxChannel() {
        if (isStopped()) {
            CtxLog.g(TAG, "Service is stopping, skipping MUX reconnect");
            return;
        } else if (muxChannel == null) {
            CtxLog.Info(TAG, "MUX is not initialized yet or already cleaned up, skipping MUX reconnect");
            return;
        } else if (muxReconnecting) {
            CtxLog.Info(TAG, "MUX reconnect already in progress");
            return;
        }

        muxReconnecting = true;
        CtxLog.g(TAG, "Submitting Reconnect MUX task");
        // Removing first keeps at most one pending copy of the task in the queue.
        handler.removeCallbacks(muxReconnectTask);
        handler.postDelayed(muxReconnectTask, TimeUnit.SECONDS.toMillis(2));
    }

    /**
     * Reached through message 6004 on the main thread. Only the cookie in sessionParams changes;
     * startConnection then copies every field again and submits a new run(). A missing "COOKIE"
     * value is logged and the current tunnel stays up.
     */
    public void reconnectService(Bundle b) {
        // The session cookie has been renewed, so restart the connection with the new cookie
        CtxLog.Info(TAG, "Attempting to reconnect VPN service with new session...");
        // Only the cookie changes. As in reconnectTunnel, the open tunnel is closed first.
        final String sessionCookie = b.getString("COOKIE");

        if (null != sessionCookie) {
            // Update the session with the new cookie, then restart the connection with just the cookie changed.
            sessionParams.setCookie(sessionCookie);
            // The old tunnel is closed first; it sets stopping, which startConnection then clears.
            closeTunnel();
            startConnection(sessionParams);
        } else {
            CtxLog.Error(TAG, "New session cookie is null, can't reconnect VPN");
        }
    }

    /**
     * Tears down the VPN tunnel and sets it up again.
     */
    public void reconnectTunnel() {
        // Same close-and-start sequence as reconnectService, but with the unchanged session
        // parameters.
        CtxLog.Info(TAG, "Attempting to reconnect VPN tunnel...");
        //First tear down the tunnel, then reestablish it again in appropriate state.
        closeTunnel();
        CtxLog.Info(TAG, "VPN tunnel teardown completed, setting it up again...");
        startConnection(sessionParams);
    }
     /**
     * Stop VPN tunnel connection and sending status to CR.
     */
    public void stopTunnel() {
        // The service keeps running and instance stays set; 5006 is sent after the tunnel is
        // closed.
        CtxLog.Info(TAG, "Attempting to stop VPN tunnel...");
        closeTunnel();
        sendMessageToReceiver(5006);
        CtxLog.Info(TAG, "VPN tunnel stopped");
    }

    /**
     * Posting means stopSelf runs on the main thread after the current message or task has
     * finished.
     */
    private void postStopTask() {
        // Run stopSelf on the main thread through the handler.
        handler.post(this::stopSelfService);
    }

    /**
     * Parsed from the start bundle once per startVpn and kept for reconnects. cookie is the only
     * field that can change later, through setCookie.
     */
    private static final class SessionParams {
        final boolean debug;
        final boolean fipsMode;
        final String address;
        final String gatewayIp;
        final String port;
        final Messenger messenger;
        final String userAgent;
        final String configFileLocation;
        final int profileId;
        /**
         * The empty default is replaced by the bundle value, which can be null; run() treats null
         * and empty the same way.
         */
        String cookie = "";
        final boolean startingAlwaysOn;
        final ArrayList allowedApps;
        final ArrayList excludedList;
        final PendingIntent configureIntent;
        final String appNames;
        final String perAppVpnType;
        final CertificateSettings certConfig;
        final byte[] acceptedCertsStore;
        final char[] acceptedCertsPassword;
        final List certPins = new ArrayList();
        final boolean enforceSolleNo;
        final boolean fqdnSplitTunnel;
        final boolean reconnectOnVipChange;
        final boolean muxReceiveTimeoutDisabled;

        public SessionParams(Bundle paramBundle) {
            debug = paramBundle.getBoolean("DEBUG", false);

            fipsMode = paramBundle.getBoolean("fips", false);
            address = paramBundle.getString("ADDRESS");
            gatewayIp = paramBundle.getString("GATEWAY_IP");
            port = paramBundle.getString("PORT");
            // Read with no default, so an absent key leaves null here.
            cookie = paramBundle.getString("COOKIE");
            userAgent = paramBundle.getString("USERAGENT");
            CtxLog.g(TAG, "UserAgent = " + userAgent);
            if (Build.VERSION.SDK_INT >= 33) {
                messenger = paramBundle.getParcelable("MESSENGER", Messenger.class);
            } else {
                messenger = paramBundle.getParcelable("MESSENGER");
            }
            if (messenger == null) {
                CtxLog.Error(TAG, "receiverMessenger is null");
            }
            configFileLocation = paramBundle.getString("VPN_CONFIG_FILE_LOCATION");
            profileId = paramBundle.getInt("PROFILE_ID", -1);

            allowedApps = paramBundle.getStringArrayList("ALLOWED_APP_LIST");
            excludedList = paramBundle.getStringArrayList("EXCLUDE_LIST");

            appNames = paramBundle.getString("PERAPPVPN_APPNAMES");
            perAppVpnType = paramBundle.getString("PERAPPVPN_TYPE");

            CtxLog.g(TAG, "app names:[" + appNames + "] per app VPN type: " + perAppVpnType);

            // The bundle flag is negated with a default of true, so an absent key gives false;
            // only an explicit false enables FQDN split tunnelling.
            fqdnSplitTunnel = !paramBundle.getBoolean("DisableFqdnSplitTunnel", true);

            // An absent key gives true, so connectivity-lost reports are on unless the bundle
            // disables them.
            reconnectOnVipChange = !paramBundle.getBoolean("DisableReconnectOnAdcVipChange", false);

            muxReceiveTimeoutDisabled = paramBundle.getBoolean("DisableMuxReceiveTimeout", false);

            startingAlwaysOn = paramBundle.getBoolean("STARTING_ALWAYS_ON", false);
            Notification notification = null;
            if (Build.VERSION.SDK_INT >= 33) {
                notification = paramBundle.getParcelable("NotificationInfo", Notification.class);
            } else {
                notification = paramBundle.getParcelable("NotificationInfo");
            }
            // The notification's content intent becomes the VPN configure intent, and a missing
            // notification leaves it null.
            PendingIntent intent = notification != null ? notification.contentIntent : null;
            configureIntent = intent;

            final String certType = paramBundle.getString("CERT_TYPE");
            final String certAlias = paramBundle.getString("CERTALIAS");
            // Certificate settings are built only when "CERT_TYPE" is non-empty; the password and
            // path are read only in that case.
            if (!TextUtils.isEmpty(certType)) {
                final char[] certPassword = paramBundle.getCharArray("CERTPASSWORD");
                final String certPath = paramBundle.getString("CERTFILELOCATION");
                certConfig = new CertificateSettings(certType, certAlias, certPassword, certPath);
            } else {
                certConfig = null;
            }
            acceptedCertsStore = paramBundle.getByteArray("USER_ACCEPTED_CERTS_KEY_STORE");
            acceptedCertsPassword = paramBundle.getCharArray("USER_ACCEPTED_CERTS_KEY_STORE_PASSWORD");
            final ArrayList<String> pins = paramBundle.getStringArrayList("SERVER_CERTIFICATE_PINS");
            // Pin enforcement defaults to true when pins are supplied and is false when no pin
            // list is present.
            if (pins != null) {
                certPins.addAll(pins);
                enforceSolleNo = paramBundle.getBoolean("ENFORCE_CERT_PINNING", true);
                CtxLog.Info(TAG, "Using certificate pins: " + certPins + ", enforcing: " + enforceSolleNo);
            } else {
                enforceSolleNo = false;
            }
        }

        void setCookie(String cookie) {
           this.cookie = cookie;
        }
    }
}
