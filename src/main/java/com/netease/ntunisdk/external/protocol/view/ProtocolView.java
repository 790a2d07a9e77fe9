/*
 * Until both a layout and a dialog are set, touches get the default View handling. After that
 * every touch is consumed, and only a finger lift becomes a character offset.
 */
package com.netease.ntunisdk.external.protocol.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws the current page, a StaticLayout that ProtocolDialog builds, and hands the character
 * offset of a tap in it to the dialog.
 */
public class ProtocolView extends View {
    private StaticLayout mLayout;
    private ProtocolDialog mDialog;

    public ProtocolView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDialog(ProtocolDialog dialog) {
        mDialog = dialog;
    }

    public void setLayout(StaticLayout layout) {
        mLayout = layout;
        // invalidate schedules onDraw so the new page shows at once.
        invalidate();
    }

    public StaticLayout getLayout() {
        return mLayout;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mLayout != null) {
            // Drawn from the view's top-left origin with no padding, so touch coordinates map
            // straight onto the layout.
            mLayout.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mLayout == null || mDialog == null) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // getLineForVertical clamps a y below the text to the last line, and
            // getOffsetForHorizontal picks the nearest character, so a lift under the text still
            // yields an offset.
            int line = mLayout.getLineForVertical((int) event.getY());
            mDialog.handleLinkClick(mLayout.getOffsetForHorizontal(line, event.getX()));
        }
        // Returning true keeps the gesture, so ACTION_UP arrives; returning false on ACTION_DOWN
        // would stop the later events.
        return true;
    }
}
