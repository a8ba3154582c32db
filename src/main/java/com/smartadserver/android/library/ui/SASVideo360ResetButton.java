package com.smartadserver.android.library.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.smartadserver.android.library.res.SASBitmapResources;

/**
 * The Class SASVideo360ResetButton is a simple view that displays an arrow over a background icon on a translucent black circle and handles the arrow rotation for 360 videos.
 */
public class SASVideo360ResetButton extends RelativeLayout {

	/** Background icon. */
	private ImageView mBackgroundIcon;
	
	/** Arrow icon. */
	private ImageView mArrowButton;

	/**
	 * Instantiates a new SAS video360 reset button.
	 *
	 * @param context the context
	 */
	public SASVideo360ResetButton(Context context) {
		super(context);
		
		// background image
		mBackgroundIcon = new ImageView(getContext());
		mBackgroundIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// arrow image
		mArrowButton = new ImageView(getContext());
        mArrowButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

        Bitmap backgroundImage = SASBitmapResources.NATIVE_VIDEO_360_ICON_BACKGROUND;
        mBackgroundIcon.setImageDrawable(new BitmapDrawable(getResources(), backgroundImage));
        Bitmap arrowImage = SASBitmapResources.NATIVE_VIDEO_360_ICON_ARROW;
        mArrowButton.setImageDrawable(new BitmapDrawable(getResources(), arrowImage));

        ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
        // The leading 0x66 alpha byte is 102 of 255, about 40% opacity.
        shapeDrawable.getPaint().setColor(Color.parseColor("#66000000")); // = 40% of 000000 color
        shapeDrawable.getPaint().setStyle(Paint.Style.FILL);
        shapeDrawable.getPaint().setAntiAlias(true);

        // setBackground exists only from API 16; older releases use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(shapeDrawable);
        } else {
            setBackgroundDrawable(shapeDrawable);
        }

        LayoutParams backgroundIconLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		backgroundIconLayout.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		LayoutParams arrowButtonLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		arrowButtonLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		// add to root layout
		addView(mBackgroundIcon, backgroundIconLayout);
		// The arrow is added last so it draws above the background icon; both fill and are centred
		// in the circle.
		addView(mArrowButton, arrowButtonLayoutParams);
	}

	/**
	 * Change the rotation angle of the arrow.
	 *
	 * @param angle the angle in degrees. 
	 */
	public void setAngle(final float angle) {
	    // Posting lets callers from any thread set the angle, with the rotation applied on the UI
	    // thread.
	    post(new Runnable() {
	        @Override
	        public void run() {
	            mArrowButton.setRotation(angle);
            }
        });
	}

}
