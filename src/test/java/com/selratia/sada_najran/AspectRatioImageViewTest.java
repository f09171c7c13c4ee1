/*
 * Checks how AspectRatioImageView sizes itself from its drawable's proportions. Each test builds
 * the view from an attribute set naming a mode, plus optional extra attributes. It gives the view
 * a bitmap of known size and measures it with chosen specs. The last two tests cover a ratioParent
 * reference, whose width and widthRatio are expected to cap the space the image may use only when
 * an ancestor with that id exists.
 */
package com.selratia.sada_najran;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The extra strings come in pairs: an attribute id written as a decimal string, then its
     * value. An odd count would read past the end of the array.
     */
    private AspectRatioImageView view(String mode, int imageWidth, int imageHeight, String... more) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, mode);
        for (int i = 0; i < more.length; i += 2) {
            builder.addAttribute(Integer.parseInt(more[i]), more[i + 1]);
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void widthDrivenHeightFollowsTheImageRatio() {
        // A 400 by 200 image is 2:1, so an exact width of 300 gives 300 / 2 = 150 high, well under
        // the 1000 cap.
        AspectRatioImageView view = view("1", 400, 200);
        view.measure(exactly(300), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void heightDrivenWidthFollowsTheImageRatio() {
        // With the same 2:1 image, an exact height of 100 gives 100 * 2 = 200 wide.
        AspectRatioImageView view = view("2", 400, 200);
        view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), exactly(100));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void bothDrivenFitsInsideTheBox() {
        // A square image in a 300 by 200 box is limited by the shorter side, so both sides come
        // out 200.
        AspectRatioImageView view = view("3", 100, 100);
        view.measure(exactly(300), exactly(200));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void ancestorCapShrinksTheAvailableWidth() {
        FrameLayout ancestor = new FrameLayout(activity);
        // This frame takes the id that the view's ratioParent names, and the expected size uses
        // its 400 width.
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView view = view("1", 100, 50,
                String.valueOf(R.attr.ratioParent), "@android:id/content",
                String.valueOf(R.attr.widthRatio), "0.5");
        // Left and right padding total 20 pixels, taken off the capped width before the ratio
        // applies.
        view.setPadding(10, 0, 10, 0);
        ancestor.addView(view);
        view.measure(exactly(400), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        // 400 * 0.5 - 20 = 180 wide for the image, so 90 high.
        assertEquals(90, view.getMeasuredHeight());
    }

    @Test
    public void anAncestorIdThatNoAncestorHasLeavesTheImageRatioAlone() {
        // No ancestor has the button1 id, so no cap applies. The exact 400 width with the 2:1
        // image gives 200 high rather than 90.
        AspectRatioImageView view = view("1", 100, 50,
                String.valueOf(R.attr.ratioParent), "@android:id/button1",
                String.valueOf(R.attr.widthRatio), "0.5");
        // Attaching the view through setContentView gives it a real parent chain, so the test
        // checks a lookup that fails rather than a view with no parent.
        activity.setContentView(view);
        view.measure(exactly(400), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(200, view.getMeasuredHeight());
    }
}
