/*
 * Keeps a marquee running by reporting focus at all times and passing focus and window-focus
 * changes on to TextView only when focus is gained.
 */
package com.fenvanix.moscow;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view that always reports itself as focused, so that its marquee keeps scrolling.
 */
public class ScrollingTextView extends TextView
{
	
	public ScrollingTextView(Context context)
	{
		super(context);
	}
	
	public ScrollingTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean isFocused()
	{
		return true;
	}
	
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect)
	{
		// Dropping losses means TextView never sees this view lose focus, so scrolling started on
		// a gain is not stopped by a later loss.
		if(gainFocus)
		{
			super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		if(hasWindowFocus)
		{
			super.onWindowFocusChanged(hasWindowFocus);
		}
	}
}
