/*
 * Builds the whole loading overlay in code, stacking children in a FrameLayout: a center-cropped
 * background image, a 48 dp top bar holding a back arrow and a title, a centered 36 dp spinner,
 * and an error group hidden at first. showProgress, hideProgress and showError switch between the
 * spinner and the error group. The setters restyle the children, and the image views are handed
 * out so callers can load images into them. The inner Spinner redraws itself every frame while it
 * is drawn.
 */
package com.aliyun.sdk.lighter.enhance.preloadUI.loading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The loading view over a page while it loads: background image, back arrow, title, a spinner,
 * and on failure an error image with the error code.
 */
public class BHAPreloadView extends FrameLayout {

    private final ImageView mBackgroundImage;
    private final LinearLayout mTopBar;
    private final TextView mBackArrow;
    private final TextView mTitle;
    private final Spinner mSpinner;
    private final LinearLayout mErrorGroup;
    private final ImageView mErrorImage;
    private final TextView mErrorText;

    public BHAPreloadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBackgroundImage = new ImageView(context);
        mBackgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Added first, so it lies behind every later child of the FrameLayout.
        addView(mBackgroundImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mTopBar = new LinearLayout(context);
        mTopBar.setGravity(Gravity.CENTER_VERTICAL);
        mBackArrow = text(context, "\u2039", 30);
        mBackArrow.setPadding(dp(16), 0, dp(16), 0);
        mTitle = text(context, null, 17);
        mTopBar.addView(mBackArrow);
        mTopBar.addView(mTitle);
        // The bar starts at a fixed 48 dp, and setImmersed later grows it by the status bar
        // padding.
        addView(mTopBar, new LayoutParams(LayoutParams.MATCH_PARENT, dp(48), Gravity.TOP));

        mSpinner = new Spinner(context);
        addView(mSpinner, new LayoutParams(dp(36), dp(36), Gravity.CENTER));

        mErrorGroup = new LinearLayout(context);
        mErrorGroup.setOrientation(LinearLayout.VERTICAL);
        mErrorGroup.setGravity(Gravity.CENTER_HORIZONTAL);
        mErrorImage = new ImageView(context);
        mErrorText = text(context, null, 14);
        mErrorGroup.addView(mErrorImage, new LinearLayout.LayoutParams(dp(64), dp(64)));
        mErrorGroup.addView(mErrorText);
        mErrorGroup.setVisibility(GONE);
        addView(mErrorGroup, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The same grey as the default of BoneTransitionCreater.getErrorMessageColor.
        setErrorMessageColor(0xff999999);
    }

    private TextView text(Context context, String text, int sp) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(0xff333333);
        return view;
    }

    private int dp(int dp) {
        // Converts dp to pixels, rounded to the nearest pixel: 36 dp at density 2.625 is 94.5,
        // plus 0.5 gives 95.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    public void showProgress() {
        mErrorGroup.setVisibility(GONE);
        mSpinner.setVisibility(VISIBLE);
    }

    public void hideProgress() {
        mSpinner.setVisibility(GONE);
    }

    /**
     * Hides the spinner first so only the error shows. The code is joined into the message as
     * given, so a null code shows as "null".
     */
    public void showError(String code) {
        hideProgress();
        mErrorText.setText("Loading failed (" + code + ")");
        mErrorGroup.setVisibility(VISIBLE);
    }

    /**
     * The page is drawn under the status bar: keep the top bar below it.
     */
    public void setImmersed() {
        // Looks up the platform's status_bar_height dimension by name. When it is not found (id
        // 0), no top padding is added.
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        mTopBar.setPadding(0, id > 0 ? getResources().getDimensionPixelSize(id) : 0, 0, 0);
        // The height is worked out again from 48 dp plus the padding, so the row stays below the
        // status bar, and a second call gives the same size rather than adding twice.
        // requestLayout applies the changed params.
        mTopBar.getLayoutParams().height = dp(48) + mTopBar.getPaddingTop();
        mTopBar.requestLayout();
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setTitleColor(int color) {
        mTitle.setTextColor(color);
    }

    public void setBackArrowColor(int color) {
        mBackArrow.setTextColor(color);
    }

    public void setErrorMessageColor(int color) {
        mErrorText.setTextColor(color);
    }

    public void setProgressColors(int[] colors) {
        // SweepGradient needs at least two colors, so a single color is doubled into a solid ring.
        // An empty array throws ArrayIndexOutOfBoundsException.
        mSpinner.colors = colors.length > 1 ? colors : new int[]{colors[0], colors[0]};
        mSpinner.invalidate();
    }

    public void setErrorImage(Drawable drawable) {
        mErrorImage.setImageDrawable(drawable);
    }

    public ImageView getBackgroundImageView() {
        return mBackgroundImage;
    }

    public ImageView getErrorImageView() {
        return mErrorImage;
    }

    /**
     * A turning ring that fades through the progress colors.
     */
    private static class Spinner extends View {
        /**
         * The default fades from transparent white to dark grey around the ring, the same pair as
         * the default of BoneTransitionCreater.getProgressColors.
         */
        int[] colors = {0x00ffffff, 0xff333333};
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF oval = new RectF();

        Spinner(Context context) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The stroke is a tenth of the width, but at least 2 px.
            float w = getWidth(), h = getHeight(), stroke = Math.max(2f, w / 10f);
            paint.setStrokeWidth(stroke);
            // Makes a new gradient on each frame, so changed colors or a new size take effect at
            // once.
            paint.setShader(new SweepGradient(w / 2, h / 2, colors, null));
            oval.set(stroke, stroke, w - stroke, h - stroke);
            // The angle comes from uptime at one degree per 3 ms, so a full turn takes 1080 ms.
            canvas.rotate(SystemClock.uptimeMillis() / 3 % 360, w / 2, h / 2);
            canvas.drawArc(oval, 0, 360, false, paint);
            // Asks for another frame, so the spinner turns as long as it is drawn. A GONE view is
            // not drawn, which ends the loop.
            postInvalidateOnAnimation();
        }
    }
}
