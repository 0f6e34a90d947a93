/*
 * Hosts an existing Dialog inside a framework DialogFragment and forwards its cancellation to an
 * optional listener. newInstance keeps the dialog in a field and clears its own cancel and dismiss
 * listeners, because DialogFragment installs itself as those; onCancel then passes the event on. A
 * fragment recreated by the framework has no dialog, so it stops showing as a dialog and returns
 * one cached empty AlertDialog.
 */
package ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.common.base.Preconditions;

public class DialogHostFragment extends DialogFragment {
  private Dialog defaultDialog;
  private DialogInterface.OnCancelListener cancelListener;

  private Dialog dialog;

  public static DialogHostFragment newInstance(Dialog dialog, DialogInterface.OnCancelListener onCancelListener) {
    DialogHostFragment dialogFragment = new DialogHostFragment();

    Dialog checkedDialog = Preconditions.checkNotNull(dialog, "Cannot display null dialog");
    checkedDialog.setOnCancelListener(null);
    checkedDialog.setOnDismissListener(null);
    dialogFragment.dialog = checkedDialog;

    // A null listener leaves cancellation unforwarded.
    if (onCancelListener != null) {
      dialogFragment.cancelListener = onCancelListener;
    }

    return dialogFragment;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    if (cancelListener != null) {
      cancelListener.onCancel(dialog);
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = this.dialog;
    if (dialog == null) {
      setShowsDialog(false);
      if (this.defaultDialog == null) {
        defaultDialog = new AlertDialog.Builder(Preconditions.checkNotNull(getActivity()))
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
}
