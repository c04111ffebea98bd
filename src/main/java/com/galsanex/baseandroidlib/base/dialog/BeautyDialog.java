/*
 * Builds the whole dialog in code: a coloured header row with an icon and the title, a padded
 * message, and a right-aligned row holding Cancel and a styled positive button, stacked vertically
 * on white. Each button only calls the listener with the title and does not dismiss the dialog, so
 * closing it is left to the listener or the caller.
 */
package com.galsanex.baseandroidlib.base.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * A dialog with a coloured header (icon and title), a message and two buttons. Both buttons hand
 * the dialog's title to the listener, so one listener can serve several dialogs.
 */
public class BeautyDialog extends Dialog {

    public interface BeautyDialogListener {
        void onPositiveClick(String title);

        void onNegativeClick(String title);
    }

    public BeautyDialog(Context context, BeautyDialogListener listener, String title, int titleColorRes,
                        int headerColorRes, int iconRes, int buttonBackgroundRes, String buttonText,
                        int buttonTextColor, String message, float iconSize, float headerHeight,
                        float buttonWidth) {
        super(context);
        // Drops the platform title bar because the header row draws the title; it has to be called
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 16dp converted to pixels; at a density of 2.0 this gives 32 px.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(padding, 0, padding, 0);
        header.setBackgroundColor(ContextCompat.getColor(context, headerColorRes));
        ImageView icon = new ImageView(context);
        icon.setImageResource(iconRes);
        // iconSize, headerHeight and buttonWidth are cast straight to int, so they are taken as
        // pixels rather than dp, and 48.7 becomes 48.
        header.addView(icon, new LinearLayout.LayoutParams((int) iconSize, (int) iconSize));
        TextView titleView = new TextView(context);
        titleView.setText(title);
        // TextView reads this size in sp.
        titleView.setTextSize(20);
        titleView.setPadding(padding, 0, 0, 0);
        titleView.setTextColor(ContextCompat.getColor(context, titleColorRes));
        header.addView(titleView);

        TextView messageView = new TextView(context);
        messageView.setText(message);
        messageView.setPadding(padding, padding, padding, padding);

        Button negative = new Button(context);
        negative.setText(android.R.string.cancel);
        negative.setOnClickListener(v -> listener.onNegativeClick(title));
        Button positive = new Button(context);
        positive.setText(buttonText);
        // buttonTextColor is used as a colour value as given, unlike titleColorRes and
        // headerColorRes, which are resource ids resolved through ContextCompat.
        positive.setTextColor(buttonTextColor);
        positive.setBackgroundResource(buttonBackgroundRes);
        positive.setOnClickListener(v -> listener.onPositiveClick(title));
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        buttons.setPadding(padding, 0, padding, padding);
        buttons.addView(negative);
        buttons.addView(positive, new LinearLayout.LayoutParams((int) buttonWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        // The header fills the full width at exactly headerHeight pixels.
        root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) headerHeight));
        root.addView(messageView);
        root.addView(buttons);
        setContentView(root);
    }
}
