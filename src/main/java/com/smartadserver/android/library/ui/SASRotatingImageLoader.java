package com.smartadserver.android.library.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.smartadserver.android.library.res.SASBitmapResources;

import java.util.Timer;
import java.util.TimerTask;

/**
 * = SASRotatingImageLoader
 *
 * The SASRotatingImageLoader displays an icon that is spinning to illustrate that a loading is in progress.
 * The icon is centered horizontally and vertically, and the view blocks user hits while displayed.
 */
public class SASRotatingImageLoader extends RelativeLayout {
	
    private final ImageView mLoaderImage;
    private final RotateAnimation mRotateAnimation;

	/**
	 * Delegating with a null bitmap selects the default loader icon.
	 */
	public SASRotatingImageLoader(Context context) {
        this(context, null);
        setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

	/**
	 * Instantiates a new SASRotatingImageLoader.
	 *
	 * @param context the context
	 * @param bitmap the loader bitmap, or null to use the default loader icon
	 */
	public SASRotatingImageLoader(Context context, Bitmap bitmap) {
		super(context);

		mLoaderImage = new ImageView(getContext());
		addView(mLoaderImage);

        // Only a quarter turn is animated; repeated indefinitely with easing, the loader seems to
        // tick a quarter turn every 650 ms.
        mRotateAnimation = new RotateAnimation(0, 90, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateAnimation.setRepeatCount(Animation.INFINITE);
        mRotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        mRotateAnimation.setDuration(650);

        // The bitmap is applied through post, so the image layout is set on the UI thread after
        // construction.
        setLoaderBitmap(bitmap == null ? SASBitmapResources.LOADER_ICON : bitmap);
        
        // add a listener so that hits are blocked at this level
        setFocusable(true);
        // Focusable in touch mode plus a consuming touch listener stops taps from reaching views
        // underneath.
        setFocusableInTouchMode(true);
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                // consume all user hits while the loader is displayed
                return true;
            };
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The animation starts 100 ms after attaching, on the UI thread through post; the timer is
        // cancelled after its single run so its thread ends.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        mLoaderImage.startAnimation(mRotateAnimation);
                        timer.cancel();
                    }
                });
            }
        }, 100);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancel and reset stop the infinite animation so it does not keep running off screen.
        mRotateAnimation.cancel();
        mRotateAnimation.reset();
    }

	// ================================================================================================
	// Interface
	
	/**
	 * Define the Loader Bitmap used.
	 * @param loaderBitmap the bitmap used to rotate.
	 */
	public void setLoaderBitmap(final Bitmap loaderBitmap) {
		post(new Runnable() {
            @Override
            public void run() {
                mLoaderImage.setImageBitmap(loaderBitmap);

                // Sizes are scaled relative to a density of 1.5. Example: at density 3.0 the scale
                // is 2, so a 40 px bitmap is shown at 80 px with 14 px margins.
                float scale = getResources().getDisplayMetrics().density / 1.5f;
                int w = Math.round(loaderBitmap.getWidth() * scale);
                int h = Math.round(loaderBitmap.getHeight() * scale);

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
                int margin = Math.round(7 * scale);
                layoutParams.setMargins(margin, margin, margin, margin);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                mLoaderImage.setLayoutParams(layoutParams);
            }
        });
	}

}
