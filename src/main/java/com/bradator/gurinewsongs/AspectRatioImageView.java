/*
 * Sizes an ImageView from its drawable's intrinsic proportions. The constructor reads layout
 * attributes into fixed flags and ratios. onMeasure turns the incoming measure specs, minus
 * padding, into a maximum content box, and may shrink that box to a fraction of a chosen
 * ancestor's size. It then scales the drawable to fit and passes exact specs to ImageView's own
 * measuring. The two flag bits choose which dimension is derived; with neither bit, no drawable or
 * no usable intrinsic size, the incoming specs pass through unchanged.
 */
package com.bradator.gurinewsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An image view that controls its own size according to the aspect ratio of
 * the image it contains, optionally bounded by the width and height ratios of
 * the size of an enclosing view.
 * 
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Bit 1 of adjustFlags: the available width is kept and the height is computed from the
     * drawable's height-to-width proportion.
     */
    private final boolean adjustWidth;
    /**
     * Bit 2 of adjustFlags: the available height is kept and the width is computed; with both bits
     * (adjustFlags 3) the drawable is instead scaled to fit inside both limits.
     */
    private final boolean adjustHeight;
    /**
     * -1 means no ancestor bound; otherwise onMeasure walks up the parents looking for a view with
     * this id.
     */
    private final int targetViewId;
    /**
     * Both ratios default to 1, and the ancestor bound is only applied when at least one of them
     * differs from 1.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        final int adjustFlags = attrArray.getInt(R.styleable.AspectRatioImageView_adjustFlags, 0);
        adjustWidth = (adjustFlags & 1) == 1;
        adjustHeight = (adjustFlags & 2) == 2;
        targetViewId = attrArray.getResourceId(R.styleable.AspectRatioImageView_targetViewId, -1);
        widthRatio = attrArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = attrArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        // The TypedArray must be recycled once all values are read; it cannot be used after this.
        attrArray.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        final int paddingX = getPaddingLeft() + getPaddingRight();
        final int paddingY = getPaddingTop() + getPaddingBottom();
        // Limits exclude padding, which is added back when the exact specs are built, e.g. a spec
        // size of 300 with 10 + 10 horizontal padding gives a content width of 280.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;

        if (targetViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View parentView = (View) this.getParent();
            while (parentView != null) {

                if (parentView.getId() == targetViewId) {
                    final ViewGroup.LayoutParams params = parentView.getLayoutParams();
                    if (params != null) {
                        // A positive layout width is a fixed size and is used directly;
                        // MATCH_PARENT and WRAP_CONTENT are negative constants, so the ancestor's
                        // last measured width is used instead. E.g. a fixed 400 with ratio 0.5 and
                        // padding 20 gives 180.
                        final double scaledParentWidth = (params.width > 0 ? params.width : parentView.getMeasuredWidth()) * widthRatio;
                        final double parentMaxWidth = scaledParentWidth - paddingX;
                        final double parentMaxHeight = (params.height > 0 ? params.height * heightRatio : parentView.getMeasuredHeight() * heightRatio)
                                - paddingY;
                        // The ancestor bound can only tighten a limit; a non-positive bound or one
                        // larger than the spec limit is ignored.
                        if (parentMaxWidth > 0 && maxWidth > parentMaxWidth) {
                            maxWidth = parentMaxWidth;
                        }
                        if (parentMaxHeight > 0 && maxHeight > parentMaxHeight) {
                            maxHeight = parentMaxHeight;
                        }
                    }
                    // Only the nearest ancestor with the id is used; if none matches, the limits
                    // from the specs stand.
                    break;
                }
                parentView = (View) parentView.getParent();
            }
        }

        final Drawable d = getDrawable();
        if (d != null) {
            if (adjustWidth && adjustHeight) {

                final double originalWidth = d.getIntrinsicWidth();
                final double originalHeight = d.getIntrinsicHeight();

                // Image view should only use image's aspect ratio if width and
                // height of image are available.
                if (originalWidth > 0 && originalHeight > 0) {

                    // Taking the smaller scale makes both sides fit: a 280x280 box and a 560x400
                    // drawable give 0.5 and 0.7, so 0.5 yields 280x200 before padding. Adding 0.5
                    // before the int cast rounds to the nearest pixel.
                    final double widthRatio = Math.abs(maxWidth / originalWidth);
                    final double heightRatio = Math.abs(maxHeight / originalHeight);
                    final double aspectRatio = Math.min(widthRatio, heightRatio);

                    final int widthSize = MeasureSpec.makeMeasureSpec((int) (aspectRatio * originalWidth + 0.5) + paddingX, MeasureSpec.EXACTLY);
                    final int heightSize = MeasureSpec.makeMeasureSpec((int) (aspectRatio * originalHeight + 0.5) + paddingY, MeasureSpec.EXACTLY);

                    super.onMeasure(widthSize, heightSize);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                final double originalWidth = d.getIntrinsicWidth();

                // Image view should only use image's aspect ratio if width of
                // image is available.
                if (originalWidth > 0) {
                    // The width spec is passed on unchanged and only the height is forced, e.g.
                    // maxWidth 280 with a 200x100 drawable gives 140 plus vertical padding.
                    final int heightSize = MeasureSpec.makeMeasureSpec((int) (0.5 + maxWidth * d.getIntrinsicHeight() / originalWidth) + paddingY, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightSize);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                final double originalHeight = d.getIntrinsicHeight();

                // Image view should only use image's aspect ratio if height of
                // image is available.
                if (originalHeight > 0) {
                    // Mirror of the width case: maxHeight 200 with a 100x200 drawable gives a
                    // width of 100 plus horizontal padding.
                    final int widthSize = MeasureSpec.makeMeasureSpec((int) (0.5 + maxHeight * d.getIntrinsicWidth() / originalHeight) + paddingX, MeasureSpec.EXACTLY);
                    super.onMeasure(widthSize, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }
}
