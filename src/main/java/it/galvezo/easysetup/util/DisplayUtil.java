/*
 * Resizes a button's compound drawables so each fits inside the button's padded area. Top and
 * bottom icons leave room for the text, and each icon is then reduced to 90 percent.
 */
package it.galvezo.easysetup.util;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.view.Gravity;
import android.widget.Button;

public class DisplayUtil {

    static public void scaleButtonDrawables(Button button) {
        Drawable[] drawables = button.getCompoundDrawables();

        // Needs a button that has already been laid out: before layout the width and height are 0,
        // so every drawable gets zero bounds.
        float btnWidth = button.getWidth() - button.getPaddingLeft() - button.getPaddingRight();
        float btnHeight = button.getHeight() - button.getPaddingTop() - button.getPaddingBottom();

        for (int i = 0; i < drawables.length; ++i) {
            if (drawables[i] == null) {
                continue;
            }
            else if (drawables[i] instanceof ScaleDrawable) {
                drawables[i].setLevel(1);
            }

            int drawableWidth = drawables[i].getIntrinsicWidth();
            int drawableHeight = drawables[i].getIntrinsicHeight();

            // Indices follow the getCompoundDrawables order left, top, right, bottom; top and
            // bottom icons share the height with the text, so 1.3 times the text size is reserved
            // for it.
            double textHeight = (i == 1 || i == 3) ? button.getTextSize() * 1.3 : 0;

            double ratioWidth = btnWidth / drawableWidth;
            double ratioHeight = (btnHeight - textHeight) / drawableHeight;
            // The smaller ratio keeps the aspect ratio, e.g. an inner area of 200x100, a top icon
            // of 50x50 and text size 20: min(4, 74/50) × 0.9 = 1.332, so the bounds become 66x66.
            double ratio = Math.min(ratioHeight, ratioWidth);
            ratio *= 0.9;

            drawables[i].setBounds(0, 0, (int) ((double) drawableWidth * ratio), (int) ((double) drawableHeight * ratio));

            ScaleDrawable scaleDrawable = new ScaleDrawable(drawables[i], Gravity.NO_GRAVITY, drawables[i].getIntrinsicWidth(), drawables[i].getIntrinsicHeight());

            // Only the wrapped drawable is installed, so the icon shows at the bounds set above;
            // the other sides are set again from the original array on each pass.
            if (i == 0) {
                // left
                button.setCompoundDrawables(scaleDrawable.getDrawable(), drawables[1], drawables[2], drawables[3]);
            } else if (i == 1) {
                // top
                button.setCompoundDrawables(drawables[0], scaleDrawable.getDrawable(), drawables[2], drawables[3]);
            } else if (i == 2) {
                // right
                button.setCompoundDrawables(drawables[0], drawables[1], scaleDrawable.getDrawable(), drawables[3]);
            } else {
                // bottom
                button.setCompoundDrawables(drawables[0], drawables[1], drawables[2], scaleDrawable.getDrawable());
            }
        }

    }
}
