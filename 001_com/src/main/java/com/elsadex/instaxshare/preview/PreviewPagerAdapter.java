/*
 * Supplies preview pages to a ViewPager, one for each selected item counted by the album manager.
 * Each page is a new PreviewImageView, set up with the shared layouts, page size, offsets, handler
 * and listener given to the constructor. The pager reports its primary page through
 * setPrimaryItem, and setPageBitmap uses that record so a bitmap reaches only the page currently
 * shown. refresh rebuilds every page because getItemPosition always answers POSITION_NONE.
 */
package com.elsadex.instaxshare.preview;

import app.album.PhotoAlbumManager;
import app.model.PreviewImageView;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

public class PreviewPagerAdapter extends PagerAdapter
{
	private String 			 			tag;
	private Context 		 			context;
	private PhotoAlbumManager 			dataSource;
	private RelativeLayout  			topLayout;
	private LinearLayout 	 			bottomLayout;
	private FrameLayout 	 			frameLayout;
	private int             			pageWidth;
	private int             			pageHeight;
	private float           			offsetX;
	private float           			offsetY;
	private Handler         			handler;
	private PreviewActivity.AspectRatio listener;
	/**
	 * Set by setPrimaryItem; setPageBitmap compares against it.
	 */
	private int 			 			currentPosition;
	private PreviewImageView 			currentPage;
	private ViewGroup       			container;
	
	public PreviewPagerAdapter(Context context, 
							   PreviewActivity.AspectRatio listener, 
							   PhotoAlbumManager dataSource, 
							   RelativeLayout topLayout, 
							   LinearLayout bottomLayout, 
							   FrameLayout frameLayout, 
							   int pageWidth, 
							   int pageHeight, 
							   float offsetX, 
							   float offsetY,
							   Handler handler)
	{
		super();

		tag = "CustomPagerAdapterForPreview";
		
		this.context      = context;
		this.dataSource   = dataSource;
		this.listener     = listener;
		this.topLayout    = topLayout;
		this.bottomLayout = bottomLayout;
		this.pageWidth    = pageWidth;
		this.pageHeight   = pageHeight;
		this.offsetX      = offsetX;
		this.offsetY      = offsetY;
		this.frameLayout  = frameLayout;
		this.handler      = handler;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		// Release the page's images before removing it
		((PreviewImageView)object).recycleImages();
		container.removeView((View)object);
		
		// Requests garbage collection after each page is removed; the runtime may treat it only as
		// a hint.
		System.gc();
	}

	@Override
	public int getCount()
	{
		return dataSource.getSelectedCount();
	}

	@Override
    public int getItemPosition(Object object)
    {
	    // POSITION_NONE makes notifyDataSetChanged destroy and rebuild the pages already built.
	    return POSITION_NONE;
    }

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		// A fresh view is built for each position and never reused; destroyItem recycles it.
		PreviewImageView preview = new PreviewImageView(context, this);

        preview.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        preview.setup(topLayout, bottomLayout, frameLayout, position, listener, pageWidth, pageHeight, offsetX, offsetY, handler);
        preview.setClipChildren(false);
		
		container.addView(preview);
		
		return preview;
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		// Pages are their own keys, since instantiateItem returns the view it added.
		return view == object;
	}
	
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object)
    {
	    currentPage = (PreviewImageView)object;
	    currentPosition = position;
	    this.container = container;
	    
	    super.setPrimaryItem(container, position, object);
    }
	
	public void setPageBitmap(Bitmap bmp, int position, boolean isOriginSize)
	{
		// Bitmaps for any other position are dropped, e.g. a load for page 3 that finishes after
		// the user has moved to page 4 is not applied.
		if(currentPosition == position)
		{
			currentPage.setBitmap(bmp, isOriginSize);
		}
	}
	
	/**
	 * Rebuilds the pages after the selection or the layout changed.
	 */
	public void refresh()
	{
		notifyDataSetChanged();
	}
}
