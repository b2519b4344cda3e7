package app.adapter;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one grid cell, kept in the cell's tag. position is the grid position (header
 * cells counted), dataIndex the index of the picture the cell shows.
 */
public class GridViewHolder {
    public int position;
    public int dataIndex;
    public TextView statusText;
    public ImageView thumbnailImage;
    public ImageView loadingIndicator;
    public ImageView borderImage;
    public ImageView pairIcon;
    public int section;
    public ImageView overlayImage;
    public ImageView badgeImage;
    public ImageView infoImage;
    public ImageView checkImage;
}
