/*
 * Lets a LinearLayout hide itself with an animation instead of vanishing at once. Hiding a visible
 * panel starts the animation, and the listener applies GONE when it ends. The animating flag,
 * shared by setVisibility and the listener, stops repeated hide calls from restarting it.
 */
package com.IxneNo;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * A view that can become visible or invisible with a 'sliding' animation
 */
public class SlidingPanel extends LinearLayout {
    /**
     * Length in milliseconds set on the animation before each start. It is 300 unless the
     * slideDuration attribute overrides it.
     */
    private int animationDuration = 300;
    private boolean animating = false;
    private Animation slideAnimation = null;

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public final void onAnimationEnd(final Animation animation) {
            // The animating flag is still true here, so setVisibility skips the animation branch
            // and calls super. Clearing the flag only afterwards keeps this call from starting the
            // animation again.
            setVisibility(View.GONE);
            animating = false;
        }

        public final void onAnimationRepeat(final Animation animation) {
        }

        public final void onAnimationStart(final Animation animation) {
        }
    };

    public SlidingPanel(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.SlidingPanel, 0, 0);
        // Falls back to 300 when the layout does not set slideDuration.
        animationDuration = a.getInt(R.styleable.SlidingPanel_slideDuration, 300);
        a.recycle();

        // Loaded once and reused for every hide.
        slideAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Hiding a shown panel plays the slide animation first; its end hides the panel.
     */
    @Override
    public void setVisibility(int visibility) {
        // Only a VISIBLE-to-GONE change animates. Showing, INVISIBLE, or a second GONE while
        // animating goes straight to super, so that second GONE applies at once.
        if (visibility == View.GONE && getVisibility() == View.VISIBLE && !animating) {
            animating = true;
            slideAnimation.setDuration(animationDuration);
            slideAnimation.setAnimationListener(animationListener);
            startAnimation(slideAnimation);
            return;
        }
        super.setVisibility(visibility);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.visibility = getVisibility();
        return state;
    }

    /**
     * Restores the saved visibility at once, without the slide animation.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        super.setVisibility(savedState.visibility);
    }

    /**
     * writeToParcel and the Parcel constructor must handle the extra int in the same position,
     * after the super state.
     */
    static class SavedState extends View.BaseSavedState {
        int visibility;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

}
