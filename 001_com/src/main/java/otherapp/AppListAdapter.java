/*
 * Feeds a list view from an ArrayList of OtherAppInfo: the list is swapped in whole, and getView
 * fills one row at a time.
 */
package otherapp;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import otherapps.OtherAppInfo;
import ui.IdRes;
import ui.LayoutRes;

/**
 * Rows of the other-apps list: the app's image from assets, its name and its detail. Each row
 * view carries its OtherAppInfo as tag.
 */
public class AppListAdapter extends BaseAdapter {

    private final Context context;
    private ArrayList<OtherAppInfo> items = new ArrayList<OtherAppInfo>();

    public AppListAdapter(Context context) {
        this.context = context;
    }

    public void setItems(ArrayList<OtherAppInfo> items) {
        // A null list becomes an empty one so that getCount never fails. The given list is held as
        // it is, not copied.
        this.items = items != null ? items : new ArrayList<OtherAppInfo>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids move when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, so every view below is set again and no row keeps an earlier
        // app's data.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(LayoutRes.otherAppItem, parent, false);
        OtherAppInfo info = items.get(position);
        ((TextView) row.findViewById(IdRes.otherAppName)).setText(info.getName());
        ((TextView) row.findViewById(IdRes.otherAppDetail)).setText(info.getDetail());
        ImageView image = (ImageView) row.findViewById(IdRes.otherAppImage);
        // The image is decoded from assets on each call. A missing asset clears the image, so a
        // recycled row does not show the last app's picture.
        try (InputStream in = context.getAssets().open(info.getImage())) {
            image.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            image.setImageDrawable(null);
        }
        row.setTag(info);
        return row;
    }
}
