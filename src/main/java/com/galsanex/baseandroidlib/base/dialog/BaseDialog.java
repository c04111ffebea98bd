package com.galsanex.baseandroidlib.base.dialog;

import android.app.Dialog;
import android.content.Context;

public class BaseDialog extends Dialog {

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * The view with this id, in the content already set, closes the dialog when clicked.
     */
    public void setCloseDialogViewId(int id) {
        findViewById(id).setOnClickListener(v -> dismiss());
    }
}
