/*
 * Sizes an ImageView so its box follows the drawable's intrinsic aspect ratio, with an optional
 * cap taken from a chosen ancestor's size. The constructor reads the fit flags, the reference
 * ancestor id and the two ratios from XML attributes once, into final fields. onMeasure takes the
 * padding off the incoming sizes, applies the ancestor cap, and then picks one of four sizing
 * branches from the fit flags before handing specs to ImageView.onMeasure. With no drawable, or
 * with a non-positive intrinsic size on a dimension the branch needs, it passes the incoming specs
 * through unchanged.
 */
package com.ixdelin.djmengharapkanmump3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Set from bit 1 of fit; when it is the only flag set, the height is derived from the
     * available width.
     */
    private final boolean fitWidth;

    /**
     * Set from bit 2 of fit; when it is the only flag set, the width is derived from the available
     * height.
     */
    private final boolean fitHeight;

    /**
     * Fraction of the reference ancestor's height allowed for this view, with a default of 1.
     */
    private final double heightRatio;

    private final double widthRatio;

    private final int referenceViewId;

    /**
     * Delegates with a defStyle of 0, so no theme default style is applied beyond the XML
     * attributes.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {

        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

        // The TypedArray stays open until every attribute has been read, and it is recycled at the
        // end of the constructor.
        final TypedArray styledAttrs =
            context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // fit is a bit set: bit 1 selects fit width and bit 2 selects fit height, so a
        // value of 3 enables both and a missing attribute enables neither.
        this.fitWidth =
            (styledAttrs.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
        this.fitHeight =
            (styledAttrs.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
        // NO_ID means no reference ancestor, and the size cap below is skipped.
        this.referenceViewId =
            styledAttrs.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);

        this.widthRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        this.heightRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        styledAttrs.recycle();

    } // /constructor

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Sizes are kept as doubles so the ratio arithmetic below keeps fractions until the +0.5
        // rounding.
        double widthSize = MeasureSpec.getSize(widthMeasureSpec);
        double heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
        int horizontalPadding = paddingLeft + paddingRight;
        int verticalPadding = paddingTop + paddingBottom;

        // Account for view's own padding
        widthSize -= horizontalPadding;
        heightSize -= verticalPadding;

        // Constrain size of this view by size of the ancestor
        // with the reference id
        if (this.referenceViewId != View.NO_ID && (this.widthRatio != 1d || this.heightRatio != 1d)) {

            ViewParent parent = getParent();
            // Walks up the parent chain until it meets a View with the matching id, and stops at
            // the first match or at the first parent that is not a View.
            while (parent != null && parent instanceof View) {
                View view = (View)parent;
                if (view.getId() == this.referenceViewId) {
                    ViewGroup.LayoutParams referenceLayoutParams = view.getLayoutParams();
                    if (referenceLayoutParams != null) {
                        // Resolve maximum width
                        double referenceWidth =
                            referenceLayoutParams.width > 0 ? referenceLayoutParams.width : view
                                .getMeasuredWidth();
                        double maxWidth = (referenceWidth * this.widthRatio) - horizontalPadding;
                        // Resolve maximum height
                        double maxHeight;
                        if (referenceLayoutParams.height > 0) {
                            maxHeight =
                                (referenceLayoutParams.height * this.heightRatio) - verticalPadding;
                        } else {
                            double referenceHeight = view.getMeasuredHeight();
                            maxHeight = (referenceHeight * this.heightRatio) - verticalPadding;
                        }
                        // Apply
                        if (maxWidth > 0 && widthSize > maxWidth) {
                            widthSize = maxWidth;
                        }
                        if (maxHeight > 0 && heightSize > maxHeight) {
                            heightSize = maxHeight;
                        }
                    }
                    break;
                }
                parent = parent.getParent();
            }

        }

        Drawable drawable = getDrawable();
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        if (this.fitWidth && this.fitHeight) {

            double drawableWidth = drawable.getIntrinsicWidth();
            double drawableHeight = drawable.getIntrinsicHeight();

            if (drawableWidth <= 0 || drawableHeight <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // Scale factor that fits the image in both dimensions
            double widthRatio = Math.abs(widthSize / drawableWidth);
            double heightRatio = Math.abs(heightSize / drawableHeight);
            double scaleRatio = Math.min(widthRatio, heightRatio);

            // Measure the width and height of this view based on the scale factor
            int measuredWidth = (int)((drawableWidth * scaleRatio) + 0.5) + horizontalPadding;
            int measuredHeight = (int)((drawableHeight * scaleRatio) + 0.5) + verticalPadding;

            super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));

        } else if (this.fitWidth) {

            double drawableWidth = drawable.getIntrinsicWidth();
            double drawableHeight = drawable.getIntrinsicHeight();

            if (drawableWidth <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // Measure the height of this view based on image's aspect ratio
            int newHeight = (int)((0.5 + ((widthSize * drawableHeight) / drawableWidth)))
                + verticalPadding;

            super.onMeasure(
                MeasureSpec.makeMeasureSpec((int)(widthSize + horizontalPadding + 0.5), widthMode),
                MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));

        } else if (this.fitHeight) {

            double drawableWidth = drawable.getIntrinsicWidth();
            double drawableHeight = drawable.getIntrinsicHeight();
            if (drawableHeight <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // Measure the width of this view based on image's aspect ratio
            int newWidth =
                (int)(0.5 + ((heightSize * drawableWidth) / drawableHeight)) + horizontalPadding;

            super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int)(heightSize + verticalPadding + 0.5), heightMode));

        } else {

            // No fit flag: plain ImageView measuring, and the padding and cap values worked out
            // above are not used.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    } // /onMeasure

} // /class AspectRatioImageView
