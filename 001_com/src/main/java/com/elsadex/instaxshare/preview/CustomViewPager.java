/*
 * ViewPager whose paging can be switched off; while it is off, the pages beside the current one
 * are also hidden.
 */
package com.elsadex.instaxshare.preview;

import app.model.PreviewImageView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager 
{
	private boolean swipeDisabled = false;
	
	public CustomViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if(swipeDisabled == true)
		{
			return false;
		}
		else
		{
			return super.onInterceptTouchEvent(ev);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
	    if(swipeDisabled == true) 
	    {
	    	return false; 
	    }
	    else 
	    {
	    	return super.onTouchEvent(event);
	    }         
	}
	
	/**
	 * Passing true disables swiping: both touch handlers then return false, so the pager neither
	 * pages nor intercepts child gestures. PreviewImageView children whose getSelectedIndex()
	 * differs from getCurrentItem() become invisible while swiping is disabled and visible again
	 * when it is enabled.
	 */
	public void setSwipe(boolean swipe) 
	{
		swipeDisabled = swipe;
		
		for(int pos = 0; pos < getChildCount(); pos++)
		{
			View v = getChildAt(pos);
			
			if(v instanceof PreviewImageView)
			{
				PreviewImageView preview = (PreviewImageView)v;
				
				if(preview.getSelectedIndex() != getCurrentItem())
				{
					v.setVisibility(swipeDisabled ? View.INVISIBLE : View.VISIBLE);
				}
			}
		}
	}
}
