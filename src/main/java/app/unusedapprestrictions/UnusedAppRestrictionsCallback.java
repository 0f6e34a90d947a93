/*
 * Callback interface handed to the backport service. asInterface turns a raw IBinder into an
 * UnusedAppRestrictionsCallback: a null binder gives null, a local object with the matching
 * descriptor is returned as is, and anything else is wrapped in Proxy. Proxy keeps the binder and
 * returns it from asBinder.
 */
package app.unusedapprestrictions;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface UnusedAppRestrictionsCallback extends IInterface {
    public static final String DESCRIPTOR = "androidx$core$app$unusedapprestrictions$IUnusedAppRestrictionsBackportCallback".replace('$', '.');

    public static abstract class Stub extends Binder implements UnusedAppRestrictionsCallback {
        public static UnusedAppRestrictionsCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface queryLocalInterface = binder.queryLocalInterface(DESCRIPTOR);
            // The instanceof test guards against a local interface registered under this
            // descriptor that is of another type.
            if (queryLocalInterface != null && (queryLocalInterface instanceof UnusedAppRestrictionsCallback)) {
                return (UnusedAppRestrictionsCallback) queryLocalInterface;
            }
            // Each call wraps a new Proxy around the remote binder.
            return new Proxy(binder);
        }

        private static class Proxy implements UnusedAppRestrictionsCallback {
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }
        }
    }
}
