/*
 * Draws one small View for each page of a ViewPager's adapter and highlights the selected one.
 * setViewPager builds the marks from the adapter's count, registers the page listener and replays
 * the current page. The listener gives the previous mark the unselected drawable and the reverse
 * animation, then gives the new mark the selected drawable and the forward animation.
 * mLastPosition is the state they share, and -1 means no mark is chosen yet.
 */
package com.fenbevo.indicator;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import com.fenvilin.keyboard.plugin.emojistyle.nfb.R;

/** A row of marks, one for each page of a ViewPager; the current page's mark stands out. */
public class ViewpageIndicator extends LinearLayout {
    /**
     * This is in dp and is the default for width, height and margin; dip2px turns it into pixels.
     */
    static final int DEFAULT_INDICATOR_SIZE = 5;

    int mIndicatorMargin;
    int mIndicatorWidth;
    int mIndicatorHeight;
    int mAnimatorResId;
    int mAnimatorReverseResId;
    int mIndicatorBackgroundResId;
    int mIndicatorUnselectedBackgroundResId;
    int mLastPosition = -1;

    public ViewpageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewpageIndicator);
        int defSize = dip2px(DEFAULT_INDICATOR_SIZE);
        mIndicatorWidth = a.getDimensionPixelSize(R.styleable.ViewpageIndicator_ci_width, defSize);
        mIndicatorHeight = a.getDimensionPixelSize(R.styleable.ViewpageIndicator_ci_height, defSize);
        mIndicatorMargin = a.getDimensionPixelSize(R.styleable.ViewpageIndicator_ci_margin, defSize);
        mAnimatorResId = a.getResourceId(R.styleable.ViewpageIndicator_ci_animator, R.animator.scale_with_alpha);
        // A value of 0 means no reverse animator is set, so startAnimator runs the forward one
        // backward through its interpolator.
        mAnimatorReverseResId = a.getResourceId(R.styleable.ViewpageIndicator_ci_animator_reverse, 0);
        mIndicatorBackgroundResId = a.getResourceId(R.styleable.ViewpageIndicator_ci_drawable, R.drawable.white_radius);
        // When no unselected drawable is given, both states use the same background and only the
        // animation tells them apart.
        mIndicatorUnselectedBackgroundResId = a.getResourceId(R.styleable.ViewpageIndicator_ci_drawable_unselected,
                mIndicatorBackgroundResId);
        setOrientation(a.getInt(R.styleable.ViewpageIndicator_ci_orientation, HORIZONTAL));
        setGravity(a.getInt(R.styleable.ViewpageIndicator_ci_gravity, Gravity.CENTER));
        a.recycle();
    }

    public void setViewPager(ViewPager viewPager) {
        // The reset keeps the onPageSelected call below from being skipped as a repeat of a
        // position from an earlier pager.
        mLastPosition = -1;
        createIndicators(viewPager.getAdapter());
        // Removing the listener first keeps repeated setViewPager calls on the same pager from
        // adding it twice.
        viewPager.removeOnPageChangeListener(mPageChangeListener);
        viewPager.addOnPageChangeListener(mPageChangeListener);
        mPageChangeListener.onPageSelected(viewPager.getCurrentItem());
    }

    final ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // Positions without a mark, such as 5 when only 3 marks were built, are ignored, as is
            // re-selecting the current one.
            if (position == mLastPosition || position >= getChildCount()) {
                return;
            }
            if (mLastPosition >= 0) {
                View last = getChildAt(mLastPosition);
                last.setBackgroundResource(mIndicatorUnselectedBackgroundResId);
                startAnimator(last, true);
            }
            View current = getChildAt(position);
            current.setBackgroundResource(mIndicatorBackgroundResId);
            startAnimator(current, false);
            mLastPosition = position;
        }
    };

    void createIndicators(PagerAdapter adapter) {
        removeAllViews();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            View indicator = new View(getContext());
            indicator.setBackgroundResource(mIndicatorUnselectedBackgroundResId);
            LayoutParams lp = new LayoutParams(mIndicatorWidth, mIndicatorHeight);
            lp.leftMargin = lp.rightMargin = mIndicatorMargin;
            addView(indicator, lp);
            // end() jumps the reverse animation straight to its final values, so each new mark
            // starts in the unselected look without visible movement.
            startAnimator(indicator, true).end();
        }
    }

    /** Plays the mark's animator, or its reverse where the mark loses the page. */
    Animator startAnimator(View target, boolean reverse) {
        Animator animator;
        if (reverse && mAnimatorReverseResId != 0) {
            animator = AnimatorInflater.loadAnimator(getContext(), mAnimatorReverseResId);
        } else {
            animator = AnimatorInflater.loadAnimator(getContext(), mAnimatorResId);
            if (reverse) {
                // The interpolator maps progress t to 1 - t, so the animator runs backward; for
                // example, t = 0.25 gives 0.75.
                animator.setInterpolator(new Interpolator() {
                    @Override
                    public float getInterpolation(float value) {
                        return Math.abs(1.0f - value);
                    }
                });
            }
        }
        animator.setTarget(target);
        animator.start();
        return animator;
    }

    int dip2px(float dpValue) {
        // This rounds to the nearest pixel: 5dp at density 2.0 gives 10 + 0.5 = 10.5, which is
        // cast to 10, and at density 1.5 gives 7.5 + 0.5 = 8.
        return (int) (dpValue * getResources().getDisplayMetrics().density + 0.5f);
    }
}
