/*
 * Builds an AspectRatioImageView from a Robolectric attribute set, so its custom attributes go
 * through the view's normal attribute-reading constructor. It then measures the view with no
 * bounds and checks the height the view picks. The view is made an activity's content before it is
 * measured, so it has a real chain of ancestors to search.
 */
package com.cymelin.alghayte;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The row's current-track mark, sized by its width. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /** Unbounded, it keeps its image's size; a parent id that no ancestor has is passed over. */
    @Test
    public void anUnboundedViewTakesItsImagesShape() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioFlags, "1")
                .addAttribute(R.attr.parentId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(40);
        image.setIntrinsicHeight(20);
        view.setImageDrawable(image);
        view.setPadding(5, 5, 5, 5);
        activity.setContentView(view);

        // UNSPECIFIED with size 0 leaves both width and height unbounded.
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        // 30 is the drawable's 20 px height plus 5 px padding at the top and bottom. A 0.5 width
        // ratio applied to the padded 50 px width would have given 25.
        assertEquals(30, view.getMeasuredHeight());
    }
}
