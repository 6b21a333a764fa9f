/*
 * Checks how AspectRatioImageView sizes itself by measuring it under chosen MeasureSpecs. view()
 * builds one from attribute name and value pairs, resolving each name against the app's attr
 * resources, and gives it a 200x100 (2:1) drawable. measure() reports the result as "WxH". The
 * tests cover each resizeModes value and a referenceView ancestor whose ratio caps the size.
 */
package com.lanmerix.jonymp3.maybika;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

  /**
   * a view of a 200x100 drawable with the given attributes, as name and value pairs
   */
  private static AspectRatioImageView view(String... attributes) {
    AttributeSetBuilder builder = Robolectric.buildAttributeSet();
    // Attributes come in pairs, so an odd count runs past the end of the array.
    for (int i = 0; i < attributes.length; i += 2) {
      builder.addAttribute(RuntimeEnvironment.getApplication().getResources()
          .getIdentifier(attributes[i], "attr", "com.lanmerix.jonymp3.maybika"), attributes[i + 1]);
    }
    AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), builder.build());
    ShapeDrawable drawable = new ShapeDrawable();
    drawable.setIntrinsicWidth(200);
    drawable.setIntrinsicHeight(100);
    view.setImageDrawable(drawable);
    return view;
  }

  private static String measure(AspectRatioImageView view, int widthSpec, int heightSpec) {
    view.measure(widthSpec, heightSpec);
    return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
  }

  private static int exactly(int size) {
    return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
  }

  @Test
  public void resizeModesDeriveOneSideFromTheOtherOrFitBoth() {
    AspectRatioImageView heightFromWidth = view("resizeModes", "1");
    heightFromWidth.setPadding(10, 10, 10, 10);
    // An exact width of 300 less 10 padding on each side leaves 280 for content; half of that is
    // 140, and 20 of vertical padding makes 160.
    assertEquals("300x160", measure(heightFromWidth, exactly(300), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST)));
    // The height is fixed at 100, and the 2:1 drawable gives a width of 200.
    assertEquals("200x100", measure(view("resizeModes", "2"), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), exactly(100)));
    // Mode 3 fits the 2:1 image into the 280x280 box, which gives 280x140.
    assertEquals("280x140", measure(view("resizeModes", "3"), exactly(280), exactly(280)));
    // Without attributes, both exact specs are kept unchanged.
    assertEquals("280x280", measure(view(), exactly(280), exactly(280)));
  }

  @Test
  public void aReferenceAncestorLimitsTheSizeByItsRatios() {
    // The main_root ancestor is 400 tall, so heightRatio 0.25 caps the height at 100, and the 2:1
    // ratio gives a width of 200, although the specs allow 1000.
    AspectRatioImageView limited = view("resizeModes", "3", "referenceView", "@id/main_root", "heightRatio", "0.25");
    FrameLayout reference = new FrameLayout(RuntimeEnvironment.getApplication());
    reference.setId(R.id.main_root);
    reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
    reference.addView(limited);
    assertEquals("200x100", measure(limited, exactly(1000), exactly(1000)));

    // No ancestor has the id cover, so nothing caps the size: the 1000 box fitted at 2:1 gives
    // 1000x500.
    AspectRatioImageView unrelated = view("resizeModes", "3", "referenceView", "@id/cover", "heightRatio", "0.25");
    FrameLayout other = new FrameLayout(RuntimeEnvironment.getApplication());
    other.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
    other.addView(unrelated);
    assertEquals("1000x500", measure(unrelated, exactly(1000), exactly(1000)));
  }
}
