/*
 * Reports network changes to an Observer through a ConnectivityManager callback that covers every
 * network with the internet capability. register snapshots the default network's type and subtype
 * into lastType and lastSubtype. After that, each connect or loss triggers the matching observer
 * call and then checkDefaultNetwork, which re-reads the default network and reports only values
 * that differ from the snapshot. destroy unregisters and clears the callback, so register may run
 * again afterwards; a second register without destroy keeps the first callback.
 */
package com.pelvaro.citrixvpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

/**
 * Watches the device's networks (not the VPN's own) and tells the observer when one connects,
 * is lost or is about to be lost, and when the default network's type changes.
 */
public class NetworkChangeNotifierAutoDetect {
    /**
     * typeOf picks WIFI, CELLULAR, ETHERNET or BLUETOOTH from the network's transports and UNKNOWN
     * otherwise; getCurrentNetworkState uses NONE only when there is no default network.
     */
    public enum ConnectionType { NONE, UNKNOWN, WIFI, CELLULAR, ETHERNET, BLUETOOTH }

    /**
     * Only NONE (no default network) and UNKNOWN (any default network) are produced here, so a
     * subtype change is reported only when the device gains or loses a default network.
     */
    public enum ConnectionSubtype { NONE, UNKNOWN }

    public interface Observer {
        void onNetworkConnect(long netId, ConnectionType type);

        void onNetworkDisconnect(long netId);

        void onConnectionSoonToDisconnect(long netId);

        void purgeActiveNetworkList(long[] activeNetIds);

        void onConnectionTypeChanged(ConnectionType type);

        void onConnectionSubtypeChanged(ConnectionSubtype subtype);
    }

    /**
     * Immutable snapshot built by getCurrentNetworkState; when connected, the identifier is the
     * default network's handle written in decimal.
     */
    public static class NetworkState {
        private final boolean connected;
        private final ConnectionType type;
        private final ConnectionSubtype subtype;
        private final String networkIdentifier;

        NetworkState(boolean connected, ConnectionType type, ConnectionSubtype subtype, String networkIdentifier) {
            this.connected = connected;
            this.type = type;
            this.subtype = subtype;
            this.networkIdentifier = networkIdentifier;
        }

        public boolean isConnected() {
            return connected;
        }

        public ConnectionType getConnectionType() {
            return type;
        }

        public ConnectionSubtype getConnectionSubtype() {
            return subtype;
        }

        public String getNetworkIdentifier() {
            return networkIdentifier;
        }

        @Override
        public String toString() {
            return "NetworkState{connected=" + connected + ", type=" + type + ", subtype=" + subtype + ", id=" + networkIdentifier + "}";
        }
    }

    private final Observer observer;
    private final ConnectivityManager connectivityManager;
    /**
     * Non-null exactly while registered; register and destroy use it as the registration flag.
     */
    private ConnectivityManager.NetworkCallback callback;
    /**
     * Values last snapshotted or reported; checkDefaultNetwork compares against them so an
     * unchanged type or subtype is not sent again.
     */
    private ConnectionType lastType;
    private ConnectionSubtype lastSubtype;

    public NetworkChangeNotifierAutoDetect(Observer observer, Context context) {
        this.observer = observer;
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void register() {
        if (callback != null) {
            return;
        }
        // The snapshot is taken before registering because the system calls onAvailable for
        // networks that are already connected, and those calls must not report the current type as
        // a change.
        NetworkState state = getCurrentNetworkState();
        lastType = state.getConnectionType();
        lastSubtype = state.getConnectionSubtype();
        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // The network handle is the netId passed to every observer call, so connect,
                // soon-to-disconnect and disconnect reports for one network carry the same value.
                observer.onNetworkConnect(network.getNetworkHandle(), typeOf(network));
                // Any connect or loss may change which network is the default, so the default is
                // re-checked after each one.
                checkDefaultNetwork();
            }

            @Override
            public void onLosing(Network network, int maxMsToLive) {
                observer.onConnectionSoonToDisconnect(network.getNetworkHandle());
            }

            @Override
            public void onLost(Network network) {
                observer.onNetworkDisconnect(network.getNetworkHandle());
                checkDefaultNetwork();
            }
        };
        // The request matches every internet-capable network, not only the default, so each one
        // gets its own connect and loss calls.
        connectivityManager.registerNetworkCallback(new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), callback);
    }

    public void destroy() {
        if (callback != null) {
            connectivityManager.unregisterNetworkCallback(callback);
            callback = null;
        }
    }

    public NetworkState getCurrentNetworkState() {
        // getActiveNetwork returns the default network, or null when there is none.
        Network network = connectivityManager.getActiveNetwork();
        if (network == null) {
            return new NetworkState(false, ConnectionType.NONE, ConnectionSubtype.NONE, "");
        }
        // Example: a default Wi-Fi network with handle 432 gives connected true, WIFI, UNKNOWN and
        // identifier "432".
        return new NetworkState(true, typeOf(network), ConnectionSubtype.UNKNOWN, Long.toString(network.getNetworkHandle()));
    }

    private void checkDefaultNetwork() {
        NetworkState state = getCurrentNetworkState();
        // Example: if lastType is WIFI and the default network is now cellular,
        // onConnectionTypeChanged(CELLULAR) fires once and lastType becomes CELLULAR; a later
        // check with cellular still the default reports nothing.
        if (state.getConnectionType() != lastType) {
            lastType = state.getConnectionType();
            observer.onConnectionTypeChanged(lastType);
        }
        if (state.getConnectionSubtype() != lastSubtype) {
            lastSubtype = state.getConnectionSubtype();
            observer.onConnectionSubtypeChanged(lastSubtype);
        }
    }

    /**
     * Transports are tested in a fixed order, so a network that has both Wi-Fi and cellular
     * transports counts as WIFI; null capabilities give UNKNOWN.
     */
    private ConnectionType typeOf(Network network) {
        NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
        if (caps == null) {
            return ConnectionType.UNKNOWN;
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return ConnectionType.WIFI;
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return ConnectionType.CELLULAR;
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return ConnectionType.ETHERNET;
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
            return ConnectionType.BLUETOOTH;
        }
        return ConnectionType.UNKNOWN;
    }
}
