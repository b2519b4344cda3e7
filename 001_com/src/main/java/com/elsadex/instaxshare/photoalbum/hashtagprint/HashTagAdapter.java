/*
 * Binds tag search results to list rows. Each row shows a tag name, then its media count and a
 * localized unit string. Every row is forced to a fixed height passed in by the activity, and rows
 * are recycled through a holder stored in the view's tag.
 */
package com.elsadex.instaxshare.photoalbum.hashtagprint;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.ui.ResourceIdsE;
import app.ui.StringResources;

import java.text.NumberFormat;
import java.util.List;

public class HashTagAdapter extends ArrayAdapter<Object>
{
	private LayoutInflater  inflater;
	private Context 		context;
	private int  			layoutResId;
	/**
	 * Row height in pixels; getView truncates it to int, so 147.6 becomes 147.
	 */
	private float  			itemHeight;
	
	static class ViewHolder
	{
		TextView tagNameView;
		TextView mediaCountView;
	}
	
	public HashTagAdapter(Context context, int resource, List objects, float itemHeight)
	{
		super(context, resource, objects);
		
		this.context  	  = context;
		this.inflater 	  = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.itemHeight   = itemHeight;
		this.layoutResId  = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Items must be HashTagPrintActivity.TagItem objects; any other element type fails this
		// cast.
		HashTagPrintActivity.TagItem   item = (HashTagPrintActivity.TagItem)getItem(position);
		ViewHolder holder;
		
		if(convertView == null)
		{
			convertView = inflater.inflate(layoutResId, parent, false);
			holder = new ViewHolder();
			holder.tagNameView   = (TextView)convertView.findViewById(ResourceIdsE.tag_name_text);
			holder.mediaCountView = (TextView)convertView.findViewById(ResourceIdsE.media_count_text);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		
		// The height is set on every bind, so recycled rows get the fixed height as well.
		convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int)itemHeight));
		
		NumberFormat nf = NumberFormat.getNumberInstance();

		holder.tagNameView.setText(   item.name);
		// The count is grouped by the default locale, e.g. 12345 shows as "12,345" in an English
		// locale, followed by a space and the unit.
		holder.mediaCountView.setText(nf.format(item.mediaCount) + " " + context.getString(StringResources.media_count_unit));
		
		return convertView;
	}
}
