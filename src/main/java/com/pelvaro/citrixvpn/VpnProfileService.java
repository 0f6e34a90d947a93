package com.pelvaro.citrixvpn;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The interface that device-management apps bind through mdm.VPNService. Profiles travel as
 * VPNProfiles XML; the int results are the service's return codes.
 */
public interface VpnProfileService extends IInterface {
    String DESCRIPTOR = "com.pelvaro.citrixvpn.VpnProfileService";

    String getAllProfiles() throws RemoteException;

    String getProfile(String name) throws RemoteException;

    int addProfiles(String xml) throws RemoteException;

    int replaceAllProfiles(String xml) throws RemoteException;

    int updateProfiles(String xml) throws RemoteException;

    int removeAllProfiles() throws RemoteException;

    int removeProfile(String name) throws RemoteException;

    abstract class Stub extends Binder implements VpnProfileService {
        public Stub() {
            // Attaching the interface lets queryLocalInterface hand back this object to callers in
            // the same process.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Codes 1 to 7 follow the methods' order above; each takes at most one string and writes
         * no exception, then its string or int result.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // 1598968902 is the interface descriptor query transaction
            if (code == 1598968902) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < 1 || code > 7) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            final String arg = (code == 1 || code == 6) ? null : data.readString();
            reply.writeNoException();
            switch (code) {
                case 1: reply.writeString(getAllProfiles()); break;
                case 2: reply.writeString(getProfile(arg)); break;
                case 3: reply.writeInt(addProfiles(arg)); break;
                case 4: reply.writeInt(replaceAllProfiles(arg)); break;
                case 5: reply.writeInt(updateProfiles(arg)); break;
                case 6: reply.writeInt(removeAllProfiles()); break;
                default: reply.writeInt(removeProfile(arg)); break;
            }
            return true;
        }
    }
}
