// Small replacement for the third-party FlipImageView, which no registry serves, written from its
// callers in BoardActivity: an ImageView showing one drawable face down and another face up, that
// turns over with a short animation. A click only tells the listener; the listener decides whether
// the view turns.
package fr.castorflex.android.flipimageview.library;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

public class FlipImageView extends ImageView {
    private static final int HALF_TURN_MS = 150;

    public interface OnFlipListener {
        void onClick(FlipImageView view);

        void onFlipStart(FlipImageView view);

        void onFlipEnd(FlipImageView view);
    }

    private Drawable mDrawable;
    private Drawable mFlippedDrawable;
    private boolean mIsFlipped;
    private OnFlipListener mListener;

    public FlipImageView(Context context) {
        super(context);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClick(FlipImageView.this);
                }
            }
        });
    }

    public void setDrawable(Drawable drawable) {
        mDrawable = drawable;
        if (!mIsFlipped) {
            setImageDrawable(drawable);
        }
    }

    public void setFlippedDrawable(Drawable flippedDrawable) {
        mFlippedDrawable = flippedDrawable;
        if (mIsFlipped) {
            setImageDrawable(flippedDrawable);
        }
    }

    public void setOnFlipListener(OnFlipListener listener) {
        mListener = listener;
    }

    public void toggleFlip() {
        if (mListener != null) {
            mListener.onFlipStart(this);
        }
        // Turn edge-on, change faces, then turn back flat.
        animate().rotationY(90).setDuration(HALF_TURN_MS).withEndAction(new Runnable() {
            @Override
            public void run() {
                mIsFlipped = !mIsFlipped;
                setImageDrawable(mIsFlipped ? mFlippedDrawable : mDrawable);
                setRotationY(-90);
                animate().rotationY(0).setDuration(HALF_TURN_MS).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            mListener.onFlipEnd(FlipImageView.this);
                        }
                    }
                });
            }
        });
    }
}
