/*
 * Passes the platform's horizontal progress bar style attribute as the default style, so the bar
 * draws horizontally without a style in the layout.
 */
package co.calnodor.scanner.model.materialprogressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar.
 */
public class MaterialProgressBar extends ProgressBar {

    public MaterialProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }
}
