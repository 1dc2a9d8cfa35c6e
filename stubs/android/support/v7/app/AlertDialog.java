// Stand-in for the support library's AlertDialog (not served on Maven Central): only the members this app calls,
// built on the framework's AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private int titleId;
        private CharSequence message;
        private View view;
        private int positiveTextId;
        private DialogInterface.OnClickListener positiveListener;
        private int negativeTextId;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int titleId) {
            this.titleId = titleId;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            positiveTextId = textId;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            negativeTextId = textId;
            negativeListener = listener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        public AlertDialog create() {
            // Built on the framework dialog with the context's own theme, where the library's
            // builder resolves an alert dialog theme and draws an AppCompat dialog.
            AlertDialog dialog = new AlertDialog(context);
            if (titleId != 0)
                dialog.setTitle(titleId);
            if (message != null)
                dialog.setMessage(message);
            if (view != null)
                dialog.setView(view);
            if (positiveTextId != 0)
                dialog.setButton(BUTTON_POSITIVE, context.getText(positiveTextId), positiveListener);
            if (negativeTextId != 0)
                dialog.setButton(BUTTON_NEGATIVE, context.getText(negativeTextId), negativeListener);
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
