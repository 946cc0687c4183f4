/*
 * Shows a plain alert with the message and one OK button; its null listener means the click just
 * closes the dialog.
 */
package com.mirabex.tunekast3.utils;

import android.app.AlertDialog;
import android.content.Context;

import com.mirabex.tunekast3.R;

public class DialogUtils {

    public static void showMessageBox(Context context, String message) {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(R.string.ok_button, null).show();
    }
}
