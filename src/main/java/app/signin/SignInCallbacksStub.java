package app.signin;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.signin.internal.zaa;
import com.google.android.gms.signin.internal.zag;
import com.google.android.gms.signin.internal.zak;

import e8.b_2;
import e8.c_2;

/**
 * Binder stub for the named sign-in callbacks interface; subclasses supply onAuthResponse.
 */
public abstract class SignInCallbacksStub extends b_2 implements SignInCallbacks {
    public SignInCallbacksStub() {
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    @Override
    protected final boolean F0(int code, Parcel data, Parcel reply, int flags) {
        // Only code 8 is dispatched; the other known codes just consume their arguments.
        switch (code) {
            case 3: {
                // Read in the order written; swapping these two reads would misparse both values.
                ConnectionResult connectionResult = (ConnectionResult) c_2.a(data, ConnectionResult.CREATOR);
                zaa response = (zaa) c_2.a(data, zaa.CREATOR);
                break;
            }
            case 4: {
                Status status = (Status) c_2.a(data, Status.CREATOR);
                break;
            }
            case 6: {
                Status status = (Status) c_2.a(data, Status.CREATOR);
                break;
            }
            case 7: {
                Status status = (Status) c_2.a(data, Status.CREATOR);
                GoogleSignInAccount account = (GoogleSignInAccount) c_2.a(data, GoogleSignInAccount.CREATOR);
                break;
            }
            case 8:
                onAuthResponse((zak) c_2.a(data, zak.CREATOR));
                break;
            case 9: {
                zag response = (zag) c_2.a(data, zag.CREATOR);
                break;
            }
            default:
                // Unknown codes return false and write no reply.
                return false;
        }
        // Every handled code, including those whose arguments are discarded, replies with no
        // exception.
        reply.writeNoException();
        return true;
    }
}
