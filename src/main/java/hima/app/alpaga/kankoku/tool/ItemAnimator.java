/*
 * RecyclerView item animator that animates only additions. Change, move and remove return false,
 * which tells RecyclerView there is nothing to run for them. An added row is made fully
 * transparent, then inflated from the zoom_in animator with a bounce interpolator. The animation
 * starts right away in animateAdd rather than in runPendingAnimations, which is empty. When it
 * ends, dispatchAddFinished is called for that row.
 */
package hima.app.alpaga.kankoku.tool;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.animation.BounceInterpolator;

import hima.app.alpaga.kankoku.R;

public class ItemAnimator extends SimpleItemAnimator {
    Context context;

    public ItemAnimator(Context context) {
        this.context = context;
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, int fromLeft, int fromTop, int toLeft, int toTop) {
        return false;
    }

    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        return false;
    }

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        return false;
    }

    /**
     * Nothing is cancelled here, so an add animation already started runs to its end.
     */
    @Override
    public void endAnimation(RecyclerView.ViewHolder item) {

    }

    @Override
    public void endAnimations() {

    }

    @Override
    public boolean isRunning() {
        // Reports false even while an add animation is playing.
        return false;
    }

    @Override
    public boolean animateAdd(final RecyclerView.ViewHolder item) {

        // Nothing else in this class resets alpha, so the row's visibility after this depends on
        // the zoom_in animator resource.
        item.itemView.setAlpha(0f);

        Animator anim=AnimatorInflater.loadAnimator(context, R.animator.zoom_in);
        anim.setInterpolator(new BounceInterpolator());

        anim.setTarget(item.itemView);
        // RecyclerView keeps the row out of recycling until it hears the addition is over.
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                dispatchAddFinished(item);
            }
        });
        anim.start();

        // Returning true signals that an animation was set up for this row; completion is reported
        // by the end listener.
        return true;
    }

    @Override
    public void runPendingAnimations() {

    }
}
