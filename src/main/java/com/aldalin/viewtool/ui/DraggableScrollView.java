/*
 * Scroll view that the finger moves around the screen instead of scrolling its content.
 */
package com.aldalin.viewtool.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

// A log panel that the user drags across the screen with a finger
public class DraggableScrollView extends ScrollView {
    private float offsetX;
    private float offsetY;

    public DraggableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Offset between view and finger in screen coordinates: a view at x 100 touched at
            // rawX 130 gives -30, so a move to rawX 200 puts the view at 170.
            offsetX = getX() - event.getRawX();
            offsetY = getY() - event.getRawY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            setX(event.getRawX() + offsetX);
            setY(event.getRawY() + offsetY);
        }
        return true;
    }
}
