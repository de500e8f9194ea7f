package com.mimelor.soundbird.finchsoundbird;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from its drawable's aspect ratio along the axis or axes set by the
 * attribute flags. The size can also be capped by a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean widthDriven;
    private final boolean heightDriven;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;
    
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this (context, attrs, 0);
    }
    
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super (context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
                defStyleAttr, 0);
        
        //Axis flags: bit 1 = width, bit 2 = height
        int axis = a.getInt(R.styleable.AspectRatioImageView_axis, 0);
        // An axis value of 3 sets both flags, so the image must fit inside both requested
        // dimensions.
        widthDriven = (axis & 1) == 1;
        heightDriven = (axis & 2) == 2;
        // Indices follow the styleable array order: 0 axis, 1 height ratio, 2 parent id, 3 width
        // ratio. Missing ratios default to 1.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        //Padding is handled outside the scaled image
        int widthPadding = getPaddingLeft() + getPaddingRight();
        int heightPadding = getPaddingTop() + getPaddingBottom();

        // This is the space left inside the padding. It is negative when the padding exceeds the
        // spec size.
        double reqW = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
        double reqH = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;

        // The ancestor cap applies only when a parent id is set and at least one ratio is not 1.
        // At 1:1 the ancestor is never looked up.
        if (parentId != View.NO_ID &&
        	(Double.compare(widthRatio, 1.0) != 0 || Double.compare(heightRatio, 1.0) != 0)) {
        	//View requires parent test and ratio other than 1:1
        	View parent = (View)getParent();
        	// Walks up to the first ancestor with the matching id. If none matches, the requested
        	// sizes stay unchanged.
        	while (parent != null) {
                if (parent.getId() == parentId) {
                    //Get parent limitations
                    double parentWidth;
                    double parentHeight;
                    ViewGroup.LayoutParams parentParams = parent.getLayoutParams();
                    if (parentParams != null) {
                        // A fixed layout size wins. MATCH_PARENT and WRAP_CONTENT are negative, so
                        // they fall back to the ancestor's last measured size, which is zero
                        // before its first measure. Example: width 400, ratio 0.5, padding 20
                        // gives a cap of 180.
                        if (parentParams.width > 0) {
                            parentWidth = ((double)parentParams.width * widthRatio) - widthPadding;
                        } else {
                            parentWidth = ((double)parent.getMeasuredWidth() * widthRatio) - widthPadding;
                        }
                        if (parentParams.height > 0) {
                            parentHeight = ((double)parentParams.height * heightRatio) - heightPadding;
                        } else {
                            parentHeight = ((double)parent.getMeasuredHeight() * heightRatio) - heightPadding;
                        }
                        // Caps only ever shrink the request, and a non-positive cap is ignored.
                        if (parentHeight > 0 && reqH > parentHeight) {
                        	reqH = parentHeight;
                        }
                        if (parentWidth > 0 && reqW > parentWidth) {
                        	reqW = parentWidth;
                        }
                    }
                    break;
                }
                parent = (View)parent.getParent();
	    	}
        }
            
        //Measure after calculating the needed scale and adjusting dimensions
        Drawable d = getDrawable();
        if (d != null) {
            // If both axes are set then make the image fit wholly inside the
            // container; the smaller scale wins.
            if (widthDriven && heightDriven) {
            	double imgWidth = d.getIntrinsicWidth();
            	double imgHeight = d.getIntrinsicHeight();

                //Scale only makes sense if we have positive img w/h
                if (imgWidth > 0 && imgHeight > 0) {
                	// Example: reqW 300 and reqH 200 with a 600x300 image give scales 0.5 and
                	// 0.667. The minimum, 0.5, yields 300x150 plus padding. Adding 0.5 before the
                	// int cast rounds to the nearest pixel.
                	double scale = Math.min(Math.abs(reqW / imgWidth), Math.abs(reqH / imgHeight));
                	
                    super.onMeasure(
                            View.MeasureSpec.makeMeasureSpec((int)((imgWidth * scale)+0.5) + widthPadding, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec((int)((imgHeight * scale)+0.5) + heightPadding, View.MeasureSpec.EXACTLY));
                } else {
                	//Nothing we can do here!  Leave it up to our parent to handle it.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
        	//If width is driver, then only set the height from the width scale
            } else if (widthDriven) {
            	double imgWidth = d.getIntrinsicWidth();
                //Scale only makes sense if we have positive img width
                if (imgWidth > 0) {
                    // The width spec passes through unchanged. Example: reqW 300 with a 600x400
                    // image gives a height of 200 plus padding.
                    super.onMeasure(widthMeasureSpec, 
                    		View.MeasureSpec.makeMeasureSpec((int)((reqW * d.getIntrinsicHeight() / imgWidth)+0.5) + heightPadding, View.MeasureSpec.EXACTLY));
                } else {
                	//Nothing we can do here!  Leave it up to our parent to handle it.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightDriven) {
            	//If height is driver, then only set the width from the height scale
	    	double imgHeight = d.getIntrinsicHeight();
                //Scale only makes sense if we have positive img height
                if (imgHeight > 0) {
                    // The height spec passes through unchanged, and the width follows the image
                    // ratio at the requested height.
                    super.onMeasure(
                    		View.MeasureSpec.makeMeasureSpec((int)((d.getIntrinsicWidth() * reqH / imgHeight)+0.5) + widthPadding, View.MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                	//Nothing we can do here!  Leave it up to our parent to handle it.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            //No drawable -- default measurement
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
	}
}
