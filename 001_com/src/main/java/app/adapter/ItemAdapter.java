/*
 * Feeds a list of PhotoFolder entries to an Android list view. setItems stores a copy of the given
 * list and notifies observers. getCount and getItem read that copy. getView inflates or reuses a
 * row and fills its two text views with the folder's date text and position. Until setItems
 * receives a non-empty list, the adapter reports zero rows.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import app.album.PhotoFolder;
import app.ui.IdResources;
import app.ui.LayoutResources;

public class ItemAdapter extends BaseAdapter {
    private static final int LAYOUT_ID = LayoutResources.itemLayout;
    private ArrayList items;
    private Context context;
    private LayoutInflater inflater;
    
    public ItemAdapter(Context context) {
        this.context = context;
        // A new adapter has no list yet, so this branch runs and the adapter starts empty.
        if(this.items == null || this.items.size() == 0) {
            this.items = null;
        } else {
            if(this.items != null) {
                this.items.clear();
            }
            this.items = new ArrayList(this.items);
        }
        this.inflater = (LayoutInflater)this.context.getSystemService("layout_inflater");
    }
    
    /**
     * Replaces the shown rows with a shallow copy of items, so later changes to the caller's list
     * do not reach the view; null or empty input leaves no list and a count of zero.
     */
    public void setItems(ArrayList items) {
        if(items == null || items.size() == 0) {
            this.items = null;
        } else {
            if(this.items != null) {
                this.items.clear();
            }
            this.items = new ArrayList(items);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (this.items != null) ? this.items.size() : 0;
    }

    @Override
    public Object getItem(int index) {
        // Only indices below the size are looked up; a larger index yields null rather than an
        // exception.
        if(this.items != null && index < this.items.size()) {
            return (PhotoFolder)this.items.get(index);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows recycled by the list arrive as convertView and are refilled; only a missing row is
        // inflated, with attachToRoot false because the list attaches it itself.
        if(convertView == null) {
            convertView = this.inflater.inflate(LAYOUT_ID , parent , false);
        }
        PhotoFolder folder = (PhotoFolder)this.items.get(position);
        TextView textView1 = (TextView)convertView.findViewById(IdResources.itemDateText);
        TextView textView2 = (TextView)convertView.findViewById(IdResources.itemPositionText);
        textView1.setText(folder.dateText);
        textView2.setText(String.valueOf(folder.position));
        return convertView;
    }
}
