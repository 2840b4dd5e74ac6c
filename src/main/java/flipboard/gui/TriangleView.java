/*
 * Draws a triangle that fills its bounds and points at the middle of its left edge, in the colour
 * given to setColor.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A solid triangle pointing left, across its height: the tip of a speech bubble whose box is on
 * its right (the caption field, next to the avatar).
 */
public class TriangleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public TriangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path is rebuilt on every draw from the current size, so it follows any resize: a
        // 20x40 view gives the points (20,0), (0,20) and (20,40).
        path.reset();
        path.moveTo(getWidth(), 0);
        path.lineTo(0, getHeight() / 2f);
        path.lineTo(getWidth(), getHeight());
        path.close();
        canvas.drawPath(path, paint);
    }
}
