// Stand-in for AndroidX fragment's androidx.fragment.app.Fragment (AAR only).
package androidx.fragment.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

/** A part of an activity's screen, attached to its host activity. */
public class Fragment {
    private Activity activity;

    public final Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    public void onAttach(Context context) {
        activity = (Activity) context;
        onAttach(activity);
    }

    @Deprecated
    public void onAttach(Activity activity) {
    }

    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        return LayoutInflater.from(getContext());
    }
}
