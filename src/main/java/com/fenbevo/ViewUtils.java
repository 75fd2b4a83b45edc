package com.fenbevo;

import android.view.View;
import android.view.ViewTreeObserver;

public class ViewUtils {

    /** Runs the runnable once, just before the view is next drawn; drawFrame is what that pre-draw answers. */
    public static void doOnPreDraw(final View view, final boolean drawFrame, final Runnable runnable) {
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                runnable.run();
                return drawFrame;
            }
        });
    }
}
