package app.map.marker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.widget.NestedScrollView;

/**
 * Expand and collapse animations for a foldable section and its arrow button.
 */
public final class ViewAnimations {

    private static final long DURATION = 250;

    private ViewAnimations() {
    }

    public interface ExpandListener {
        void onExpanded();
    }

    /**
     * Turns the arrow half a circle. Returns true when it now points to "expanded" (180°), false
     * when it is back at 0°, which means collapsed.
     */
    public static boolean toggleArrow(View arrow) {
        // The angle must be exactly 0 to expand. A tap during a turn reads an angle in between, so
        // the arrow turns back to 0 (collapsed).
        boolean expand = arrow.getRotation() == 0;
        // A new rotation replaces a turn that is still running.
        arrow.animate().setDuration(DURATION).rotation(expand ? 180 : 0);
        return expand;
    }

    /**
     * Shows the view, growing it from 0 to its content height, then calls listener.
     */
    public static void expand(final View view, final ExpandListener listener) {
        View parent = (View) view.getParent();
        // Measured at the parent's exact width with unbounded height, which gives the full content
        // height. The parent must already be laid out, or its width is 0.
        view.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The height is set to 0 before the view becomes visible, so it never appears at full size
        // first.
        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);
        animateHeight(view, 0, view.getMeasuredHeight(), new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Back to WRAP_CONTENT, so later content changes resize the view.
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.requestLayout();
                listener.onExpanded();
            }
        });
    }

    /**
     * Shrinks the view to height 0, then hides it.
     */
    public static void collapse(final View view) {
        // Starts from the height currently drawn, so it also works on a view that is partly
        // expanded.
        animateHeight(view, view.getHeight(), 0, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
                // Reset while the view is GONE so that the next expand measures its content again.
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        });
    }

    /** Animates the view's height from one value to another; end runs when it is done. */
    private static void animateHeight(final View view, int from, int to, AnimatorListenerAdapter end) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                view.requestLayout();
            }
        });
        animator.addListener(end);
        animator.setDuration(DURATION);
        animator.start();
    }

    /**
     * Smoothly scrolls so that target, a view inside scrollView, comes to the top.
     */
    public static void scrollToView(final NestedScrollView scrollView, final View target) {
        // Posted so that the layout is done before the positions are read.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                int top = 0;
                View v = target;
                // getTop is relative to the parent, so the tops are summed up to the scroll view.
                while (v != null && v != scrollView) {
                    top += v.getTop();
                    v = v.getParent() instanceof View ? (View) v.getParent() : null;
                }
                scrollView.smoothScrollTo(0, top);
            }
        });
    }
}
