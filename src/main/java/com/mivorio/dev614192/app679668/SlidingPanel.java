/*
 * A LinearLayout that reads an animation duration from its styled attributes and loads a fade
 * animation when it is inflated. It also holds a listener that sets the panel to GONE once an
 * animation ends. A nested parcelable state carries a single int alongside the superclass view
 * state.
 */
package com.mivorio.dev614192.app679668;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
	/**
	 * The constructor overwrites this from the first styled attribute, so 300 remains only when
	 * that attribute is absent.
	 */
	private int duration = 300;
	private boolean expanded = false;
	private Animation fadeAnimation = null;

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, ResourceTable.Styleables.SlidingPanel, 0, 0);
		duration = a.getInt(0, 300);
		// Recycling hands the TypedArray back to a shared pool, so it must follow the last read.
		a.recycle();
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}
	
	/**
	 * Hiding in onAnimationEnd keeps the panel visible while the animation runs; GONE then also
	 * releases its layout space.
	 */
	Animation.AnimationListener hideListener = new Animation.AnimationListener(){

		@Override
		public void onAnimationEnd(Animation animation) {
			SlidingPanel.this.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
		
	};
	
	static class SavedState extends BaseSavedState
    {
    	int value;
    	
    	private SavedState(Parcel in)
    	{
    		// The superclass state is read first, so writeToParcel must write super state before
    		// value to keep the same order.
    		super(in);
    		value = in.readInt();
    	}
    	
        @Override
        public void writeToParcel (Parcel out, int flags)
        {
        	super.writeToParcel(out, flags);
        	out.writeInt(value);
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
