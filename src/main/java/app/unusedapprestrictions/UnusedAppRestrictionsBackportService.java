/*
 * Binder interface through which a client registers an UnusedAppRestrictionsCallback. Stub
 * receives incoming transactions and checks the interface token for codes 1 to 16777215. It
 * answers the descriptor query with the descriptor string and turns code 1 into a registerCallback
 * call with the callback binder read from the parcel. Any other code goes to Binder's default
 * handling.
 */
package app.unusedapprestrictions;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface UnusedAppRestrictionsBackportService extends IInterface {
    /**
     * The dots are restored by replace at class load, giving a dotted interface name used as the
     * Binder token.
     */
    public static final String DESCRIPTOR = "androidx$core$app$unusedapprestrictions$IUnusedAppRestrictionsBackportService".replace('$', '.');

    void registerCallback(UnusedAppRestrictionsCallback unusedAppRestrictionsCallback);

    public static abstract class Stub extends Binder implements UnusedAppRestrictionsBackportService {
        public Stub() {
            // Attaching the descriptor lets queryLocalInterface in the same process return this
            // stub directly.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String str = UnusedAppRestrictionsBackportService.DESCRIPTOR;
            // Only the call-code range carries an interface token, so the descriptor query code
            // skips the check.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(str);
            }
            // 1598968902 is the interface descriptor query transaction
            if (code == 1598968902) {
                reply.writeString(str);
                return true;
            } else if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            } else {
                // The binder is wrapped through asInterface, so a null binder reaches
                // registerCallback as null.
                registerCallback(UnusedAppRestrictionsCallback.Stub.asInterface(data.readStrongBinder()));
                return true;
            }
        }
    }
}
