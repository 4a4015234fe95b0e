// Stand-in for the Android-SpinKit library, which no registry here serves:
// a plain indeterminate spinner with the one constructor that inflating the layout calls.
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SpinKitView extends ProgressBar {

    /**
     * The library view reads its style and colour attributes to draw an animated sprite; this one
     * ignores them.
     */
    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
