/*
 * Animates in-place changes of room list rows: the row background fades from its old color to its
 * new one while the room name flips over, showing the old text and then the new. Before and after
 * each layout, a snapshot records each holder's background color and name text. animateChange
 * builds an animator set from the two snapshots and keeps it in a map keyed by holder, so a later
 * change on the same holder can cancel the earlier one.
 */
package uno.intersoft.maslinapartner.views.ui_widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;

import uno.intersoft.maslinapartner.views.adapters.RoomRecyclerAdapter;

public class RoomAdapterItemAnimator extends DefaultItemAnimator
{
    /**
     * Holds the running change per holder; an entry is removed in the set's end listener, which
     * also runs when the set is cancelled.
     */
    HashMap<RecyclerView.ViewHolder, AnimatorInfo> animatorMap = new HashMap<RecyclerView.ViewHolder, AnimatorInfo>();

    @Override
    public ItemHolderInfo recordPreLayoutInformation(RecyclerView.State state, RecyclerView.ViewHolder viewHolder, int changeFlags, List<Object> payloads)
    {
        // Captures the row as it looked before the change, so the animation can start from the old
        // color and text.
        ItemHolderInfo info = new ColorTextInfo();
        info.setFrom(viewHolder);

        return info;
    }

    @Override
    public ItemHolderInfo recordPostLayoutInformation(RecyclerView.State state, RecyclerView.ViewHolder viewHolder)
    {
        ItemHolderInfo info = new ColorTextInfo();
        info.setFrom(viewHolder);

        return info;
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, ItemHolderInfo preInfo, ItemHolderInfo postInfo)
    {
        // Every holder passed here is cast to MyViewHolder, so a change on any other holder type
        // throws ClassCastException.
        RoomRecyclerAdapter.MyViewHolder holder = (RoomRecyclerAdapter.MyViewHolder) newHolder;
        // A change still running on this holder is cancelled first, so it no longer writes its
        // text or ends the change while this one runs.
        if(animatorMap.containsKey(newHolder))
        {
            animatorMap.get(newHolder).overallAnim.cancel();
        }
        ColorTextInfo preColorTextInfo = (ColorTextInfo) preInfo;
        ColorTextInfo postColorTextInfo = (ColorTextInfo) postInfo;

        // Drives setBackgroundColor on the row, blending the two colors through ArgbEvaluator for
        // 400 ms.
        ObjectAnimator colorAnimator = ObjectAnimator.ofObject(holder.itemView,
                "backgroundColor", new ArgbEvaluator(), preColorTextInfo.color, postColorTextInfo.color);
        colorAnimator.setDuration(400);

        // Flip the room name out, swap the text, then flip it back in
        ObjectAnimator rotateOut = ObjectAnimator.ofFloat(holder.tvRoomName, View.ROTATION_X, 0, 90);
        // Starting at -90 makes the new text enter edge-on from the opposite side; both rotations
        // use the default duration of 300 ms each, so the flip outlasts the color fade.
        ObjectAnimator rotateIn = ObjectAnimator.ofFloat(holder.tvRoomName, View.ROTATION_X, -90, 0);
        rotateOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation)
            {
                // By now the view is already bound to the new data, so the old text is put back
                // for the first half of the flip.
                holder.tvRoomName.setText(preColorTextInfo.text);
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                // The text is swapped at 90 degrees, when the view is edge-on and the swap cannot
                // be seen.
                holder.tvRoomName.setText(postColorTextInfo.text);
            }
        });

        AnimatorSet rotateSet = new AnimatorSet();
        rotateSet.playSequentially(rotateOut, rotateIn);

        AnimatorSet animatorSet = new AnimatorSet();
        // The combined set ends only when the longer child, the 600 ms flip, ends.
        animatorSet.playTogether(colorAnimator, rotateSet);

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                // Tells RecyclerView the change is done; this also runs on cancel, so a cancelled
                // change is still reported as finished.
                dispatchAnimationFinished(newHolder);
                animatorMap.remove(newHolder);
            }
        });

        animatorMap.put(newHolder, new AnimatorInfo(animatorSet, colorAnimator, null, rotateOut, rotateIn));
        animatorSet.start();

        return super.animateChange(oldHolder, newHolder, preInfo, postInfo);
    }

    private class ColorTextInfo extends ItemHolderInfo
    {
        int color;
        String text;

        @Override
        public ItemHolderInfo setFrom(RecyclerView.ViewHolder holder)
        {
            if(holder instanceof RoomRecyclerAdapter.MyViewHolder)
            {
                RoomRecyclerAdapter.MyViewHolder myHolder = (RoomRecyclerAdapter.MyViewHolder)holder;

                // This cast requires the row background to be a plain ColorDrawable; any other
                // drawable throws ClassCastException.
                color = ((ColorDrawable)myHolder.itemView.getBackground()).getColor();
                // The cast requires getText to return a String; styled text such as a Spannable
                // would throw.
                text = (String)myHolder.tvRoomName.getText();
            }

            return super.setFrom(holder);
        }

    }

    /**
     * Groups the animators of one change; only overallAnim is read, when a newer change cancels
     * it.
     */
    private class AnimatorInfo
    {
        Animator overallAnim;
        ObjectAnimator fadeToBlackAnim;
        ObjectAnimator fadeFromBlackAnim;
        ObjectAnimator oldTextRotator;
        ObjectAnimator newTextRotator;

        public AnimatorInfo(Animator overallAnim, ObjectAnimator fadeToBlackAnim,
                            ObjectAnimator fadeFromBlackAnim, ObjectAnimator oldTextRotator,
                            ObjectAnimator newTextRotator)
        {
            this.overallAnim = overallAnim;
            this.fadeToBlackAnim = fadeToBlackAnim;
            this.fadeFromBlackAnim = fadeFromBlackAnim;
            this.oldTextRotator = oldTextRotator;
            this.newTextRotator = newTextRotator;
        }

    }

    @Override
    public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder viewHolder)
    {
        // Returning true keeps the same holder across a change, so both snapshots and the
        // animation act on one view.
        return true;
    }
}
