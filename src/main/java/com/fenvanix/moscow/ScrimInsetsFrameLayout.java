/*
 * Paints a drawable over the system window insets around a FrameLayout's children.
 * fitSystemWindows keeps a copy of the insets and turns drawing on, and draw then paints four edge
 * strips after the children; the drawable is bound to the view only while it is attached.
 */
package com.fenvanix.moscow;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that draws something in the insets passed to {@link #fitSystemWindows(Rect)}
 * Useful for drawing a pattern from the neck of the status bar to the top of the navigation bar
 * or other similar areas.
 */
public class ScrimInsetsFrameLayout extends FrameLayout
{
	private Drawable scrimDrawable;
	private Rect scrimBounds = new Rect();
	private Rect insets;
	private InsetsCallback insetsCallback;
	
	public ScrimInsetsFrameLayout(Context cont, AttributeSet attrs)
	{
		super(cont, attrs);
		initAttributes(cont, attrs, 0);
	}
	
	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defaultStyle)
	{
		super(context, attrs, defaultStyle);
		initAttributes(context, attrs, defaultStyle);
	}
	
	/**
	 * Takes the drawable at index 0 of the ScrimInsetsFrameLayout styleable; drawing is switched
	 * off here because no insets are known yet.
	 */
	private void initAttributes(Context context, AttributeSet attrs, int defaultStyle)
	{
		TypedArray styledAttrs = context.obtainStyledAttributes(
				attrs, R.styleable.ScrimInsetsFrameLayout, defaultStyle, 0);
		if(styledAttrs == null)
		{
			return;
		}
		
		scrimDrawable = styledAttrs.getDrawable(0);
		styledAttrs.recycle();
		
		setWillNotDraw(true);
	}
	
	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas);
		
		int width  = getWidth(),
		    height = getHeight();
		
		if(insets != null && scrimDrawable != null)
		{
			int saveCount = canvas.save();
			// Offsetting by the scroll position keeps the strips at the visible edges of the view.
			canvas.translate(getScrollX(), getScrollY());
			
			scrimBounds.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			
			scrimBounds.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			
			// Side strips run only between the top and bottom strips. Example: height 1920, top 63
			// and bottom 126 give side strips from 63 to 1794, with zero width when left or right
			// is 0.
			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			
			scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			
			canvas.restoreToCount(saveCount);
		}
	}
	
	
	
	@Override
	protected boolean fitSystemWindows(Rect insets)
	{
		// Copying keeps the caller's later changes out of the stored insets; drawing turns on only
		// when a drawable exists, and returning true marks the insets as consumed.
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);

		ViewCompat.postInvalidateOnAnimation(this);

		return true;
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if(scrimDrawable != null)
		{
			scrimDrawable.setCallback(this);
		}
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if(scrimDrawable != null)
		{
			scrimDrawable.setCallback(null);
		}
	}
	
	public interface InsetsCallback {}
	
	public void setOnInsetsCallback(InsetsCallback onInsets)
	{
		this.insetsCallback = onInsets;
	}
}
