// Stands in for androidx.fragment.app.DialogFragment (AndroidX fragment): a fragment that shows a dialog while it is added.
package androidx.fragment.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class DialogFragment extends Fragment implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    private boolean cancelable = true;
    private boolean showsDialog = true;
    private Dialog dialog;

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        if (dialog != null) dialog.setCancelable(cancelable);
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) { return new Dialog(requireContext()); }

    public void setShowsDialog(boolean showsDialog) { this.showsDialog = showsDialog; }

    public Dialog getDialog() { return dialog; }

    public void show(FragmentManager manager, String tag) {
        manager.beginTransaction().add(this, tag).commit();
    }

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
        if (getParentFragmentManager() != null) getParentFragmentManager().beginTransaction().remove(this).commit();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!showsDialog) return;
        if (dialog == null) {
            Dialog created = onCreateDialog(null);
            // Showing turned off while the dialog was made: none is shown.
            if (!showsDialog) return;
            dialog = created;
            dialog.setCancelable(cancelable);
            dialog.setOnCancelListener(this);
            dialog.setOnDismissListener(this);
        }
        // The fragment's view never becomes the dialog's content here, unlike the library.
        dialog.show();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (dialog != null) dialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (dialog != null) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) { }

    /**
     * Empty here, so a dialog the user closes leaves the fragment added; the library's version
     * removes it.
     */
    @Override
    public void onDismiss(DialogInterface dialog) { }
}
