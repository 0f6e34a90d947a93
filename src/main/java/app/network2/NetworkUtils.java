/*
 * Resolves an Intent's network by reading its "networkInfo" extra. It returns null when the extra
 * is absent; otherwise it asks the ConnectivityManager for its current NetworkInfo for that
 * network type.
 */
package app.network2;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public abstract class NetworkUtils {
    public static NetworkInfo getNetworkInfo(ConnectivityManager manager, Intent intent) {
        NetworkInfo networkInfo;
        int type;
        NetworkInfo parcelable = intent.getParcelableExtra("networkInfo");
        if (parcelable == null) {
            networkInfo = null;
        } else {
            type = parcelable.getType();
            networkInfo = manager.getNetworkInfo(type);
        }
        return networkInfo;
    }
}
