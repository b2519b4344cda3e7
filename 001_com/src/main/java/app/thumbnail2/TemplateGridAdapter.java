/*
 * Feeds a GridView with template thumbnails grouped into PhotoSection sections, each led by a
 * header row of columns cells and followed by its items and blank filler cells. getCount and
 * getView map a flat grid position to a section and an in-section cell by walking the sections'
 * row counts. Item cells hand a decode job to the shared DrawQueue, and the ThumbnailDrawThread
 * singleton started in the constructor turns each job into a bitmap for the view's handler.
 * setSections supplies the data; while it is null, getCount returns 0.
 */
package app.thumbnail2;

import app.adapter.GridViewHolder;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsadex.instaxshare.CustomThumbnailView;

import java.util.ArrayList;

import app.album.PhotoSection;
import app.thumbnail.DrawQueue;
import app.ui.ResourceGroupD;
import app.ui.ResourceIdsE;
import app.ui.ResourceIdsG;

import app.editor.InstaxUtil;
import app.editor.PrinterSettings;

public class TemplateGridAdapter  extends BaseAdapter {

    private static final int itemLayout = ResourceIdsG.O;

	private String tag = "MyTemplateGridAdapter";
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Cells per grid row, and also the number of header cells that lead each section, whose
	 * in-section positions 0 to columns-1 are held in columnIndexes.
	 */
	private int columns = 3;
	private int itemWidth;		// アイテムの幅
    private int itemHeight;		// アイテムの高さ
    private int gridHeight;		// Gridの高さ
    SparseBooleanArray checkedItems = null;

    /**
     * File name without extension whose template cell gets pairLayout set in getView; null marks
     * no selection.
     */
    private  String selectedName;

	private PhotoSection[] sections = null;
	private ArrayList columnIndexes;
    /**
     * Nothing in this class changes it, so header cells are always collapsed to zero size and
     * hidden.
     */
    private boolean hideHeaders = true;

	private DrawQueue thumbnailCache;
	private ThumbnailDrawThread drawThread;

	public TemplateGridAdapter(Context c)
	{
		super();
		InstaxUtil.logDebug(tag, "MyTemplateGridAdapter");

		this.context = c;
		this.inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Multiplier of gridHeight for the draw queue limit: 5 on phones and 12 on tablets, which
		// also get 5 columns instead of 3.
		int cacheSize = 5;
		if (InstaxUtil.isTablet(this.context) == false)
		{
			this.columns = 3;
			cacheSize = 5;
		}
		else
		{
			this.columns = 5;
			cacheSize = 12;
		}

		this.columnIndexes = new ArrayList();
		for (int i = 0; i < this.columns; i++)
		{
			this.columnIndexes.add(i);
		}

		int[] imageSize = InstaxUtil.getGridCellSize(this.context, columns);
        this.itemWidth = imageSize[0];
        // Cell height comes from width: 9:8 for the SP-3 printer model, otherwise 4:3; e.g. width
        // 240 gives 270 on SP-3.
        if(PrinterSettings.isPrinterModelSp3(c) == true)
        {
        	this.itemHeight = (int)Math.floor(this.itemWidth * 1.125);

        }else
        {
        	this.itemHeight = (int)Math.floor(this.itemWidth * 1.3333333333333333);
        }

        this.gridHeight = imageSize[1];

        // The queue and draw thread are process-wide singletons, so each new adapter resets the
        // queue limit and re-initialises the thread with its context before starting or waking it.
        this.thumbnailCache = DrawQueue.getInstance();
        this.thumbnailCache.setMaxSize(this.gridHeight * cacheSize); // ひとまず、サムネイルをキャッシュする
        this.drawThread = ThumbnailDrawThread.getInstance();
        this.drawThread.init(c);
        this.drawThread.startOrResume();
    }

    /**
     * Queues a decode job and wakes the worker, but skips it when the first argument is 0, 1 or 2;
     * getView passes the in-section cell position there.
     */
    private void enqueueJob(Handler handler, int sectionNo, int position, long imageId, String path, String time)
	{
		if (sectionNo != 0 && sectionNo != 1 && sectionNo != 2)
		{
			DrawQueue.DrawJob job = new DrawQueue.DrawJob(handler, position, imageId, path, time);
			thumbnailCache.enqueue(job);
			drawThread.startOrResume();
		}
	}

	public void clear()
	{
		this.sections = null;
	}

	@Override
	public PhotoSection getItem(int section)
	{
		if (sections == null) {
			return null;
		}
		return sections[section];
	}

	/**
	 * Stores a clone of the array, so later changes to the caller's array slots don't affect the
	 * grid; null empties it.
	 */
	public void setSections(PhotoSection[] sections, String selectedName)
	{
		this.selectedName = selectedName;

		if (sections == null)
		{
			this.sections = null;
		}
		else
		{
			this.sections = sections.clone();
		}
	}

