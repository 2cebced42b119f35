/*
 * Tests AspectRatioImageView under Robolectric by building it from an attribute set and giving it
 * a 200 by 100 drawable. Each case measures it with exact specs and compares the result as "WxH".
 * The cases cover fitting by width, fitting inside both sides, the cap taken from the ancestor
 * with id recycler, and images with no intrinsic size.
 */
package com.ixdelin.djmengharapkanmump3;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * AspectRatioImageView, a library control no screen uses, as a layout would build it from its
 * attributes, and how it measures.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * A plain Activity serves only as the context for the views; no layout is inflated.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Example: an image that fills the width it is given and is as high as its aspect asks, or
     * with "fitWidth|fitHeight" fits inside both, capped at half of the reference view's size.
     */
    private AspectRatioImageView imageView(String fit) {
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, fit)
                .addAttribute(R.attr.referenceView, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.5")
                .build());
        GradientDrawable image = new GradientDrawable();
        // A 2:1 intrinsic size; every expected size the image decides keeps this ratio.
        image.setSize(200, 100);
        view.setImageDrawable(image);
        return view;
    }

    /**
     * Both specs are EXACTLY, so any other measured size shows the view overriding the spec.
     */
    private static String measure(AspectRatioImageView view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void itTakesTheImagesAspect() {
        // fitWidth keeps the width of 400 and takes the height from the ratio, 400 / 2 = 200,
        // ignoring the 1000 offered.
        assertEquals("400x200", measure(imageView("fitWidth"), 400, 1000));
        // Fitting inside 400x300, the width limits first: 400x200 already fits under 300.
        assertEquals("400x200", measure(imageView("fitWidth|fitHeight"), 400, 300));
    }

    @Test
    public void theReferenceViewCapsIt() {
        // The reference is an ancestor two levels up from the image, found by the recycler id.
        FrameLayout reference = new FrameLayout(activity);
        reference.setId(R.id.recycler);
        FrameLayout parent = new FrameLayout(activity);
        reference.addView(parent, new FrameLayout.LayoutParams(600, 400));
        AspectRatioImageView view = imageView("fitWidth|fitHeight");
        parent.addView(view);
        reference.setLayoutParams(new FrameLayout.LayoutParams(600, 400));

        // half of 600x400 is 300x200; the 2:1 image fits at 300x150
        assertEquals("300x150", measure(view, 400, 300));
        AspectRatioImageView fitWidth = imageView("fitWidth");
        parent.addView(fitWidth);
        // fitWidth is capped too: half of the reference width is 300, which gives 300x150.
        assertEquals("300x150", measure(fitWidth, 400, 1000));
        AspectRatioImageView fitHeight = imageView("fitHeight");
        parent.addView(fitHeight);
        // fitHeight alone is expected to give 400x200, neither capped nor stretched to the 300
        // offered.
        assertEquals("400x200", measure(fitHeight, 400, 300));
    }

    @Test
    public void withoutAnImageSizeItMeasuresAsAnImageView() {
        AspectRatioImageView empty = imageView("fitWidth|fitHeight");
        empty.setImageDrawable(null);
        // A null drawable has no size, so the exact spec is kept.
        assertEquals("400x300", measure(empty, 400, 300));

        AspectRatioImageView sizeless = imageView("fitWidth");
        // A ColorDrawable reports an intrinsic size of -1, which counts as no size.
        sizeless.setImageDrawable(new ColorDrawable(0xff336699));
        assertEquals("400x300", measure(sizeless, 400, 300));
    }
}
