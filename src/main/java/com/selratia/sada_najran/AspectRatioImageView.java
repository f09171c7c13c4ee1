/*
 * Sizes an image view so its drawable keeps its intrinsic proportions, optionally capped to a
 * fraction of a chosen ancestor view's size. The constructor reads the sizing flags, an ancestor
 * id and two ratios from styled attributes once. On each measure pass, onMeasure first shrinks the
 * available content area using that ancestor, then builds exact measure specs from the drawable's
 * intrinsic size and hands them to ImageView's own measuring.
 */
package com.selratia.sada_najran;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Set from bits 0x1 and 0x2 of the same attribute, so both can be on; with both on the image
     * is fitted inside the available area.
     */
    private final boolean          widthDriven;
    private final boolean          heightDriven;
    /**
     * Stays -1 when the attribute is absent, which turns off the ancestor lookup in onMeasure.
     */
    private final int              parentId;
    /**
     * Both ratios default to 1.0, and the ancestor lookup only runs when at least one of them
     * differs from 1.0.
     */
    private final double           widthRatio;
    private final double           heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

       	// Source attributes
   	    TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        this.widthDriven = (array.getInt(0, 0) & 0x1) == 0x1;
        this.heightDriven = (array.getInt(0, 0) & 0x2) == 0x2;
        this.parentId = array.getResourceId(2, -1);
        this.widthRatio = (double)array.getFloat(3, 1.0f);
        this.heightRatio = (double)array.getFloat(1, 1.0f);
        // The TypedArray must be recycled once read; every value is copied into final fields
        // first.
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Handle preliminaries
    	int modeX = MeasureSpec.getMode(widthMeasureSpec);
    	int modeY = MeasureSpec.getMode(heightMeasureSpec);
    	int sizeX = MeasureSpec.getSize(widthMeasureSpec);
    	int sizeY = MeasureSpec.getSize(heightMeasureSpec);
    	
        // For our convenience, get "flattened" out padding values
        int paddingX = this.getPaddingLeft() + this.getPaddingRight();
        int paddingY = this.getPaddingTop() + this.getPaddingBottom();

        // Retrieve actual available dimensions
        double availableX = (double)MeasureSpec.getSize(widthMeasureSpec) - paddingX;
        double availableY = (double)MeasureSpec.getSize(heightMeasureSpec) - paddingY;

        // If we have a parent ID reference and at least one of the ratios is non-default,
        // we'll have to perform parent size calculations
        if (this.parentId != -1 &&
            (this.widthRatio != 1.0f || this.heightRatio != 1.0f)) {
        	// Iterate through parents and study size of desired ID
        	View parent = this.getParent() instanceof View ? (View)this.getParent() : null;
        	// Walks upward until a View with the id is found, stopping when a parent is not a
        	// View, so only the nearest matching ancestor is used.
        	while (parent != null) {
        		if (parent.getId() == this.parentId) {
        			// Parent has been found; calculate the specified change
        			ViewGroup.LayoutParams params = parent.getLayoutParams();
        			if (params != null) {
            			// An explicit positive layout size wins over the measured size. For
            			// example, parent width 400, widthRatio 0.5 and paddingX 20 give desiredX
            			// 180.
            			double desiredX = (params.width > 0 ? params.width : parent.getMeasuredWidth()) * this.widthRatio - paddingX;
            			double desiredY = (params.height > 0 ? params.height : parent.getMeasuredHeight()) * this.heightRatio - paddingY;
                        // The ancestor can only shrink the available space, never grow it, and a
                        // non-positive result is ignored.
                        if (desiredX > 0.0f && availableX > desiredX) {
                        	availableX = desiredX;
                        }
                        if (desiredY > 0.0f && availableY > desiredY) {
                        	availableY = desiredY;
                        }
        			}
        			break;
        		}
        		
        		// Face next parent
        		parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
        	}
        }
        
        // Retrieve image to be displayed
        Drawable image = this.getDrawable();
        
        if (image != null) {
	        // Calculate the aspect ratio
	        if (this.widthDriven && this.heightDriven) {
	        	double intrinsicX = (double)image.getIntrinsicWidth();
	        	double intrinsicY = (double)image.getIntrinsicHeight();
	        	if (intrinsicX > 0 && intrinsicY > 0) {
		        	double deltaX = Math.abs(availableX / intrinsicX);
		        	double deltaY = Math.abs(availableY / intrinsicY);
		        	// The smaller scale fits both sides. For example, available 300x400 with
		        	// intrinsic 100x50 gives deltaX 3 and deltaY 8, so delta 3 yields 300x150 plus
		        	// padding.
		        	double delta = Math.min(deltaX, deltaY);
		            // Adding 0.5 before the int cast rounds to the nearest pixel; padding is added
		            // back because specs cover the whole view.
		            super.onMeasure(
		                MeasureSpec.makeMeasureSpec((int)((intrinsicX * delta) + 0.5) + paddingX, MeasureSpec.EXACTLY),
		                MeasureSpec.makeMeasureSpec((int)((intrinsicY * delta) + 0.5) + paddingY, MeasureSpec.EXACTLY)
		            );
	        	} else {
		        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        	}
	        } else if (this.widthDriven) {
	        	double intrinsicX = (double)image.getIntrinsicWidth();
	        	double intrinsicY = (double)image.getIntrinsicHeight();
	        	if (intrinsicX > 0) {
		            super.onMeasure(
		                widthMeasureSpec,
		                MeasureSpec.makeMeasureSpec((int)(((availableX * intrinsicY) / intrinsicX) + 0.5) + paddingY, MeasureSpec.EXACTLY)
		            );
	        	} else {
		        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        	}
	        } else if (this.heightDriven) {
	        	double intrinsicX = (double)image.getIntrinsicWidth();
	        	double intrinsicY = (double)image.getIntrinsicHeight();
	        	if (intrinsicY > 0) {
		            super.onMeasure(
		                MeasureSpec.makeMeasureSpec((int)(((availableY * intrinsicX) / intrinsicY) + 0.5) + paddingX, MeasureSpec.EXACTLY),
		                heightMeasureSpec
		            );
	        	} else {
		        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        	}
	        } else {
	        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        }
        } else {
        	// With no drawable there is no ratio to keep, so ImageView measures normally.
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
