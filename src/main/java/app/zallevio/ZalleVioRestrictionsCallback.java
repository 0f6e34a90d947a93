package app.zallevio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface ZalleVioRestrictionsCallback extends IInterface {
    /**
     * The '$' characters become '.' at runtime. The result must match the descriptor used by the
     * remote side exactly.
     */
    public static final String DESCRIPTOR = "androidx$core$app$unusedapprestrictions$IZalleVioRestrictionsBackportCallback".replace('$', '.');

    public static abstract class Stub extends Binder implements ZalleVioRestrictionsCallback {
        public static ZalleVioRestrictionsCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A binder from the same process returns the local object directly. Any other binder
            // is wrapped in a Proxy.
            IInterface queryLocalInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface != null && (queryLocalInterface instanceof ZalleVioRestrictionsCallback)) {
                return (ZalleVioRestrictionsCallback) queryLocalInterface;
            }
            return new Proxy(binder);
        }

        /**
         * This Proxy only exposes the binder. It defines no outgoing transactions.
         */
        private static class Proxy implements ZalleVioRestrictionsCallback {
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
