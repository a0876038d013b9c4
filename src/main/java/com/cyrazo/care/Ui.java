/*
 * Static helpers that build Android views in code, sharing one ARGB palette and converting dp
 * sizes to pixels through dp. Helpers that take a Context return a styled view that is not yet
 * attached to anything. Helpers that take a LinearLayout parent create the view, add it to that
 * parent with their own layout params, and, where useful, return it so more children can be added.
 * screen places a caller's ScrollView inside an inset-padded root column and makes that root the
 * activity's content view.
 */
package com.cyrazo.care;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;

final class Ui {
    static final int INK = 0xff173b35, MUTED = 0xff526b61, LINE = 0xffe2e7df;
    static final int BG = 0xfffcf8f0, WHITE = 0xffffffff;
    static final int TEAL = 0xffd9ebe1, GREEN = 0xff145e4d, ALERT = 0xffa04533;

    /**
     * Multiplies by the display density and rounds to whole pixels, so 18 dp at density 2.0 gives
     * 36 px.
     */
    static int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /**
     * The radius r is in pixels, so callers pass a dp(...) result to get a radius that scales with
     * density.
     */
    static GradientDrawable bg(int c, int r) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(c);
        g.setCornerRadius(r);
        return g;
    }

    static LinearLayout col(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    static TextView text(Context c, String s, float sp, int color) {
        TextView t = new TextView(c);
        t.setText(s);
        // The size is in sp and is raised to at least 16, so a request for 14 still renders at 16.
        t.setTextSize(Math.max(16, sp));
        t.setTextColor(color);
        t.setFontFeatureSettings("kern");
        // Adds 3 dp of extra spacing between lines and leaves the line-height multiplier at 1.
        t.setLineSpacing(dp(c, 3), 1f);
        return t;
    }

    static TextView bold(Context c, String s, float sp) {
        TextView t = text(c, s, sp, INK);
        t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return t;
    }

    /**
     * Adds a 1 px wide spacer of h dp height, giving vertical space in a vertical column.
     */
    static void gap(LinearLayout p, int h) {
        View v = new View(p.getContext());
        p.addView(v, new LinearLayout.LayoutParams(1, dp(p.getContext(), h)));
    }

    /**
     * Builds a white, rounded column with 18 dp padding, adds it full width to p with a 14 dp
     * bottom margin, and returns it for the caller to fill.
     */
    static LinearLayout card(LinearLayout p) {
        Context c = p.getContext();
        LinearLayout card = col(c);
        int pad = dp(c, 18);
        card.setPadding(pad, pad, pad, pad);
        card.setBackground(bg(WHITE, dp(c, 22)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(c, 14);
        p.addView(card, lp);
        return card;
    }

    static Button button(Context c, String label, boolean primary, Runnable action) {
        Button b = new Button(c);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(18);
        b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // A primary button has white text on green, and any other button has green text on teal.
        b.setTextColor(primary ? WHITE : GREEN);
        b.setBackground(bg(primary ? GREEN : TEAL, dp(c, 15)));
        // Both minimums are set because TextView and View each apply their own minimum height, so
        // setting both keeps the button at least 56 dp tall.
        b.setMinHeight(dp(c, 56));
        b.setMinimumHeight(dp(c, 56));
        b.setPadding(dp(c, 14), dp(c, 8), dp(c, 14), dp(c, 8));
        b.setContentDescription(label);
        // The click listener ignores the clicked view and runs the given action.
        b.setOnClickListener(v -> action.run());
        return b;
    }

    static Button button(LinearLayout p, String label, boolean primary, Runnable a) {
        Button b = button(p.getContext(), label, primary, a);
        // This variant adds the button to p full width at a fixed 58 dp height, with a 10 dp gap
        // above it.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(p.getContext(), 58));
        lp.topMargin = dp(p.getContext(), 10);
        p.addView(b, lp);
        return b;
    }

    static void pair(LinearLayout p, Button a, Button b) {
        LinearLayout r = row(p.getContext());
        // Each button gets zero width and weight 1, so the two split the row equally. The 5 dp
        // margin on each inner side leaves a 10 dp gap between them.
        LinearLayout.LayoutParams la = new LinearLayout.LayoutParams(0, dp(p.getContext(), 56), 1f);
        la.rightMargin = dp(p.getContext(), 5);
        r.addView(a, la);
        LinearLayout.LayoutParams lb = new LinearLayout.LayoutParams(0, dp(p.getContext(), 56), 1f);
        lb.leftMargin = dp(p.getContext(), 5);
        r.addView(b, lb);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(p.getContext(), 10);
        p.addView(r, lp);
    }

    static EditText field(Context c, String hint, boolean multiline) {
        EditText e = new EditText(c);
        e.setTextSize(19);
        e.setTextColor(INK);
        e.setHintTextColor(MUTED);
        e.setHint(hint);
        e.setContentDescription(hint);
        // Multiline fields are allowed to wrap, and all other fields stay on one line. The hint
        // also serves as the accessibility description.
        e.setSingleLine(!multiline);
        e.setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12));
        e.setBackground(bg(BG, dp(c, 14)));
        return e;
    }

    static void screen(Activity activity, ScrollView scroll) {
        // The root pads itself by the system window insets so the content
        // stays clear of the status and navigation bars.
        LinearLayout root = col(activity);
        root.setBackgroundColor(BG);
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
            // Consuming the insets keeps the scroll view from padding for the system bars a second
            // time.
            return insets.consumeSystemWindowInsets();
        });
        // Stretches the scroll content to the full viewport height when the content is shorter
        // than the screen.
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(BG);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(root);
    }

    static void product(LinearLayout p, int height) {
        Context c = p.getContext();
        // Any failure while opening or decoding the asset is swallowed. Because addView runs last,
        // p is then left unchanged.
        try {
            ImageView image = new ImageView(c);
            try (InputStream in = c.getAssets().open("cyrazo-v2-product.png")) {
                image.setImageDrawable(Drawable.createFromStream(in, null));
            }
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setContentDescription("CyraZo 陪伴機器人");
            p.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(c, height)));
        } catch (Exception ignored) {}
    }

    static void enabled(View v, boolean enabled) {
        v.setEnabled(enabled);
        // Disabled views are also drawn at 38% opacity so they look inactive.
        v.setAlpha(enabled ? 1f : .38f);
    }
}
