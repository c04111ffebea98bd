/*
 * Builds the policy dialog in code each time show is called: an icon, the formatted policy text in
 * a scroll view that takes the remaining height, and an Agree button that calls the listener and
 * then closes the dialog.
 */
package com.galsanex.baseandroidlib.custom.dialog;

import android.content.Context;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galsanex.baseandroidlib.base.dialog.BaseDialog;

/**
 * Shows the privacy policy, built from the app's and the company's details, with an Agree button.
 */
public class PolicyDialog extends BaseDialog {
    /**
     * Positional placeholders: %1$s is the app name (used twice), %2$s the company, %3$s the date
     * and %4$s the email, matching the argument order in show.
     */
    private static final String POLICY = "Privacy policy of %1$s\n\n"
            + "%1$s is made by %2$s. The screenshots it takes are saved in the Pictures folder of "
            + "this device and are not sent anywhere. It asks for storage access to save and list "
            + "them, for the permission to draw over other apps to show its bubble and preview, "
            + "and for your consent each time before it captures the screen.\n\n"
            + "This policy is effective from %3$s. Questions: %4$s";

    public interface IPolicyDialogListener {
        void onAgreeClick();
    }

    public PolicyDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Every call builds a new view tree and replaces the dialog's content before showing it.
     */
    public void show(int iconRes, String company, String appName, String date, String email, IPolicyDialogListener listener) {
        int padding = (int) (16 * getContext().getResources().getDisplayMetrics().density);
        ImageView icon = new ImageView(getContext());
        icon.setImageResource(iconRes);
        TextView text = new TextView(getContext());
        text.setText(String.format(POLICY, appName, company, date, email));
        ScrollView scroll = new ScrollView(getContext());
        scroll.addView(text);
        Button agree = new Button(getContext());
        agree.setText("Agree");
        agree.setOnClickListener(v -> {
            // The listener runs before dismiss, so it is called while the dialog is still showing.
            listener.onAgreeClick();
            dismiss();
        });

        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(padding, padding, padding, padding);
        root.addView(icon);
        // A height of 0 with weight 1 lets the scroll view take whatever height the icon and
        // button leave, so long text scrolls while Agree stays visible.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(agree);
        setContentView(root);
        show();
    }
}
