/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio. The constructor reads a bit-flag
 * mode and an optional ancestor id with width and height fractions from XML attributes. onMeasure
 * turns the parent's measure specs into a content-area limit and may shrink it to a fraction of
 * that ancestor. It then fits both dimensions, derives height from width, or derives width from
 * height, passing EXACTLY specs with padding added back to ImageView's own measuring.
 */
package com.TorbeRo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
  private final double heightRatio;
  /**
   * Bit 2 of aspectRatioMode; when set alone, height drives the width.
   */
  private final boolean useHeightRatio;
  /**
   * Bit 1 of aspectRatioMode; when set alone, width drives the height.
   */
  private final boolean useWidthRatio;
  private final double widthRatio;
  /**
   * -1 means no ancestor limit, the same value onMeasure checks for.
   */
  private final int ratioParentId;
  
  public AspectRatioImageView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }
  
  public AspectRatioImageView(Context context, AttributeSet attrs,
          int defStyle)
  {
    super(context, attrs, defStyle);
    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    // Mode 1 sets only this flag, 2 only the next, 3 both (fit inside both limits), and 0 neither,
    // so onMeasure defers entirely to ImageView.
    this.useWidthRatio = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 1) == 1;
    this.useHeightRatio = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 2) == 2;
    this.ratioParentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
    // Both fractions default to 1.0, and in that case the ancestor search is skipped even when
    // ratioParent is set.
    this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
    this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
    typedArray.recycle();
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int horizontalPadding = getPaddingLeft() + getPaddingRight();
    int verticalPadding = getPaddingTop() + getPaddingBottom();
    // These are content-area sizes, read from the spec size whatever its mode; padding is added
    // back when building the final specs.
    double maxWidth = View.MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
    double maxHeight = View.MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
    // Limit the available size to a fraction of the size of the configured ancestor view
    if ((this.ratioParentId != -1) && ((this.widthRatio != 1.0D) || (this.heightRatio != 1.0D)))
    {
      ViewParent parent = getParent();
      // The window's root parent is not a View, so the search ends below it.
      while (parent instanceof View)
      {
        View view = (View)parent;
        if (view == null) {
          break;
        }
        if (view.getId() == this.ratioParentId)
        {
          ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
          if (layoutParams != null)
          {
            // Only a positive explicit layout width is used; MATCH_PARENT and WRAP_CONTENT are
            // negative, so they fall back to the ancestor's last measured width.
            double parentWidth = layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth();
            // Example: a layout width of 1000, widthRatio 0.5 and padding 20 give 1000 * 0.5 - 20
            // = 480.
            double ratioWidth = parentWidth * this.widthRatio - horizontalPadding;
            double ratioHeight;
            if (layoutParams.height > 0) 
            {
              ratioHeight = layoutParams.height * this.heightRatio - verticalPadding;
            } 
            else 
            {
              ratioHeight = view.getMeasuredHeight() * this.heightRatio - verticalPadding;
            }
            // The ancestor limit can only shrink the available size, and a non-positive result is
            // ignored.
            if ((ratioWidth > 0.0D) && (maxWidth > ratioWidth)) {
              maxWidth = ratioWidth;
            }
            if ((ratioHeight > 0.0D) && (maxHeight > ratioHeight)) {
              maxHeight = ratioHeight;
            }
          } 
          // The search stops at the first ancestor with the id, even when it has no layout params.
          break;
        }
        parent = view.getParent();
      }
    }
    Drawable drawable = getDrawable();
    if (drawable != null)
      if ((this.useWidthRatio) && (this.useHeightRatio))
      {
        double drawableWidth = drawable.getIntrinsicWidth();
        double drawableHeight = drawable.getIntrinsicHeight();
        if ((drawableWidth > 0.0D) && (drawableHeight > 0.0D))
        {
          // Example: a limit of 400x300 and a 200x100 drawable give scales 2 and 3; the smaller,
          // 2, yields 400x200, so the image fits both limits.
          double widthScale = Math.abs(maxWidth / drawableWidth);
          double heightScale = Math.abs(maxHeight / drawableHeight);
          double scale = Math.min(widthScale, heightScale);
          // Adding 0.5 before the int cast rounds non-negative sizes to the nearest pixel.
          double scaledWidth = scale * drawableWidth + 0.5D;
          double scaledHeight = scale * drawableHeight + 0.5D;
          super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)scaledWidth + horizontalPadding, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((int)scaledHeight + verticalPadding, View.MeasureSpec.EXACTLY));
        }
        else
        {
          // Drawables without an intrinsic size report non-positive values, so no ratio can be
          // applied.
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else if (this.useWidthRatio)
      {
        double drawableWidth = drawable.getIntrinsicWidth();
        if (drawableWidth > 0.0D)
        {
          double drawableHeight = drawable.getIntrinsicHeight();
          // Example: maxWidth 300 and a 200x100 drawable give 300 * 100 / 200 + 0.5 = 150.5, so
          // the height is 150. The width spec stays as given, even if maxWidth was lowered by the
          // ancestor.
          maxHeight = maxWidth * drawableHeight / drawableWidth + 0.5D;
          super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec((int)maxHeight + verticalPadding, View.MeasureSpec.EXACTLY));
        }
        else
        {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else if (this.useHeightRatio)
      {
        double drawableHeight = drawable.getIntrinsicHeight();
        if (drawableHeight > 0.0D)
        {
          double drawableWidth = drawable.getIntrinsicWidth();
          // Mirror of the width-driven case: maxHeight 300 and a 200x100 drawable give a width of
          // 600 plus padding.
          maxWidth = maxHeight * drawableWidth / drawableHeight + 0.5D;
          super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)maxWidth + horizontalPadding, View.MeasureSpec.EXACTLY), heightMeasureSpec);
        }
        else
        {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else
      {
        // Mode 0 leaves measuring to ImageView.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
