/*
 * A view that letterboxes a camera bitmap and lets the user drag a box over it, then reports that
 * box to a listener. sx/sy and ex/ey hold the drag corners in view pixels, drawing is true while
 * the finger is down, and selected is true after a large enough box is released. onDraw and
 * onTouchEvent both call fit() first, so the image rectangle always matches the current view size.
 * frame() and clear() drop any finished box, and the listener hears null whenever a reported box
 * stops being valid.
 */
package com.cyrazo.care;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

final class FrameView extends View {
    /**
     * The listener receives {left, top, right, bottom} in 0..1 image coordinates, or null when
     * there is no valid box.
     */
    interface Listener { void selected(float[] normalizedBox); }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF imageRect = new RectF();
    private Listener listener;
    private Bitmap bitmap;
    /**
     * sx/sy always lie inside imageRect, because ACTION_DOWN outside it is rejected; later events
     * clamp ex/ey into it.
     */
    private float sx, sy, ex, ey;
    private boolean drawing, selected;

    FrameView(Context c, Listener l) {
        super(c);
        listener = l;
        setContentDescription("相機影像，拖曳框選目標");
        setBackground(Ui.bg(Ui.INK, Ui.dp(c, 18)));
    }

    /**
     * A new image invalidates a box that was drawn on the old one. The listener is told null only
     * if a finished box had been reported.
     */
    void frame(Bitmap b) { bitmap = b; if (selected) listener.selected(null); selected = false; drawing = false; invalidate(); }
    void clear() { bitmap = null; if (selected) listener.selected(null); selected = false; invalidate(); }

    // Letterboxes the bitmap into the view, keeping its aspect ratio.
    private void fit() {
        imageRect.set(0, 0, 0, 0);
        if (bitmap == null) return;
        // Example: a 1000x500 view and a 640x360 bitmap give scale min(1.5625, 1.389) = 1.389, so
        // the image is 888.9x500 and sits at x 55.6..944.4.
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float w = bitmap.getWidth() * scale, h = bitmap.getHeight() * scale;
        imageRect.set((getWidth() - w) / 2f, (getHeight() - h) / 2f, (getWidth() + w) / 2f, (getHeight() + h) / 2f);
    }

    @Override protected void onDraw(Canvas canvas) {
        fit();
        if (bitmap == null) {
            paint.setColor(0xFFBFD2C7);
            paint.setTextSize(Ui.dp(getContext(), 15));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("點擊「取得影像」查看 CyraZo 的視野", getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        // A null source rect draws the whole bitmap, scaled into imageRect.
        canvas.drawBitmap(bitmap, null, imageRect, paint);
        if (drawing || selected) {
            // min/max ordering lets the user drag in any direction and still get a proper
            // rectangle.
            float left = Math.min(sx, ex), right = Math.max(sx, ex), top = Math.min(sy, ey), bottom = Math.max(sy, ey);
            paint.setColor(0x3354F5B4);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(left, top, right, bottom, paint);
            paint.setColor(0xFF7FFFC2);
            paint.setStrokeWidth(Ui.dp(getContext(), 2.5f));
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(left, top, right, bottom, paint);
            // The style is set back to FILL so that the text drawn on the next empty frame uses a
            // fill.
            paint.setStyle(Paint.Style.FILL);
        }
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // Returning false declines the gesture, so its later events do not come here.
        if (bitmap == null || !isEnabled()) return false;
        fit();
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Touches in the letterbox bands do not start a box.
            if (!imageRect.contains(e.getX(), e.getY())) return false;
            sx = ex = e.getX(); sy = ey = e.getY(); drawing = true; selected = false; listener.selected(null);
            // This stops a scrolling parent, such as the ScrollView in GuideActivity, from taking
            // over the drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        } else if (drawing) {
            ex = Math.max(imageRect.left, Math.min(imageRect.right, e.getX()));
            ey = Math.max(imageRect.top, Math.min(imageRect.bottom, e.getY()));
            if (e.getActionMasked() == MotionEvent.ACTION_CANCEL) { drawing = false; selected = false; listener.selected(null); getParent().requestDisallowInterceptTouchEvent(false); }
            else if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                // Both sides must exceed the Ui.dp(..., 8) threshold. A tap or a thin line ends
                // with no selection and a null callback.
                drawing = false; selected = Math.abs(ex - sx) > Ui.dp(getContext(), 8) && Math.abs(ey - sy) > Ui.dp(getContext(), 8);
                if (!selected) listener.selected(null);
                // Example: imageRect left 55.6, top 0, size 888.9x500, and a drag from (500,400)
                // to (300,100) gives {0.275, 0.2, 0.5, 0.8}.
                if (selected) listener.selected(normalize(sx, sy, ex, ey, imageRect.left, imageRect.top, imageRect.width(), imageRect.height()));
                getParent().requestDisallowInterceptTouchEvent(false);
                performClick();
            }
        }
        invalidate();
        return true;
    }

    // Converts a drag box to {left, top, right, bottom} in 0..1 image coordinates.
    static float[] normalize(float sx, float sy, float ex, float ey, float left, float top, float width, float height) {
        // Each edge is offset by the image origin, divided by the image size, then clamped to
        // 0..1. Corners are reordered with min/max, so the argument order of start and end does
        // not matter.
        return new float[] {
            Math.max(0f, Math.min(1f, (Math.min(sx, ex) - left) / width)),
            Math.max(0f, Math.min(1f, (Math.min(sy, ey) - top) / height)),
            Math.max(0f, Math.min(1f, (Math.max(sx, ex) - left) / width)),
            Math.max(0f, Math.min(1f, (Math.max(sy, ey) - top) / height))
        };
    }

    /**
     * This is called on ACTION_UP so that accessibility services see the gesture as a click.
     */
    @Override public boolean performClick() { super.performClick(); return true; }
}
