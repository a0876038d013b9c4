/*
 * A circular joystick that follows one finger and reports its position as x, y inside the unit
 * disk. It sends released=false on each move, and released=true once when the finger lifts, the
 * gesture is cancelled or the view is detached. onDraw offsets the knob by the same x, y, so the
 * drawing matches what the listener last received.
 */
package com.cyrazo.care;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

final class JoystickView extends View {
    interface Listener { void change(float x, float y, boolean released); }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Listener listener;
    /**
     * -1 means no finger is tracked. release() uses this to report a release only once.
     */
    private int pointer = -1;
    /**
     * x and y lie in -1..1 and are 0 at rest. Both are reset by release().
     */
    private float x, y;

    JoystickView(Context context, String label, Listener listener) {
        super(context);
        this.listener = listener;
        setContentDescription(label);
        setFocusable(true);
    }

    @Override protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy) - Ui.dp(getContext(), 8);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(isEnabled() ? Ui.TEAL : Ui.LINE);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Ui.dp(getContext(), 1));
        paint.setColor(0x30507A66);
        canvas.drawCircle(cx, cy, r * .68f, paint);
        canvas.drawLine(cx - r * .8f, cy, cx + r * .8f, cy, paint);
        canvas.drawLine(cx, cy - r * .8f, cx, cy + r * .8f, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Ui.GREEN);
        // The knob travels at most 0.55 of the ring radius from the centre.
        canvas.drawCircle(cx + x * r * .55f, cy + y * r * .55f, r * .31f, paint);
        paint.setColor(Ui.WHITE);
        canvas.drawCircle(cx + x * r * .55f, cy + y * r * .55f, Ui.dp(getContext(), 4), paint);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) { pointer = event.getPointerId(0); getParent().requestDisallowInterceptTouchEvent(true); }
        // && binds tighter than ||, so the pointer-id check applies only to ACTION_POINTER_UP.
        // Another finger lifting does not release the stick.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_UP && event.getPointerId(event.getActionIndex()) == pointer) { release(); performClick(); return true; }
        // Events without the tracked pointer are ignored but still consumed.
        int index = event.findPointerIndex(pointer); if (index < 0) return true;
        // Example: in a 400x300 view the radius is 126. A touch at (400,300) gives x 1.587, y
        // 1.190 and distance 1.984, which normalises to (0.8, 0.6).
        float radius = Math.min(getWidth(), getHeight()) * .42f;
        x = (event.getX(index) - getWidth() / 2f) / radius;
        y = (event.getY(index) - getHeight() / 2f) / radius;
        // Clamp to the unit circle, then apply a small dead zone on each axis.
        float distance = (float) Math.sqrt(x * x + y * y);
        if (distance > 1) { x /= distance; y /= distance; }
        // The dead zone is applied after clamping: any axis with a magnitude below 0.12 snaps to
        // 0, so a slightly off-centre drag reports pure x or y.
        if (Math.abs(x) < 0.12) x = 0; if (Math.abs(y) < 0.12) y = 0;
        invalidate(); listener.change(x, y, false);
        return true;
    }

    @Override public boolean performClick() { super.performClick(); return true; }

    /**
     * A listener release is sent only when a pointer was active, so a second call, such as on
     * detach after lifting, does not repeat it.
     */
    void release() { boolean active = pointer != -1; pointer = -1; x = y = 0; invalidate(); if (active) listener.change(0, 0, true); getParent().requestDisallowInterceptTouchEvent(false); }
    /**
     * Detaching while held resets the stick and tells the listener it was released.
     */
    @Override protected void onDetachedFromWindow() { release(); super.onDetachedFromWindow(); }
}
