// Stands in for androidx.fragment.app.Fragment (AndroidX fragment): a screen part whose view is put into its container.
package androidx.fragment.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lifecycle steps here run at once when the manager asks, and every savedInstanceState is null:
 * onSaveInstanceState is never called, so nothing is restored after recreation, unlike the
 * library.
 */
public class Fragment {
    static final int INITIALIZING = 0, CREATED = 1, VIEW_CREATED = 2, STARTED = 3, RESUMED = 4;

    int state = INITIALIZING;
    FragmentActivity host;
    FragmentManager manager;
    int containerId;
    String tag;
    boolean hidden;
    private View view;
    private Bundle arguments;

    public void setArguments(Bundle args) { arguments = args; }
    public Bundle getArguments() { return arguments; }

    public Context getContext() { return host; }
    public final FragmentActivity getActivity() { return host; }

    public final Context requireContext() {
        Context context = getContext();
        if (context == null) throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        return context;
    }

    public final FragmentActivity requireActivity() {
        if (host == null) throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        return host;
    }

    public final Resources getResources() { return requireContext().getResources(); }
    public final String getString(int resId) { return getResources().getString(resId); }
    public final String getString(int resId, Object... args) { return getResources().getString(resId, args); }
    public final CharSequence getText(int resId) { return getResources().getText(resId); }
    public final String getTag() { return tag; }
    public View getView() { return view; }
    public final FragmentManager getParentFragmentManager() { return manager; }

    public final boolean isAdded() { return host != null && manager != null && manager.contains(this); }
    public final boolean isHidden() { return hidden; }
    public final boolean isResumed() { return state == RESUMED; }

    public final boolean isVisible() {
        return isAdded() && !hidden && view != null && view.getWindowToken() != null && view.getVisibility() == View.VISIBLE;
    }

    public void startActivity(Intent intent) { requireActivity().startActivity(intent); }

    public void startActivityForResult(Intent intent, int requestCode) {
        requireActivity().startActivityFromFragment(this, intent, requestCode);
    }

    public final void requestPermissions(String[] permissions, int requestCode) {
        requireActivity().requestPermissionsFromFragment(this, permissions, requestCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { }
    public void onActivityResult(int requestCode, int resultCode, Intent data) { }

    public void onAttach(Context context) {
        if (host != null) onAttach((Activity) host);
    }

    public void onAttach(Activity activity) { }
    public void onCreate(Bundle savedInstanceState) { }

    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        // Unlike the library, no child fragment manager or fragment-tag factory is set on this
        // clone.
        return host.getLayoutInflater().cloneInContext(host);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { return null; }
    public void onViewCreated(View view, Bundle savedInstanceState) { }
    public void onActivityCreated(Bundle savedInstanceState) { }
    public void onStart() { }
    public void onResume() { }
    public void onSaveInstanceState(Bundle outState) { }
    public void onPause() { }
    public void onStop() { }
    public void onDestroyView() { }
    public void onDestroy() { }
    public void onDetach() { }

    /** Steps this fragment up or down its lifecycle to target, as the host's FragmentManager asks. */
    void moveToState(int target) {
        // Callbacks are not checked for calling super, unlike the library's
        // SuperNotCalledException.
        while (state < target) {
            if (state == INITIALIZING) {
                onAttach((Context) host);
                onCreate(null);
            } else if (state == CREATED) {
                createView();
            } else if (state == VIEW_CREATED) {
                onStart();
            } else if (state == STARTED) {
                onResume();
            }
            state++;
        }
        while (state > target) {
            if (state == RESUMED) {
                onPause();
            } else if (state == STARTED) {
                onStop();
            } else if (state == VIEW_CREATED) {
                destroyView();
            } else if (state == CREATED) {
                onDestroy();
                onDetach();
            }
            state--;
        }
    }

    private void createView() {
        ViewGroup container = containerId == 0 ? null : (ViewGroup) host.findViewById(containerId);
        View created = onCreateView(onGetLayoutInflater(null), container, null);
        view = created;
        if (created != null) {
            if (container != null) container.addView(created);
            onViewCreated(created, null);
        }
        onActivityCreated(null);
    }

    private void destroyView() {
        onDestroyView();
        if (view != null && view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        view = null;
    }
}
