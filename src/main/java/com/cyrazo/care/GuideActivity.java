/*
 * A four-page tutorial that lets the user try each control without moving the device. The step
 * field (0..3) selects the title, the intro text and the practice widget. show() rebuilds the
 * whole screen each time step changes. The practice controls only update the result text. step is
 * saved in the instance state, so the current page survives recreation.
 */
package com.cyrazo.care;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class GuideActivity extends Activity {
    /**
     * TITLES and INTRO are indexed by step. They must keep four entries to match the hardcoded "/
     * 4" label and the step == 3 checks.
     */
    private static final String[] TITLES = {"點一下，走一小段", "拖曳搖桿，輕鬆控制", "框住想拿的東西", "想說什麼，都可以"};
    private static final String[] INTRO = {"方向鍵適合慢慢靠近。", "左邊走路，右邊動手臂。放開就停。", "拍一張照片，再拖出一個框。", "輸入文字，或點語音輸入。"};
    /**
     * The Next and Back buttons keep step within 0..3: Back exists only when step > 0, and Next
     * finishes instead of incrementing at 3.
     */
    private int step;
    private TextView result;

    /**
     * The saved step is restored before the first show(), so a recreated activity reopens on the
     * same page.
     */
    @Override public void onCreate(Bundle state) { super.onCreate(state); if (state != null) step = state.getInt("step"); show(); }

    private void show() {
        LinearLayout root = Ui.col(this); root.setPadding(Ui.dp(this, 24), Ui.dp(this, 28), Ui.dp(this, 24), Ui.dp(this, 24)); root.setBackgroundColor(Ui.BG);
        // Padding is recomputed from the system window insets, so content stays clear of the
        // status and navigation bars.
        root.setOnApplyWindowInsetsListener((v, i) -> { v.setPadding(Ui.dp(this, 24), Ui.dp(this, 24) + i.getSystemWindowInsetTop(), Ui.dp(this, 24), Ui.dp(this, 24) + i.getSystemWindowInsetBottom()); return i; });
        getWindow().setStatusBarColor(Ui.BG); getWindow().setNavigationBarColor(Ui.BG); getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        // step is zero-based, so it is shown as step + 1.
        LinearLayout top = Ui.row(this); top.addView(Ui.text(this, "認識 CyraZo  " + (step + 1) + " / 4", 18, Ui.GREEN), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        top.addView(Ui.button(this, "略過", false, this::finish)); root.addView(top); Ui.gap(root, 28);
        root.addView(Ui.bold(this, TITLES[step], 30)); Ui.gap(root, 12); root.addView(Ui.text(this, INTRO[step], 21, Ui.MUTED)); Ui.gap(root, 24);
        LinearLayout box = Ui.card(root); box.addView(Ui.text(this, "在這裡試試看 · CyraZo 不會移動", 16, Ui.MUTED)); Ui.gap(box, 16);
        // A new TextView is created on every show(). The practice lambdas read the field when they
        // run, so they always write to the current page's label.
        result = Ui.text(this, "", 18, Ui.GREEN);
        if (step == 0) { Ui.button(box, "↑ 前進", false, () -> result.setText("學會了！每次點一下，前進一小段。")); Ui.pair(box, Ui.button(this, "← 左轉", false, () -> result.setText("這是左轉。")), Ui.button(this, "右轉 →", false, () -> result.setText("這是右轉。"))); Ui.button(box, "↓ 後退", false, () -> result.setText("這是後退。")); }
        // The joystick's released flag switches the message between the moving and stopped texts.
        if (step == 1) { box.addView(new JoystickView(this, "練習搖桿", (x, y, released) -> result.setText(released ? "放開就停止。" : "移動中，試著放開手指。")), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 230))); }
        // Draws a filled and outlined rounded rectangle plus an arc on a 640x360 bitmap to serve
        // as a practice target for FrameView. A null selection shows the prompt again.
        if (step == 2) { Bitmap b = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888); Canvas c = new Canvas(b); c.drawColor(Ui.BG); Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); p.setColor(Ui.TEAL); c.drawRoundRect(260, 70, 380, 280, 24, 24, p); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(12); p.setColor(Ui.GREEN); c.drawRoundRect(260, 70, 380, 280, 24, 24, p); c.drawArc(340, 100, 430, 235, -90, 180, false, p); FrameView frame = new FrameView(this, sel -> result.setText(sel == null ? "從杯子的一角拖到另一角。" : "框好了！正式操作時，再按「幫我拿這個」。")); frame.setContentDescription("練習框選杯子"); frame.frame(b); box.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 245))); }
        if (step == 3) { box.addView(Ui.text(this, "AI 對話需先完成裝置的 AI 設定。", 17, Ui.MUTED)); Ui.gap(box, 12); box.addView(Ui.field(this, "今天過得好嗎？", true)); Ui.button(box, "練習傳送", false, () -> result.setText("就是這樣！到「對話」頁就能和 CyraZo 聊天。")); Ui.button(box, "打斷 CyraZo", false, () -> result.setText("想換個話題，隨時可以打斷。")); }
        // On the last page the primary button finishes the activity. Otherwise it advances step
        // and rebuilds the screen.
        Ui.gap(box, 16); box.addView(result); Ui.button(root, step == 3 ? "學會了，開始使用" : "下一步", true, () -> { if (step == 3) finish(); else { step++; show(); } });
        if (step > 0) Ui.button(root, "上一步", false, () -> { step--; show(); });
        // root is wrapped in a ScrollView so the tall layout can scroll on small screens.
        ScrollView scroll = new ScrollView(this); scroll.addView(root); Ui.screen(this, scroll);
    }
    @Override protected void onSaveInstanceState(Bundle state) { state.putInt("step", step); super.onSaveInstanceState(state); }
}
