/*
 * Binder-side dispatcher for the descriptor given to super. zaa receives an incoming transaction
 * code with its data parcel and handles codes 3, 4, 6, 7, 8 and 9. Each of these reads its
 * arguments by passing the matching CREATOR to zac.zaa, and only code 8 forwards its value, to
 * onAuthResponse. Handled codes get a no-exception reply and return true; any other code returns
 * false and writes no reply.
 */
package app.signin;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.signin.internal.zaa;
import com.google.android.gms.signin.internal.zag;
import com.google.android.gms.signin.internal.zak;

import com.google.android.gms.internal.base.zab;
import com.google.android.gms.internal.base.zac;

public abstract class SignInCallbacksStub extends zab implements SignInCallbacks {
    public SignInCallbacksStub() {
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    @Override
    protected final boolean zaa(int code, Parcel data, Parcel reply, int flags) {
        // Only code 8 is dispatched; the other known codes just consume their arguments.
        switch (code) {
            case 3: {
                ConnectionResult connectionResult = (ConnectionResult) zac.zaa(data, ConnectionResult.CREATOR);
                zaa response = (zaa) zac.zaa(data, zaa.CREATOR);
                break;
            }
            case 4: {
                Status status = (Status) zac.zaa(data, Status.CREATOR);
                break;
            }
            case 6: {
                Status status = (Status) zac.zaa(data, Status.CREATOR);
                break;
            }
            case 7: {
                Status status = (Status) zac.zaa(data, Status.CREATOR);
                GoogleSignInAccount account = (GoogleSignInAccount) zac.zaa(data, GoogleSignInAccount.CREATOR);
                break;
            }
            case 8:
                onAuthResponse((zak) zac.zaa(data, zak.CREATOR));
                break;
            case 9: {
                zag response = (zag) zac.zaa(data, zag.CREATOR);
                break;
            }
            default:
                return false;
        }
        // Marks the reply as successful, so the calling side reads no exception from it.
        reply.writeNoException();
        return true;
    }
}
