/*
 * Shows at most one modal confirmation dialog at a time, reached through one shared holder. The OK
 * button runs the caller's callback and then closes the dialog, while Cancel only closes it.
 */
package com.dravatro.fakegpslocation;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class ConfirmDialog {

    public interface OnButtonClickListener {
        void onOk();
    }

    /**
     * Shared holder that getInstance creates on first use and returns on every later call.
     */
    private static ConfirmDialog mDialogClass;

    private Dialog mDialog;

    private ConfirmDialog() {

    }

    public static ConfirmDialog getInstance() {
        if (mDialogClass == null) {
            mDialogClass = new ConfirmDialog();
        }
        return mDialogClass;
    }

    public void show(Context context, final OnButtonClickListener listener) {

        if (context == null) {
            return;
        }

        // A second call while a dialog is visible returns early, so dialogs never stack and the
        // first listener stays bound.
        if (mDialog != null && mDialog.isShowing()) {
            return;
        }

        mDialog = new Dialog(context, R.style.ThemeCustomDialog);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside touches cannot close it, so only the two buttons do.
        mDialog.setCancelable(false);
        mDialog.setContentView(R.layout.common_dialog);

        TextView tvCancel = mDialog.findViewById(R.id.tvCancel);
        TextView tvOk = mDialog.findViewById(R.id.tvOk);

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
            }
        });

        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback runs before dismiss, so it sees the dialog still showing.
                listener.onOk();
                mDialog.dismiss();
            }
        });

        mDialog.show();
    }
}
