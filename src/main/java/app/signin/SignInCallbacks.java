package app.signin;

import android.os.IInterface;

import com.google.android.gms.signin.internal.zak;

/**
 * The named sign-in callbacks interface that SignInCallbacksStub serves.
 */
public interface SignInCallbacks extends IInterface {
    void onAuthResponse(zak response);
}
