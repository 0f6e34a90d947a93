/*
 * AndroidX counterpart of the framework dialog host. It wraps a given Dialog and clears that
 * dialog's cancel and dismiss listeners, because DialogFragment installs itself as those. It then
 * forwards onCancel to the optional listener passed to newInstance. The dialog must come through
 * newInstance before the fragment is shown.
 */
package ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.common.base.Preconditions;

public class SupportDialogHostFragment extends DialogFragment {
  private Dialog defaultDialog;
  private DialogInterface.OnCancelListener cancelListener;

  private Dialog dialog;

  public static SupportDialogHostFragment newInstance(Dialog dialog, DialogInterface.OnCancelListener onCancelListener) {
    SupportDialogHostFragment dialogFragment = new SupportDialogHostFragment();

    // Throws NullPointerException with this message for a null dialog.
    Dialog checkedDialog = Preconditions.checkNotNull(dialog, "Cannot display null dialog");
    checkedDialog.setOnCancelListener(null);
    checkedDialog.setOnDismissListener(null);
    dialogFragment.dialog = checkedDialog;

    if (onCancelListener != null) {
      dialogFragment.cancelListener = onCancelListener;
    }

    return dialogFragment;
  }

  @Override
  public Dialog onCreateDialog(Bundle bundle) {
    // The dialog is held only in a field, so a fragment the framework recreates has none: it stops
    // showing as a dialog, and a single cached empty AlertDialog is returned but not shown.
    Dialog dialog = this.dialog;
    if (dialog == null) {
      setShowsDialog(false);
      // Unlike the framework host, this one also makes the fallback non-cancelable.
      setCancelable(false);
      if (this.defaultDialog == null) {
        defaultDialog = new AlertDialog.Builder(Preconditions.checkNotNull(requireContext()))
            .create();
      }
      dialog = this.defaultDialog;
    }


    return dialog;

  }

  @Override
  public void show(FragmentManager manager, String tag) {
    super.show(manager, tag);
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    // DialogFragment calls this when the shown dialog is cancelled; with no listener the event is
    // dropped.
    if (cancelListener != null) {
      cancelListener.onCancel(dialog);
    }
  }
}
