/*
 * An AppCompatEditText with only the constructor used for inflation from XML, so it can't be
 * created in code from a context alone.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The app's text field.
 */
public class FLEditText extends AppCompatEditText {
    public FLEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
