package com.lanmerix.jonymp3.maybika;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * an {@link ImageView} which can be constrained by its aspect-ratio and/or by the
 * size of an ancestor view in the hierarchy.
 */
public class AspectRatioImageView extends ImageView {

  /**
   * constrain self-height by self-width
   */
  private final boolean heightFromWidth;
  
  /**
   * constrain self-width by self-height
   */
  private final boolean widthFromHeight;

  /**
   * the id of an ancestor view whose size constrains self-size
   */
  private final int referenceViewId;

  // the multiplication factors to scale the reference-view-size
  /** width-scale-factor */
  private final double widthRatio;
  /** height-scale-factor */
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // Attributes come from attrs, falling back to the theme attribute defStyle; no default style
    // resource is used.
    TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    heightFromWidth = (array.getInt(R.styleable.AspectRatioImageView_resizeModes, 0) & 1) == 1;
    // resize-modes is a bit mask: 1 sets heightFromWidth, 2 sets widthFromHeight, 3 sets both,
    // which fits the image inside both bounds.
    widthFromHeight = (array.getInt(R.styleable.AspectRatioImageView_resizeModes, 0) & 2) == 2;
    // -1 means no reference view, and onMeasure then skips the ancestor search.
    referenceViewId = array.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
    // Both ratios default to 1.0, and the reference view only counts if at least one ratio differs
    // from 1.0.
    widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
    // The TypedArray goes back to the pool, so all values must be read before this line.
    array.recycle();
  }

  /**
   * measures this view
   * @see android.view.View#onMeasure(int, int)
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // take padding into account
    int horizontalPadding = getPaddingLeft() + getPaddingRight();
    // The padding sums are subtracted here and added back after scaling, e.g. spec width 300 with
    // padding 10+10 gives a content width of 280.
    int verticalPadding = getPaddingTop() + getPaddingBottom();

    // initial size constraints - according to the measure-specs
    double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
    // The spec mode is ignored, so an AT_MOST or UNSPECIFIED size is used as a hard bound too. The
    // result can be zero or negative.
    double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

    // shrink measured size to reference-view-size*factor
    if (referenceViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
      // limit view-size to the size of the reference-view

      // find the reference-view among the ancestors in the current view-hierarchy
      View referenceView = null;
      // Only ancestors are searched, never siblings. The nearest ancestor with the id wins, and if
      // none matches there is no limit.
      for (ViewParent p = getParent(); p != null; p = p.getParent()) {
        if (p instanceof View && ((View) p).getId() == referenceViewId) {
          referenceView = (View) p;
          break;
        }
      }

      if (referenceView != null) {
        // determine the reference-view's layout-parameters
        ViewGroup.LayoutParams lp = referenceView.getLayoutParams();
        // Without layout params the reference view imposes no limit.
        if (lp != null) {
          // use the defined size in the layout-resource if there is one,
          // else the actual measured size
          double referenceWidth = 
            (lp.width > 0 ? lp.width : referenceView.getMeasuredWidth())
            * widthRatio
            - horizontalPadding;
          // Only an explicit pixel size (> 0) is used. MATCH_PARENT and WRAP_CONTENT fall back to
          // the measured size, which may still hold an earlier pass or 0. Padding is subtracted
          // after scaling, e.g. 400 * 0.5 - 20 = 180.
          double referenceHeight = 
            (lp.height > 0 ? lp.height : referenceView.getMeasuredHeight())
            * heightRatio
            - verticalPadding;
          // limit view-size according to aspect-ratio and reference-view-size
          if (referenceWidth > 0 && (maxWidth > referenceWidth)) {
            // The bounds only shrink. A non-positive reference result leaves the spec bound in
            // place.
            maxWidth = referenceWidth;
          }
          if (referenceHeight > 0 && (maxHeight > referenceHeight)) {
            maxHeight = referenceHeight;
          }
        }
      }
    }

    // now scale image to fit into the max-constraints
    Drawable d = getDrawable();
    if (d != null) {
      // Both flags fit the drawable inside maxWidth x maxHeight and keep its aspect ratio, e.g.
      // 200x100 into 280x280 gives scale min(1.4, 2.8) = 1.4 and a size of 280x140.
      if (heightFromWidth && widthFromHeight) {
        double dw = d.getIntrinsicWidth();
        double dh = d.getIntrinsicHeight();
        // Drawables without an intrinsic size report -1 and get default measuring.
        if (dw > 0 && dh > 0) {
          // determine scale-factor - take minimum of x and y
          double scale = Math.min(Math.abs(maxWidth / dw), Math.abs(maxHeight / dh));
          // scale dimensions
          dw = scale * dw;
          // Adding 0.5 before the int cast rounds non-negative values. EXACTLY makes the
          // superclass take the size regardless of the parent's mode.
          dh = scale * dh;
          // add padding, round, apply mode, and set dimensions
          super.onMeasure(
              MeasureSpec.makeMeasureSpec((int) (0.5 + dw) + horizontalPadding, MeasureSpec.EXACTLY), 
              MeasureSpec.makeMeasureSpec((int) (0.5 + dh) + verticalPadding, MeasureSpec.EXACTLY));
        } else { // just use computed defaults
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (heightFromWidth) {
        double w = d.getIntrinsicWidth();
        if (w > 0) {
          // Only the height is derived, e.g. maxWidth 280 and a 200x100 drawable give h = 140,
          // plus padding 20 = 160. The width spec passes through unchanged, so a reference limit
          // on the width only affects this height.
          double h = maxWidth * d.getIntrinsicHeight() / w;
          super.onMeasure(
              // do not scale the width, leave MeasureSpec-mode transparent
              widthMeasureSpec,
              // add padding, round, apply mode
              MeasureSpec.makeMeasureSpec((int) (0.5 + h) + verticalPadding, MeasureSpec.EXACTLY));
        } else { // just use computed defaults
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (widthFromHeight) {
        double h = d.getIntrinsicHeight();
        if (h > 0) {
          // This mirrors the height case: the width is derived from maxHeight and the height spec
          // passes through unchanged.
          double w = maxHeight * d.getIntrinsicWidth() / h;
          super.onMeasure(
              // add padding, round, apply mode
              MeasureSpec.makeMeasureSpec((int) (0.5 + w) + horizontalPadding, MeasureSpec.EXACTLY),
              // do not scale the height, leave MeasureSpec-mode transparent
              heightMeasureSpec);
        } else { // just use computed defaults
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else { // just use computed defaults 
        // With neither flag set, maxWidth and maxHeight are not used, so a reference view alone
        // has no effect.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else { // just use computed defaults
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
