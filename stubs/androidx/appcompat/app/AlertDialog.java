// Stands in for androidx.appcompat.app.AlertDialog (AndroidX appcompat), over the framework AlertDialog: it shows and its buttons call back.
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Extends the framework dialog, while AndroidX's AlertDialog extends AppCompatDialog and lays
 * itself out.
 */
public class AlertDialog extends android.app.AlertDialog {
    protected AlertDialog(Context context) { super(context); }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private CharSequence positiveText, negativeText;
        private DialogInterface.OnClickListener positiveListener, negativeListener;
        private CharSequence[] items;
        private DialogInterface.OnClickListener itemsListener;
        private boolean cancelable = true;

        public Builder(Context context) { this.context = context; }

        /**
         * Returns the context as given, while AndroidX returns it wrapped in the resolved dialog
         * theme.
         */
        public Context getContext() { return context; }

        public Builder setTitle(int titleId) { return setTitle(context.getText(titleId)); }
        public Builder setTitle(CharSequence title) { this.title = title; return this; }
        public Builder setMessage(int messageId) { return setMessage(context.getText(messageId)); }
        public Builder setMessage(CharSequence message) { this.message = message; return this; }
        public Builder setCancelable(boolean cancelable) { this.cancelable = cancelable; return this; }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(context.getText(textId), listener);
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(context.getText(textId), listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public Builder setItems(int itemsId, DialogInterface.OnClickListener listener) {
            items = context.getResources().getTextArray(itemsId);
            itemsListener = listener;
            return this;
        }

        public AlertDialog create() {
            final AlertDialog dialog = new AlertDialog(context);
            if (title != null) dialog.setTitle(title);
            if (message != null) dialog.setMessage(message);
            if (positiveText != null) dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
            if (negativeText != null) dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
            if (items != null) {
                ListView list = new ListView(context);
                // Plain framework list rows, not AndroidX's dialog item layout.
                list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, items));
                list.setOnItemClickListener((parent, view, position, id) -> {
                    itemsListener.onClick(dialog, position);
                    dialog.dismiss();
                });
                dialog.setView(list);
            }
            dialog.setCancelable(cancelable);
            return dialog;
        }

        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
