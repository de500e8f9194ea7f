/*
 * Tests how the view measures itself from an image's intrinsic size. view() builds it from XML
 * attributes around a bodiless drawable of a given size, and exactly() makes EXACTLY specs. The
 * axis attribute picks which measured side follows the image ratio. parentId and widthRatio cap
 * the size by an ancestor's dimensions.
 */
package com.mimelor.soundbird.finchsoundbird;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * The drawable has no pixels, so its intrinsic width and height are the only ratio the view
     * can measure by.
     */
    private static AspectRatioImageView view(AttributeSet attrs, int imgW, int imgH) {
        AspectRatioImageView v = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(imgW);
        d.setIntrinsicHeight(imgH);
        v.setImageDrawable(d);
        return v;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void measuresToTheImageRatioAlongTheAxesSetInXml() {
        AspectRatioImageView width = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.axis, "width").build(), 600, 400);
        // The width axis keeps the 300 width and derives the height as 300 × 400 / 600 = 200,
        // ignoring the 50 in the height spec.
        width.measure(exactly(300), exactly(50));
        assertEquals(300, width.getMeasuredWidth());
        assertEquals(200, width.getMeasuredHeight());

        AspectRatioImageView height = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.axis, "height").build(), 600, 400);
        // The height axis keeps the 100 height and derives the width as 100 × 600 / 400 = 150,
        // ignoring the 50 in the width spec.
        height.measure(exactly(50), exactly(100));
        assertEquals(150, height.getMeasuredWidth());
        assertEquals(100, height.getMeasuredHeight());

        AspectRatioImageView both = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.axis, "width|height").build(), 600, 300);
        // A 2:1 image in a 300 by 200 spec: keeping 300 wide gives 150 tall, which fits under 200.
        both.measure(exactly(300), exactly(200));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void ancestorNamedInXmlCapsTheSizeByItsRatios() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // This id makes the frame the ancestor that parentId "@android:id/content" names.
        parent.setId(android.R.id.content);
        AspectRatioImageView v = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.axis, "width")
                .addAttribute(R.attr.parentId, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build(), 600, 400);
        parent.addView(v);
        // The frame is never measured or laid out, so its 400 by 400 size exists only as these
        // layout params.
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        // 200 × 400 / 600 = 133.3, and the measured height keeps 133.
        v.measure(exactly(300), exactly(300));
        // The cap shrinks the request to 200 wide, so the height follows the 3:2 image.
        assertEquals(133, v.getMeasuredHeight());
    }
}
