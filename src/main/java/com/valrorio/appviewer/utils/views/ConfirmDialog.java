/*
 * Builds every dialog with the platform AlertDialog or ProgressDialog classes from only a Context
 * and strings. The caller decides when each one is shown and dismissed. Only the confirmation
 * dialog calls back into app code, through OnConfirmListener.
 */
package com.valrorio.appviewer.utils.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Factories for the app's dialogs: a confirmation with a cancel button, a message with an OK
 * button and an indeterminate progress dialog. The dialogs are returned unshown.
 */
public class ConfirmDialog {

    /**
     * Runs from the positive button's click and gets the dialog and button index exactly as the
     * platform listener received them.
     */
    public interface OnConfirmListener {
        void onConfirm(DialogInterface dialog, int which);
    }

    /**
     * The listener runs only when the confirm button is pressed. The cancel button has no
     * listener, so it just closes the dialog.
     */
    public static Dialog create(Context context, String title, String message, String confirmLabel, final OnConfirmListener listener) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(confirmLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirm(dialog, which);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * The OK button has no listener and only closes the dialog, so nothing reports that the
     * message was seen.
     */
    public static Dialog createMessageDialog(Context context, String title, String message) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /**
     * Indeterminate mode sets no progress value, so the dialog spins until the caller dismisses
     * it.
     */
    public static ProgressDialog createProgressDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setMessage(message);
        return dialog;
    }
}
