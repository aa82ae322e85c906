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
        boolean expand = arrow.getRotation() == 0;
        arrow.animate().setDuration(DURATION).rotation(expand ? 180 : 0);
        return expand;
    }

    /**
     * Shows the view, growing it from 0 to its content height, then calls listener.
     */
    public static void expand(final View view, final ExpandListener listener) {
        View parent = (View) view.getParent();
        view.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);
        ValueAnimator animator = ValueAnimator.ofInt(0, view.getMeasuredHeight());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                view.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.requestLayout();
                listener.onExpanded();
            }
        });
        animator.setDuration(DURATION);
        animator.start();
    }

    /**
     * Shrinks the view to height 0, then hides it.
     */
    public static void collapse(final View view) {
        ValueAnimator animator = ValueAnimator.ofInt(view.getHeight(), 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                view.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        });
        animator.setDuration(DURATION);
        animator.start();
    }

    /**
     * Smoothly scrolls so that target, a view inside scrollView, comes to the top.
     */
    public static void scrollToView(final NestedScrollView scrollView, final View target) {
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                int top = 0;
                View v = target;
                while (v != null && v != scrollView) {
                    top += v.getTop();
                    v = v.getParent() instanceof View ? (View) v.getParent() : null;
                }
                scrollView.smoothScrollTo(0, top);
            }
        });
    }
}
