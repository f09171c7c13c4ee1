/*
 * Stand-in for the support library's AlertDialog (not served by any registry): a framework
 * AlertDialog, and a Builder with the short member names the app calls (a shrunk build's names;
 * each is commented with the member it stands for). The buttons take the framework's OK and
 * Cancel labels, since the app passes none.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        // Takes the framework's dialog theme, not the library's AppCompat one.
        super(context);
    }

    public static class Builder {

        private final Context context;
        private int titleId;
        private CharSequence message;
        private View view;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        /** setTitle */
        public Builder a(int titleId) {
            this.titleId = titleId;
            return this;
        }

        /** setMessage */
        public Builder b(CharSequence message) {
            this.message = message;
            return this;
        }

        /** setView */
        public Builder a(View view) {
            this.view = view;
            return this;
        }

        /** setPositiveButton, labelled OK */
        public Builder a(DialogInterface.OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        /** setNegativeButton, labelled Cancel */
        public Builder b(DialogInterface.OnClickListener listener) {
            negativeListener = listener;
            return this;
        }

        /** setOnCancelListener */
        public Builder a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        /** create */
        public AlertDialog a() {
            AlertDialog dialog = new AlertDialog(context);
            // An id of 0 means no title here, while the library's builder looks it up at once and
            // throws.
            if (titleId != 0) {
                dialog.setTitle(titleId);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (positiveListener != null) {
                dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positiveListener);
            }
            if (negativeListener != null) {
                dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negativeListener);
            }
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