	/**
	 * Total cells is the sum of each section's getRowOffset for the current column count, the same
	 * amount getView subtracts per earlier section to get in-section positions.
	 */
	@Override
	public int getCount()
	{
		if (sections == null) {
			return 0;
		}
		int num = 0;
		for (PhotoSection section : sections)
		{
			num += section.getRowOffset(this.columns);
		}
		return num;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		InstaxUtil.logDebug(tag, "getView");

		GridViewHolder holder;
		int sectionNo = 0;
		int theActualPosition = 0;

		int rowCount = 0;
		int offset = 0;
		// 1-based row of this cell; e.g. with 3 columns position 7 is in row 3.
		int rowNum = position / this.columns;
		rowNum = rowNum + 1;

		CustomThumbnailView thumbView = null;

		// A new view gets its holder here but is tagged only at the end of getView, so an early
		// return leaves it untagged.
		if (convertView == null)
		{
			try
			{
				convertView = this.inflater.inflate(itemLayout, parent, false);
				// ViewHolder pattern implementation
				holder = new GridViewHolder();
				holder.position = position;
				holder.statusText = (TextView) convertView.findViewById(ResourceIdsE.p8);
				holder.thumbnailImage = (ImageView) convertView.findViewById(ResourceIdsE.m2);
				holder.loadingIndicator = (ImageView) convertView.findViewById(ResourceIdsE.y5);
			    holder.borderImage = (ImageView) convertView.findViewById(ResourceIdsE.W2);

				WindowManager.LayoutParams param = new WindowManager.LayoutParams();
				param.width = WindowManager.LayoutParams.WRAP_CONTENT;
				param.height = WindowManager.LayoutParams.WRAP_CONTENT;

				thumbView = (CustomThumbnailView) convertView;
				thumbView.pendingRequestId = position;
				thumbView.statusText = holder.statusText;
				thumbView.thumbnailImage = holder.thumbnailImage;
				thumbView.pairIcon = holder.pairIcon;
				thumbView.loadingIndicator = holder.loadingIndicator;
				thumbView.thumbHeight = this.itemHeight;
				thumbView.thumbWidth = this.itemWidth;
				thumbView.thumbnailMode = CustomThumbnailView.ThumbnailMode.DEFAULT_TEMPLATE;
				thumbView.borderImage = holder.borderImage;
			}
			catch (Exception e)
			{
				InstaxUtil.logMessage(tag, String.format("Gridの生成中に例外発生 sectionNo[%d], position[%d]", sectionNo,
						position), e, true);
				return convertView;
			}
		}
		else
		{
			try
			{
				// 使いまわし＆スクロールしてきた
				holder = (GridViewHolder) convertView.getTag();
				thumbView = (CustomThumbnailView) convertView;
				// A view reused for the same position keeps its contents; for a new position the
				// child views are hidden and the background reset to black until drawing fills
				// them.
				if (position != holder.position)
				{
					thumbView.pendingRequestId = position;
					thumbView.statusText = holder.statusText;
					thumbView.statusText.setVisibility(View.GONE);
					thumbView.thumbnailImage = holder.thumbnailImage;
					thumbView.thumbnailImage.setVisibility(View.GONE);
					thumbView.loadingIndicator = holder.loadingIndicator;
					thumbView.loadingIndicator.setVisibility(View.GONE);
					thumbView.thumbnailMode = CustomThumbnailView.ThumbnailMode.DEFAULT_TEMPLATE;
	                thumbView.borderImage = holder.borderImage;

					thumbView.setBackgroundDrawable(null);
					thumbView.setBackgroundColor(Color.BLACK);
					holder.position = position;
				}
			}
			catch (Exception e)
			{
				InstaxUtil.logMessage(tag, String.format("Gridの生成中に例外発生 sectionNo[%d], position[%d]", sectionNo,
						position), e, true);
				return convertView;
			}
		}

		try
		{
			// Walks sections, growing rowCount by each next section's rows and offset by each
			// passed section's cells until the row fits; e.g. 3 columns, section 0 with 2 rows and
			// offset 6, position 7: row 3 > 2, so offset becomes 6, sectionNo 1, and
			// theActualPosition is 7 - 6 = 1, a header cell. A row past the last section makes
			// sections[sectionNo + 1] throw, and the catch below returns the view unfilled.
			while (sectionNo < sections.length)
			{
				if (rowCount == 0)
				{
					rowCount = sections[sectionNo].getRowCount(this.columns);
				}
				if (rowNum > rowCount)
				{
					rowCount += sections[sectionNo + 1].getRowCount(this.columns);
					offset += sections[sectionNo].getRowOffset(this.columns);
					sectionNo++;
				}
				else
				{
					theActualPosition = (sectionNo != 0) ? position - offset : position;
					break;
				}
			}
			// 該当するセクションがない場合は先頭セクションとして扱う
			if (sectionNo >= sections.length)
			{
				theActualPosition = position;
				sectionNo = 0;
			}
		}
		catch (Exception e)
		{
			InstaxUtil.logMessage(tag, String.format("Gridの生成中に例外発生 sectionNo[%d], position[%d]", 0,
					position), e, true);
			return convertView;
		}

		try
		{
			// Positions below columns form the section's header row; only the first of them shows
			// the title.
			if (columnIndexes.contains(theActualPosition))
			{
				thumbView.statusText.setText(getItem(sectionNo).getTitle());
				thumbView.thumbnailMode = CustomThumbnailView.ThumbnailMode.DEFAULT_TEMPLATE;

				if (theActualPosition == 0)
				{
					// ヘッダーだけ表示
					thumbView.statusText.setVisibility(View.VISIBLE);
				}
				else
				{
					thumbView.statusText.setText("");
					thumbView.statusText.setVisibility(View.INVISIBLE);
				}

				if (hideHeaders)
				{
					convertView.setLayoutParams(new AbsListView.LayoutParams(0, 0));
					convertView.setVisibility(View.GONE);
				}
				else
				{
					convertView.setLayoutParams(new AbsListView.LayoutParams(this.itemWidth, this.itemHeight / 5));
				}
				thumbView.setBackgroundDrawable(null);
				thumbView.setPadding(0, 0, 0, 0);
			}
			else
			{
				// ヘッダー以外
				if (theActualPosition - columns < getItem(sectionNo).getCount())
				{
					long imageId = getItem(sectionNo).getItems()[theActualPosition - columns].getImageId();
					String path = getItem(sectionNo).getItems()[theActualPosition - columns].getPath();
					String otherPath = (InstaxUtil.isEmpty(path))
							? getItem(sectionNo).getItems()[theActualPosition - columns].getDefaultPath() : path;

		            thumbView.imagePath = otherPath;

		            // ファイル名（拡張子なし）が選択中の名前と一致すれば枠付け表示
		            String uripath =  otherPath.substring( otherPath.lastIndexOf("/")+1,  otherPath.lastIndexOf(".") );
		            thumbView.pairLayout=false;
		            // nullチェック
		            if (this.selectedName!=null)
		            {
		            	  if(this.selectedName.equals(uripath))
		            	  {
		            		  thumbView.pairLayout=true;
		            	  }
		            }

					thumbView.thumbnailMode = CustomThumbnailView.ThumbnailMode.DEFAULT_TEMPLATE;

					// The view's handler later receives the decoded bitmap from
					// ThumbnailDrawThread, keyed by the grid position.
					enqueueJob(thumbView.handler, theActualPosition, position, imageId, otherPath,
							InstaxUtil.getLastModifiedString(otherPath));
				}
				else
				{
					thumbView.setBackgroundColor(Color.TRANSPARENT);
					thumbView.setBackgroundDrawable(context.getResources().getDrawable(ResourceGroupD.resDLoB));

					thumbView.statusText.setVisibility(View.INVISIBLE);
				}
				thumbView.setLayoutParams(new AbsListView.LayoutParams(this.itemWidth, this.itemHeight));
				thumbView.thumbnailMode = CustomThumbnailView.ThumbnailMode.DEFAULT_TEMPLATE;
				if (thumbView.getVisibility() == View.GONE)
				{
					thumbView.setVisibility(View.VISIBLE);
				}
			}

			// ヘッダー行の分を引く
			theActualPosition -= columns;
			int positionSum = 0;
			if (theActualPosition >= 0)
			{
				for (int i = 0; i < sectionNo + 1; i++)
				{
					positionSum += getItem(i).getCount();
				}
				for (int i = 0; i < sectionNo; i++)
				{
					theActualPosition += getItem(i).getCount();
				}
			}

			// Header cells go negative and filler cells reach positionSum or more, so both get
			// Integer.MIN_VALUE as dataIndex.
			if(theActualPosition >= 0 && theActualPosition < positionSum)
			{
				holder.dataIndex = theActualPosition;
			}
			else
			{
				holder.dataIndex = Integer.MIN_VALUE;
			}


			convertView.setTag(holder);

		}
		catch (Exception e)
		{
			InstaxUtil.logMessage(tag, String.format("Gridの生成中に例外発生 sectionNo[%d], position[%d]", sectionNo,
					theActualPosition), e, true);
		}
		return convertView;
	}


}
