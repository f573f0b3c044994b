package com.cymelin.alghayte;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Custom ImageView which will resize maintaining aspect ratio
 * Can be set to use width, height or either (whichever is smaller)
 * Can also take relative width and/or height based on a parent view
 * of specific ID. 
 * Use custom attributes to determine which
 */
public class AspectRatioImageView extends ImageView {
	/**
	 * The flag attribute uses bit 1 for width and bit 2 for height, so 3 sets both and 0 leaves
	 * measuring to ImageView.
	 */
	private final boolean useWidth;
	private final boolean useHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		int aspectRatioFlags = a.getInt(R.styleable.AspectRatioImageView_aspectRatioFlags, 0);
		useWidth = (aspectRatioFlags & 1) == 1;
		useHeight = (aspectRatioFlags & 2) == 2;
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		
		// Padding is taken off before scaling and added back afterwards
		double widthPadding = getPaddingLeft() + getPaddingRight();
		double heightPadding = getPaddingTop() + getPaddingBottom();
		
		// Start from the suggested sizes without padding
		double desiredWidth = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
		double desiredHeight = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;
		// An unspecified size sets no bound, so the image's own size is wanted there
		if (widthMode == MeasureSpec.UNSPECIFIED && getDrawable() != null) {
			desiredWidth = getDrawable().getIntrinsicWidth();
		}
		if (heightMode == MeasureSpec.UNSPECIFIED && getDrawable() != null) {
			desiredHeight = getDrawable().getIntrinsicHeight();
		}
	
		// Use a parentId to find a matching view, and using LayoutParams, 
		// check for a desired width or height, if set this will be the used width
		if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			
			View ancestor = getParent() instanceof View ? (View) getParent() : null;
			
			// Search up the hierarchy to find the first matching parentId
			while (ancestor != null) {
			
				if (ancestor.getId() == parentId) {
					ViewGroup.LayoutParams lp = ancestor.getLayoutParams();
					if (lp != null) {
						
						// Only a positive LayoutParams size is a fixed size; MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's last measured size is used.
						// Example: width 400, widthRatio 0.5 and padding 20 give 180.
						double desiredContainerWidth = lp.width > 0 ? lp.width : ancestor.getMeasuredWidth();
						
						double widthFromAncestor = (desiredContainerWidth * widthRatio) - widthPadding;					
						double heightFromAncestor; 
						
						if (lp.height > 0) {
							heightFromAncestor = (lp.height * heightRatio) - heightPadding;
						} else {
							heightFromAncestor = (ancestor.getMeasuredHeight() * heightRatio) - heightPadding; 
						}
								
						// Use the parent's size only where it is smaller
						// than the size already given
						if (widthFromAncestor > 0) {
							if (desiredWidth > widthFromAncestor) {
								desiredWidth = widthFromAncestor;
							}
						}
						
						if (heightFromAncestor > 0) {
							if (desiredHeight > heightFromAncestor) {
								desiredHeight = heightFromAncestor;
							}
						}
					}
					// Only the nearest ancestor with parentId is used, even when it has no
					// LayoutParams.
					break;
				}
				
				// Fetch the next ancestor; the top view's parent is not a View
				ancestor = ancestor.getParent() instanceof View ? (View) ancestor.getParent() : null;
			}
		}
		
		// Without a drawable there is nothing to scale, so fall back
		Drawable d = getDrawable();
		
		if (d != null) {
			if (useWidth && useHeight) {
				double imageWidth = d.getIntrinsicWidth(); 
				double imageHeight = d.getIntrinsicHeight();
				// Example: 300x200 available and a 600x300 image give factors 0.5 and 0.667; 0.5
				// is kept, so the result is 300x150 before padding.
				if (imageWidth > 0 && imageHeight > 0) {
					
					// Scale the width
					double resizeFactor = Math.abs(desiredWidth / imageWidth);
					
					// Keep the smaller scale factor so the image
					// fits within both bounds
					resizeFactor = Math.min(resizeFactor, Math.abs(desiredHeight / imageHeight));
					
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					int width = (int) ((imageWidth * resizeFactor) + 0.5);
					int height = (int) ((imageHeight * resizeFactor) + 0.5);
					
					// Add the padding back in as required
					width += widthPadding;
					height += heightPadding;
					
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 
							MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
					
				} else {
					// No usable intrinsic size
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				
				
			} else if (useWidth) {
				
				double imageWidth = d.getIntrinsicWidth();				
				if (imageWidth > 0) {
					// The width spec is passed through unchanged. Example: a desiredWidth of 300
					// and a 200x100 image give a height of 150 plus vertical padding.
					double imageHeight = d.getIntrinsicHeight();
					
					// Will cause the view to be bounded by a width that is for the image a multiple of its height
			        int height = (int) ((((desiredWidth * imageHeight) / imageWidth) + 0.5));
			        
			        // Add the padding back in and round
			        height += heightPadding;
			        
				    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				} else {
					// Let ImageView measure itself
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (useHeight) {
				
				double imageHeight = d.getIntrinsicHeight();				
				if (imageHeight > 0) {
					// The height spec is passed through unchanged. Example: a desiredHeight of 150
					// and a 200x100 image give a width of 300 plus horizontal padding.
					double imageWidth = d.getIntrinsicWidth();
		
					// Will cause the view to be bounded by a height that is for the image a multiple of its width
					int width = (int) ((((desiredHeight * imageWidth)/ imageHeight) + 0.5));
					
					// Add the padding back in and round
					width += widthPadding;
					
				    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					// Let ImageView measure itself
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				
			} else {
				// Fallback
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);			
			}
		} else {
			// Fallback
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
