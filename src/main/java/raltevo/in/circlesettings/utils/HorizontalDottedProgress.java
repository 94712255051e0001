/*
 * Draws a row of three dots centred across the view's width. One dot is in full colour and the
 * others are the same colour at low alpha. An endlessly repeating 500 ms animation redraws the
 * view on every frame, and each repeat moves the highlight one dot to the right, wrapping back to
 * the first. onMeasure records the width that createDot centres on. The animation starts when the
 * view is attached, and stopAnimation clears it and hides the view.
 */
package raltevo.in.circlesettings.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import raltevo.in.circlesettings.R;

public class HorizontalDottedProgress extends View {

    /**
     * Radii and margin are in pixels. Dots are always drawn with mDotRadius; mBounceDotRadius only
     * sets the view height.
     */
    private int mDotRadius = 15;
    private int mBounceDotRadius = 18;
    /**
     * Index of the highlighted dot, kept between 0 and mDotAmount - 1 by the repeat listener.
     */
    private int mDotPosition;
    private int mDotAmount = 3;
    private int widthSize;
    private int margin = 20;

    public HorizontalDottedProgress(Context context) {
        super(context);
    }

    public HorizontalDottedProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalDottedProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint grayDot = new Paint();
        grayDot.setColor(getResources().getColor(R.color.blueText));
        // Alpha 42 out of 255 makes the inactive dots a faint version of the same colour.
        grayDot.setAlpha(42);

        Paint colorDot = new Paint();
        colorDot.setColor(getResources().getColor(R.color.blueText));
        createDot(canvas, grayDot, colorDot);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        startAnimation();
    }

    private void createDot(Canvas canvas, Paint grayDot, Paint colorDot) {
        // The row's left edge is (width - total dot diameters - gaps) / 2, and the first centre is
        // one radius to its right. For example, width 300 gives (300 - 90 - 40) / 2 + 15 = 100.
        float cX = (widthSize-(mDotRadius * 2 * mDotAmount) - (mDotAmount - 1)* margin) / 2.0F + mDotRadius;
        // Centres sit one radius from the top, so with height 36 and diameter 30 the dots leave 6
        // pixels free below.
        int cY = mDotRadius;

        for (int i = 0; i < mDotAmount; i++) {
            if (i == mDotPosition) {
                canvas.drawCircle(cX, cY, mDotRadius, colorDot);
            } else {
                canvas.drawCircle(cX, cY, mDotRadius, grayDot);
            }
            cX += mDotRadius * 2 + margin;
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The spec size is used whatever the measure mode is, and createDot reads this width on
        // every draw.
        widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = mBounceDotRadius * 2;

        setMeasuredDimension(widthSize, heightSize);
    }

    public void startAnimation(){
        BounceAnimation bounceAnimation = new BounceAnimation();
        bounceAnimation.setDuration(500);
        bounceAnimation.setRepeatCount(Animation.INFINITE);
        bounceAnimation.setInterpolator(new LinearInterpolator());
        bounceAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Advances once per repeat, for example 2 becomes 3 and wraps to 0.
                mDotPosition++;
                if (mDotPosition == mDotAmount) {
                    mDotPosition = 0;
                }
            }
        });
        startAnimation(bounceAnimation);
    }

    public void stopAnimation() {
        this.clearAnimation();
        // The view is hidden as well as stopped, and a later startAnimation call does not make it
        // visible again.
        this.setVisibility(View.GONE);
    }

    private class BounceAnimation extends Animation {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // No transformation is applied; the animation only forces a redraw on each frame so
            // the moved highlight appears.
            invalidate();
        }
    }
}
