/*
 * Feeds a sectioned photo grid in which each PhotoFolder in sections takes one header row of
 * columnCount cells. When a section is expanded, its photo cells follow that header row. getCount
 * and getView both derive cell positions from that layout and from the sectionSelected expand map.
 * getView maps an adapter position to a section and a cell index, then lays out a header cell, a
 * photo cell or an empty placeholder in a recycled CustomThumbnailView. Photo images load one of
 * two ways, chosen by remoteLoading: local files are queued on the DrawQueue that the DrawThread
 * instance works through, and remote files are fetched into the app's save folder by a
 * ThumbnailTask, which then messages the cell's handler. groupType should be set before
 * setSections, since it decides which sections start expanded.
 */
package app.adapter;

import app.album.Photo;
import app.album.PhotoAlbumManager;
import app.album.PhotoFolder;
import app.loader.ImageLoaderFactory;
import app.editor.FileUtils;
import app.editor.InstaxUtil;
import app.editor.PrinterSettings;
import app.thumbnail.DrawQueue;
import app.thumbnail.DrawThread;
import ui.ArrayResources;
import ui.DrawableResources;
import ui.IdResources;
import ui.LayoutResources;
import app.ui.StringResources;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsadex.instaxshare.CustomThumbnailView;

import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.GetThumbnailBuilder;
import com.dropbox.core.v2.files.ThumbnailFormat;
import com.dropbox.core.v2.files.ThumbnailSize;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;

public class PhotoAlbumGridAdapter extends BaseAdapter {
    private static final int gridLayoutRes = LayoutResources.photo_grid_item;
    /**
     * Raw list of PhotoFolder sections, or null when none are set; getCount then reports 0 cells
     * and getItem returns null.
     */
    private ArrayList sections;
    /**
     * Read by setSections for the initial expand flags, by ThumbnailTask for download naming and
     * by getView for header styling, so assign it before setSections.
     */
    public InstaxUtil.PhotoGroup groupType;
    private String logTag = "PhotoAlbumGridAdapter";
    private int columnCount = 3;
    /**
     * Adapter positions of checked cells; created by the first addSelection and set back to null
     * by clearSelection, so every reader allows null.
     */
    SparseBooleanArray selectedItems = null;
    /**
     * Checked by ThumbnailTask before fetching; while true, tasks return without downloading.
     */
    private boolean stopped = false;
    /**
     * When true, header cells get zero size and GONE; photo cells ignore it and force themselves
     * visible again.
     */
    private boolean hideItems = false;
    private Context context;
    /**
     * Cell indices 0 to columnCount-1 within a section, which form its header row; filled once by
     * the constructor.
     */
    private ArrayList headerPositions;
    /**
     * Section index to expanded flag; a missing key reads as false, meaning collapsed.
     */
    private SparseBooleanArray sectionSelected;
    /**
     * Photo cell size in pixels, fixed by the constructor; header rows are one fifth of itemHeight
     * tall.
     */
    private int itemHeight;
    private int itemWidth;
    /**
     * Second value from getGridCellSize; used only to scale the draw queue's maximum size.
     */
    private int cellHeight;

    /**
     * Chooses the load path in getView: true starts a ThumbnailTask per photo cell and false
     * queues a DrawJob. A task that runs after this has turned false does nothing.
     */
    public boolean remoteLoading;
    private LayoutInflater inflater;
    private DrawThread imageLoader;
    private DrawQueue requestQueue;

    /**
     * flag selects print-shaped cells: height is width times 1.125 on an SP3 printer model and
     * width times 4/3 otherwise, so a 300-pixel width gives 337 or 400. Without flag, cells are
     * square. Phones get 3 columns and a queue limit of cellHeight*5; tablets get 5 columns and
     * cellHeight*12.
     */
    public PhotoAlbumGridAdapter(Context context, boolean flag) {
        this.context = context;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.remoteLoading = false;
        this.sectionSelected = new SparseBooleanArray();
        int i = 5;
        if (!InstaxUtil.isTablet(this.context)) {
            this.columnCount = 3;
        } else {
            this.columnCount = 5;
            i = 12;
        }
        this.headerPositions = new ArrayList();
        int j = 0;
        // Fills headerPositions with 0 to columnCount-1; once j reaches columnCount, it finishes
        // the sizing and loader setup and returns.
        while (true) {
            if (j >= this.columnCount) {
                int[] aint = InstaxUtil.getGridCellSize(this.context, this.columnCount);
                if (flag) {
                    this.itemWidth = aint[0];
                    if (PrinterSettings.isPrinterModelSp3(this.context)) {
                        this.itemHeight = (int) Math.floor(((double) this.itemWidth) * 1.125d);
                    } else {
                        this.itemHeight = (int) Math.floor(((double) this.itemWidth) * 1.3333333333333333d);
                    }
                } else {
                    this.itemWidth = aint[0];
                    this.itemHeight = aint[0];
                }
                this.cellHeight = aint[1];
                this.requestQueue = DrawQueue.getInstance();
                this.requestQueue.setMaxSize(this.cellHeight * i);
                this.imageLoader = DrawThread.getInstance();
                this.imageLoader.setContext(this.context);
                this.imageLoader.startDrawing();
                return;
            }
            this.headerPositions.add(Integer.valueOf(j));
            j++;
        }
    }

    /**
     * Fetches one remote thumbnail into the save folder off the UI thread. It then posts a Message
     * to the cell's handler, with arg1 holding the adapter position and arg2 a sum of flag values.
     */
    class ThumbnailTask extends AsyncTask<String, Void, Void> {
        private CustomThumbnailView thumbnailView;
        private Photo photo;

        public ThumbnailTask(CustomThumbnailView customthumbnailview, Photo photo) {
            this.thumbnailView = customthumbnailview;
            this.photo = (Photo) photo.clone();
        }

        // params: [0] image URL, [1] section, [2] photo position in section, [3] adapter position
        @Override
        protected Void doInBackground(String... params) {
            int dpi = 0;
            File externalFilePath;
            File imagePath;
            try {
                // getView gives a recycled view a new pendingRequestId; if it no longer matches
                // this request's position, the cell now shows another photo and the task ends.
                if (this.thumbnailView.pendingRequestId != Integer.parseInt(params[3])) {
                    return null;
                }
                if (PhotoAlbumGridAdapter.this.stopped) {
                    return null;
                }
                if (!PhotoAlbumGridAdapter.this.remoteLoading) {
                    return null;
                }
                externalFilePath = InstaxUtil.getAppFilesDir(PhotoAlbumGridAdapter.this.context);
                // Files go under the app files dir in the save_folder subfolder, which is created
                // on first use.
                File imagePathSave = new File(externalFilePath.getPath() + File.separator + PhotoAlbumGridAdapter.this.context.getResources().getString(StringResources.save_folder));
                if (!imagePathSave.exists() && imagePathSave.mkdir()) {
                    InstaxUtil.logDebug("InstaxUtil", "保存先ディレクトリの作成 : " + externalFilePath.getPath());
                }
                // Dropbox files are named from the file id and name, and are fetched through the
                // API client as 128x128 JPEG. An existing file is reused as is.
                if (PhotoAlbumGridAdapter.this.groupType == InstaxUtil.PhotoGroup.GROUP_DROPBOX) {
                    FileMetadata fileInfo = this.photo.fileInfo;
                    String desFileName = InstaxUtil.buildFileName(PhotoAlbumGridAdapter.this.groupType, null, String.format("root/%s_%s.jpg", fileInfo.getId(), fileInfo.getName()));
                    imagePath = new File(imagePathSave.getPath() + File.separator + desFileName);
                    if (!imagePath.exists()) {
                        OutputStream outputStream = null;
                        try {
                            outputStream = new FileOutputStream(imagePath);
                            GetThumbnailBuilder request = ImageLoaderFactory.create().files().getThumbnailBuilder(this.photo.thumbnailUrl);
                            request.withFormat(ThumbnailFormat.JPEG);
                            request.withSize(ThumbnailSize.W128H128);
                            request.start().download(outputStream);
                        } catch (Exception e) {
                            // Removes the partly written file so a later run does not treat it as
                            // cached, then rethrows to the outer catch, which logs and ends the
                            // task.
                            imagePath.delete();
                            throw e;
                        } finally {
                            if (outputStream != null) {
                                outputStream.flush();
                                outputStream.close();
                            }
                        }
                    }
                } else {
                    String desFileName;
                    // Google Photos names come from the photo's fileName, and other groups derive
                    // the name from the URL. When that name is empty, the group prefix plus the
                    // raw URL is used instead.
                    if (PhotoAlbumGridAdapter.this.groupType == InstaxUtil.PhotoGroup.GROUP_GOOGLEPHOTO) {
                        desFileName = InstaxUtil.getGroupPrefix(PhotoAlbumGridAdapter.this.groupType) + String.format("%s.jpg", this.photo.fileName);
                    } else {
                        desFileName = InstaxUtil.buildFileName(PhotoAlbumGridAdapter.this.groupType, null, params[0]);
                    }
                    if (InstaxUtil.isEmpty(desFileName)) {
                        desFileName = InstaxUtil.getGroupPrefix(PhotoAlbumGridAdapter.this.groupType) + params[0];
                    }
                    imagePath = new File(imagePathSave.getPath() + File.separator + desFileName);
                    // Delete a cached file that cannot be decoded as an image
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imagePath.getPath(), opts);
                    // Bounds decoding leaves outWidth/outHeight below 1 when the file is absent or
                    // not an image, so a missing file also passes through deleteRecursively before
                    // the exists check.
                    if (opts.outHeight < 1 || opts.outWidth < 1) {
                        FileUtils.deleteRecursively(imagePath);
                    }
                    // Streams the HTTP response in 4096-byte blocks to the same path; both streams
                    // are closed in finally even if reading throws.
                    if (!imagePath.exists()) {
                        URL downloadUrl = new URL(params[0]);
                        URLConnection urlConnection = (HttpURLConnection) downloadUrl.openConnection();
                        urlConnection.connect();
                        OutputStream saveStream = new FileOutputStream(imagePathSave.getPath() + File.separator + desFileName);
                        byte[] buffer = new byte[4096];
                        DataInputStream inputStream = null;
                        try {
                        inputStream = new DataInputStream(urlConnection.getInputStream());
                        while (true) {
                            int readSize = inputStream.read(buffer);
                            if (readSize == -1) {
                                break;
                            }
                            saveStream.write(buffer, 0, readSize);
                        }
                        } finally {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                            saveStream.close();
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while fetching is logged, and no message is sent for this cell.
                InstaxUtil.logMessage(PhotoAlbumGridAdapter.this.logTag, e.getMessage(), e, true);
                return null;
            }
            try {
                // Runs only once the file is in place; stores the local path on the view.
                this.thumbnailView.imagePath = imagePath.getPath();
                String fileName;
                if (PhotoAlbumGridAdapter.this.groupType == InstaxUtil.PhotoGroup.GROUP_DROPBOX) {
                    FileMetadata fileInfo2 = this.photo.fileInfo;
                    fileName = InstaxUtil.buildFileName(PhotoAlbumGridAdapter.this.groupType, null, String.format("root/%s_%s.jpg", fileInfo2.getId(), fileInfo2.getName()));
                } else if (PhotoAlbumGridAdapter.this.groupType == InstaxUtil.PhotoGroup.GROUP_GOOGLEPHOTO) {
                    fileName = InstaxUtil.getGroupPrefix(PhotoAlbumGridAdapter.this.groupType) + String.format("%s.jpg", this.photo.fileName);
                } else {
                    fileName = InstaxUtil.buildFileName(PhotoAlbumGridAdapter.this.groupType, null, this.photo.url);
                }
                // Uses the same name as above, but under the image_folder directory, and for
                // groups other than Dropbox and Google Photos it is built from photo.url rather
                // than params[0]. getHistoryCount is then looked up with that path and the folder
                // name.
                String imagePathSave2 = externalFilePath.getPath() + File.separator + PhotoAlbumGridAdapter.this.context.getResources().getString(StringResources.image_folder) + File.separator + fileName;
                int rotation = InstaxUtil.getHistoryCount(PhotoAlbumGridAdapter.this.context, imagePathSave2, this.photo.folderName);
                InstaxUtil.logDebug(PhotoAlbumGridAdapter.this.logTag, String.format("[Thumbnail] Image size[width, height]=[%d, %d]", Integer.valueOf(this.photo.width), Integer.valueOf(this.photo.height)));
                // Photos with a known size under min_image_size add 10 to arg2. Index 1 is the
                // width minimum and index 2 the height minimum; on SP3, the width minimum also
                // serves as the height minimum.
                if (this.photo.width > 0 && this.photo.height > 0) {
                    int[] imageSize = PhotoAlbumGridAdapter.this.context.getResources().getIntArray(ArrayResources.min_image_size);
                    if (PrinterSettings.isPrinterModelSp3(PhotoAlbumGridAdapter.this.context)) {
                        imageSize[2] = imageSize[1];
                    }
                    if (this.photo.width < imageSize[1] || this.photo.height < imageSize[2]) {
                        dpi = 10;
                    }
                }
                // arg1 lets the handler match the result to the view's current position. arg2 is
                // dpi plus rotation, for example 10 + 2 = 12 for a small photo whose history count
                // is 2.
                Message msg = Message.obtain();
                msg.arg1 = Integer.parseInt(params[3]);
                msg.arg2 = dpi + rotation;
                msg.obj = null;
                this.thumbnailView.handler.sendMessage(msg);
                return null;
            } catch (Exception e) {
                InstaxUtil.logMessage(PhotoAlbumGridAdapter.this.logTag, e.getMessage(), e, true);
                return null;
            }
        }
    }

    // Header cells (0 to 2) are not queued for drawing
    private void enqueueLoad(Handler handler, int cellIndex, int position, long id, String path, String pathKey) {
        // Adds a DrawJob keyed by the image path and its last-modified string, then calls
        // startDrawing on the DrawThread so the job is served.
        if (cellIndex != 0 && cellIndex != 1 && cellIndex != 2) {
            DrawQueue.DrawJob job = new DrawQueue.DrawJob(handler, position, id, path, pathKey);
            this.requestQueue.enqueue(job);
            this.imageLoader.startDrawing();
        }
    }

    /**
     * Marks an adapter position as checked, creating the array on first use.
     */
    public void addSelection(int position) {
        if (this.selectedItems == null) {
            this.selectedItems = new SparseBooleanArray();
        }
        this.selectedItems.append(position, true);
    }

    /**
     * Drops all sections and expand flags; getCount returns 0 until setSections is called again.
     */
    public void clearSections() {
        if (this.sections != null) {
            this.sections.clear();
        }
        this.sections = null;
        this.sectionSelected.clear();
    }

    /**
     * Resets selectedItems to null, so isSelected is false and getSelectionCount is 0.
     */
    public void clearSelection() {
        if (this.selectedItems != null) {
            this.selectedItems.clear();
            this.selectedItems = null;
        }
    }

    public int getColumnCount() {
        return this.columnCount;
    }

    @Override
    public int getCount() {
        // Counts grid cells: an expanded section adds the cells getOffset reports for columnCount,
        // and a collapsed one adds only its header row. With 3 columns, an expanded section whose
        // getOffset is 9 plus one collapsed section gives 12.
        ArrayList arrayList = this.sections;
        int i = 0;
        if (arrayList == null) {
            return 0;
        }
        int count = 0;
        // With no expand flags stored at all, every section is counted through getOffset.
        if (this.sectionSelected.size() == 0) {
            Iterator it = this.sections.iterator();
            while (it.hasNext()) {
                PhotoFolder folder = (PhotoFolder) it.next();
                count += folder.getOffset(this.columnCount);
            }
            return count;
        }
        while (true) {
            int count2 = i;
            if (count2 >= this.sections.size()) {
                return count;
            }
            if (this.sectionSelected.get(count2)) {
                count += ((PhotoFolder) this.sections.get(count2)).getOffset(this.columnCount);
            } else {
                count += this.columnCount;
            }
            i = count2 + 1;
        }
    }

    @Override
    public long getItemId(int i) {
        // Always 0, so cells cannot be told apart by id.
        return 0L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Builds one grid cell. It is a header if its index within its section is below
        // columnCount, a photo if it maps to an existing photo of an expanded section, and an
        // empty placeholder otherwise. holder.dataIndex receives the photo's running index, or
        // Integer.MIN_VALUE for non-photo cells.
        View itemView = convertView;
        int sectionNo = 0;
        int cellIndex = position;
        try {
            GridViewHolder holder;
            CustomThumbnailView thumbnailView;
            if (convertView == null) {
                // The layout's root must be a CustomThumbnailView; its child views are wired to
                // the holder once here and reused afterwards.
                itemView = this.inflater.inflate(gridLayoutRes, parent, false);
                holder = new GridViewHolder();
                holder.position = position;
                holder.statusText = (TextView) itemView.findViewById(IdResources.section_title);
                holder.overlayImage = (ImageView) itemView.findViewById(IdResources.section_icon);
                holder.badgeImage = (ImageView) itemView.findViewById(IdResources.badge_image);
                holder.thumbnailImage = (ImageView) itemView.findViewById(IdResources.status_image);
                holder.infoImage = (ImageView) itemView.findViewById(IdResources.info_image);
                holder.pairIcon = (ImageView) itemView.findViewById(IdResources.mark_image);
                holder.checkImage = (ImageView) itemView.findViewById(IdResources.check_image);
                holder.loadingIndicator = (ImageView) itemView.findViewById(IdResources.loading_image);
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.width = -2;
                params.height = -2;
                thumbnailView = (CustomThumbnailView) itemView;
                // pendingRequestId ties later ThumbnailTask results to this position.
                thumbnailView.pendingRequestId = position;
                thumbnailView.status = 0;
                thumbnailView.overlayImage = holder.overlayImage;
                thumbnailView.statusText = holder.statusText;
                thumbnailView.badgeImage = holder.badgeImage;
                thumbnailView.thumbnailImage = holder.thumbnailImage;
                thumbnailView.secondBadgeImage = holder.infoImage;
                thumbnailView.pairIcon = holder.pairIcon;
                thumbnailView.checkImage = holder.checkImage;
                thumbnailView.loadingIndicator = holder.loadingIndicator;
                thumbnailView.thumbHeight = this.itemHeight;
                thumbnailView.thumbWidth = this.itemWidth;
            } else {
                // Views created here get their holder through setTag at the end of getView.
                holder = (GridViewHolder) convertView.getTag();
                thumbnailView = (CustomThumbnailView) convertView;
                // Resets only when the view moves to another position: children are hidden, the
                // check mark is restored from selectedItems and the background goes back to black
                // before the cell type is chosen.
                if (position != holder.position) {
                    // Reset a recycled view
                    thumbnailView.pendingRequestId = position;
                    (thumbnailView.overlayImage = holder.overlayImage).setVisibility(View.GONE);
                    (thumbnailView.statusText = holder.statusText).setVisibility(View.GONE);
                    (thumbnailView.badgeImage = holder.badgeImage).setVisibility(View.GONE);
                    (thumbnailView.thumbnailImage = holder.thumbnailImage).setVisibility(View.GONE);
                    (thumbnailView.secondBadgeImage = holder.infoImage).setVisibility(View.GONE);
                    (thumbnailView.pairIcon = holder.pairIcon).setVisibility(View.GONE);
                    (thumbnailView.loadingIndicator = holder.loadingIndicator).setVisibility(View.GONE);
                    thumbnailView.checkImage = holder.checkImage;
                    if (this.selectedItems != null && this.selectedItems.get(position)) {
                        thumbnailView.checkImage.setVisibility(View.VISIBLE);
                    } else {
                        thumbnailView.checkImage.setVisibility(View.GONE);
                    }
                    thumbnailView.setBackgroundDrawable(null);
                    thumbnailView.setBackgroundColor(Color.BLACK);
                    holder.position = position;
                }
            }

            // Find the section holding this position and the position inside it
            int row = position / this.columnCount + 1;
            int section = 0;
            int rowTotal = 0;
            int offset = 0;
            for (; section < this.sections.size(); section++) {
                if (this.sectionSelected.get(section)) {
                    rowTotal += ((PhotoFolder) this.sections.get(section)).getRowCount(this.columnCount);
                } else {
                    rowTotal++;
                }
                if (section != 0) {
                    int previous = section - 1;
                    offset += this.sectionSelected.get(previous) ? ((PhotoFolder) this.sections.get(previous)).getOffset(this.columnCount) : this.columnCount;
                } else {
                    offset = 0;
                }
                // With 3 columns, suppose section 0 is expanded with getRowCount 3 and getOffset
                // 9, and section 1 is collapsed. Position 10 gives row 4; section 0 ends at row 3,
                // so the loop moves on, rowTotal becomes 4 and offset 9, and cellIndex becomes 1,
                // a header cell of section 1.
                if (row <= rowTotal) {
                    break;
                }
            }
            // If no section reaches the row, sectionNo stays 0, cellIndex stays the raw position
            // and holder.section keeps its previous value.
            if (section < this.sections.size()) {
                sectionNo = section;
                if (section != 0) {
                    cellIndex = position - offset;
                }
                holder.section = sectionNo;
            }

            // In the header row, only cell 0 shows the title. It also shows the open/closed icon,
            // except in smartphone albums; the other header cells stay blank.
            if (this.headerPositions.contains(cellIndex)) {
                thumbnailView.badgeImage.setVisibility(View.GONE);
                thumbnailView.thumbnailImage.setVisibility(View.GONE);
                thumbnailView.secondBadgeImage.setVisibility(View.GONE);
                thumbnailView.pairIcon.setVisibility(View.GONE);
                thumbnailView.loadingIndicator.setVisibility(View.GONE);
                thumbnailView.statusText.setText(getItem(sectionNo).name);
                if (this.groupType == InstaxUtil.PhotoGroup.GROUP_SMART_PHONE) {
                    if (cellIndex == 0) {
                        thumbnailView.overlayImage.setVisibility(View.GONE);
                        thumbnailView.statusText.setVisibility(View.VISIBLE);
                    } else {
                        thumbnailView.overlayImage.setVisibility(View.GONE);
                        thumbnailView.statusText.setText("");
                        thumbnailView.statusText.setVisibility(View.GONE);
                    }
                } else if (cellIndex == 0) {
                    thumbnailView.overlayImage.setVisibility(View.VISIBLE);
                    thumbnailView.statusText.setVisibility(View.VISIBLE);
                } else {
                    thumbnailView.overlayImage.setVisibility(View.GONE);
                    thumbnailView.statusText.setText("");
                    thumbnailView.statusText.setVisibility(View.GONE);
                }
                // hideItems shrinks headers to nothing; photo cells still apply their own size and
                // visibility below.
                if (this.hideItems) {
                    itemView.setLayoutParams(new AbsListView.LayoutParams(0, 0));
                    itemView.setVisibility(View.GONE);
                } else {
                    if (this.sectionSelected.get(sectionNo)) {
                        thumbnailView.overlayImage.setImageDrawable(this.context.getResources().getDrawable(DrawableResources.section_open));
                    } else {
                        thumbnailView.overlayImage.setImageDrawable(this.context.getResources().getDrawable(DrawableResources.section_closed));
                    }
                    // Headers are a fifth of itemHeight tall, and cell 0 spans the row. For
                    // itemHeight 400, the header is 80 high, the icon is 78 square with left
                    // margin 2 and top margin 1, and the title is itemWidth*columnCount - 80 wide,
                    // offset 120 to clear the icon. Other header cells get width 0.
                    int headerHeight = (int) Math.floor(this.itemHeight / 5.0);
                    if (cellIndex == 0) {
                        itemView.setLayoutParams(new AbsListView.LayoutParams(this.itemWidth * this.columnCount, headerHeight));
                        double height = headerHeight;
                        double scaled = 0.98 * height;
                        int iconHeight = (int) Math.floor(scaled);
                        int iconWidth = (int) Math.floor(scaled);
                        ViewGroup.MarginLayoutParams iconParams = new FrameLayout.LayoutParams(iconWidth, iconHeight);
                        int margin = headerHeight - iconHeight;
                        iconParams.setMargins(margin, (int) Math.floor(margin * 0.5), 0, 0);
                        thumbnailView.overlayImage.setLayoutParams(iconParams);
                        ViewGroup.MarginLayoutParams titleParams = new FrameLayout.LayoutParams(this.itemWidth * this.columnCount - headerHeight, headerHeight);
                        if (this.groupType == InstaxUtil.PhotoGroup.GROUP_SMART_PHONE) {
                            titleParams.setMargins(0, 0, 0, 0);
                        } else {
                            titleParams.setMargins((int) Math.floor(height * 1.5), 0, 0, 0);
                        }
                        thumbnailView.statusText.setLayoutParams(titleParams);
                    } else {
                        itemView.setLayoutParams(new AbsListView.LayoutParams(0, (int) Math.floor(this.itemHeight / 5.0)));
                    }
                }
                thumbnailView.setBackgroundColor(Color.TRANSPARENT);
                thumbnailView.setPadding(0, 0, 0, 0);
                // MIN_VALUE marks the holder as holding no photo.
                holder.dataIndex = Integer.MIN_VALUE;
            } else {
                thumbnailView.overlayImage.setVisibility(View.GONE);
                thumbnailView.statusText.setText("");
                thumbnailView.statusText.setVisibility(View.GONE);
                thumbnailView.setBackgroundColor(Color.BLACK);
                thumbnailView.badgeImage.setVisibility(View.GONE);
                // Photo cells start after the header row, so with 3 columns, cellIndex 3 is photo
                // 0.
                int photoPosition = cellIndex - this.columnCount;
                // A photo is shown only when its section is expanded and the index falls within
                // its photos; any other cell, such as one past the last photo, becomes an empty
                // placeholder.
                if (getItem(sectionNo).photos.size() > 0 && this.sectionSelected.get(sectionNo) && photoPosition < getItem(sectionNo).photos.size()) {
                    thumbnailView.loadingIndicator.setVisibility(View.VISIBLE);
                    ((AnimationDrawable) thumbnailView.loadingIndicator.getBackground()).start();
                    if (this.remoteLoading) {
                        // photosBefore sums the photos of the earlier sections, so dataIndex
                        // numbers photos across the whole adapter. The task receives thumbnailUrl,
                        // section, photoPosition and position as strings.
                        int photosBefore = 0;
                        for (int k = sectionNo - 1; k >= 0; k--) {
                            photosBefore += ((PhotoFolder) this.sections.get(k)).photos.size();
                        }
                        new ThumbnailTask(thumbnailView, (Photo) ((PhotoFolder) this.sections.get(sectionNo)).photos.get(photoPosition))
                                .execute(new String[]{((Photo) ((PhotoFolder) this.sections.get(sectionNo)).photos.get(photoPosition)).thumbnailUrl,
                                String.valueOf(sectionNo), String.valueOf(photoPosition), String.valueOf(position)});
                        holder.dataIndex = photoPosition + photosBefore;
                    } else {
                        // The photo's name is used as the image path when set, and its path
                        // otherwise; that path's last-modified string becomes the job key.
                        String thumbnailPath = ((Photo) getItem(sectionNo).photos.get(photoPosition)).name;
                        String path = InstaxUtil.isEmpty(thumbnailPath) ? ((Photo) getItem(sectionNo).photos.get(photoPosition)).path : thumbnailPath;
                        thumbnailView.imagePath = path;
                        enqueueLoad(thumbnailView.handler, cellIndex, position, ((Photo) getItem(sectionNo).photos.get(photoPosition)).id, path, InstaxUtil.getLastModifiedString(path));
                        // Here the photo index adds the photo counts of the manager's folders at indices
                        // 0 to getCurrentIndex() - 1. It then adds the photo counts of the earlier
                        // sections of this adapter.
                        int index = PhotoAlbumManager.getInstance().getCurrentIndex() - 1;
                        int pageOffset = 0;
                        for (; index >= 0; index--) {
                            pageOffset += ((PhotoFolder) PhotoAlbumManager.getInstance().getItems().get(index)).photos.size();
                        }
                        // holder.section was set above when the position fell inside a section;
                        // section 0 adds no earlier-section counts.
                        int holderSection = holder.section;
                        if (holderSection == 0) {
                            holder.dataIndex = photoPosition + pageOffset;
                        } else if (holderSection > 0) {
                            int sectionOffset = 0;
                            for (int k = holderSection - 1; k >= 0; k--) {
                                sectionOffset += ((PhotoFolder) this.sections.get(k)).photos.size();
                            }
                            holder.dataIndex = photoPosition + pageOffset + sectionOffset;
                        }
                    }
                } else {
                    // Empty cell
                    thumbnailView.setBackgroundColor(Color.TRANSPARENT);
                    // The placeholder drawable fills the cell, and the children are made INVISIBLE
                    // rather than GONE.
                    thumbnailView.setBackgroundDrawable(this.context.getResources().getDrawable(DrawableResources.empty_cell));
                    thumbnailView.statusText.setVisibility(View.INVISIBLE);
                    thumbnailView.badgeImage.setVisibility(View.INVISIBLE);
                    thumbnailView.thumbnailImage.setVisibility(View.INVISIBLE);
                    thumbnailView.secondBadgeImage.setVisibility(View.INVISIBLE);
                    thumbnailView.pairIcon.setVisibility(View.INVISIBLE);
                    thumbnailView.loadingIndicator.setVisibility(View.INVISIBLE);
                    holder.dataIndex = Integer.MIN_VALUE;
                }
                // Every non-header cell is sized itemWidth by itemHeight and made visible, undoing
                // the zero-size hidden state a recycled view may keep from being a header under
                // hideItems.
                thumbnailView.setLayoutParams(new AbsListView.LayoutParams(this.itemWidth, this.itemHeight));
                if (thumbnailView.getVisibility() != View.VISIBLE) {
                    thumbnailView.setVisibility(View.VISIBLE);
                }
            }
            itemView.setTag(holder);
            return itemView;
        } catch (Exception e) {
            // Any failure is logged with the section and cell index, and the view is returned as
            // far as it was built, possibly without its holder tag.
            InstaxUtil.logMessage(this.logTag,
                    String.format("Gridの生成中に例外発生 sectionNo[%d], position[%d]",
                    Integer.valueOf(sectionNo), Integer.valueOf(cellIndex)), e, true);
            return itemView;
        }
    }

    public int getCellHeight() {
        return this.cellHeight;
    }

    @Override
    public PhotoFolder getItem(int position) {
        if (this.sections == null) {
            return null;
        }
        return (PhotoFolder) this.sections.get(position);
    }

    public boolean isSelected(int position) {
        return this.selectedItems != null && this.selectedItems.size() != 0 && this.selectedItems.get(position);
    }

    /**
     * Returns the live map, so changes made through it directly affect getCount and getView.
     */
    public SparseBooleanArray getSectionSelected() {
        return this.sectionSelected;
    }

    public int getSelectionCount() {
        if (this.selectedItems == null) {
            return 0;
        }
        return this.selectedItems.size();
    }

    /**
     * Flips the expand flag of the holder's section and swaps its icon. The bound check uses the
     * number of stored flags, so for groups where setSections stores only key 0, only section 0
     * can toggle. Cell counts change at the next getCount call.
     */
    public void toggleItem(Context context, GridViewHolder holder) {
        int sectionNo = holder.section;
        if (sectionNo < this.sectionSelected.size()) {
            if (this.sectionSelected.get(sectionNo)) {
                this.sectionSelected.put(sectionNo, false);
                holder.overlayImage.setImageDrawable(this.context.getResources().getDrawable(DrawableResources.section_closed));
            } else {
                this.sectionSelected.put(sectionNo, true);
                holder.overlayImage.setImageDrawable(this.context.getResources().getDrawable(DrawableResources.section_open));
            }
        }
    }

    /**
     * Does nothing when nothing is selected; otherwise drops that position's entry.
     */
    public void removeSelection(int position) {
        if (this.selectedItems == null || this.selectedItems.size() == 0) {
            return;
        }
        this.selectedItems.delete(position);
    }

    /**
     * Copies the list and resets the expand flags by groupType: Facebook, Dropbox and Google
     * Photos sections start collapsed, smartphone sections all start expanded, and any other group
     * expands only section 0. A null or empty list sets sections to null but leaves the old flags
     * in place.
     */
    public void setSections(ArrayList sections) {
        if (sections != null && sections.size() != 0) {
            if (this.sections != null) {
                this.sections.clear();
            }
            this.sections = new ArrayList(sections);
            this.sectionSelected.clear();
            if (this.groupType == InstaxUtil.PhotoGroup.GROUP_FACEBOOK || this.groupType == InstaxUtil.PhotoGroup.GROUP_DROPBOX || this.groupType == InstaxUtil.PhotoGroup.GROUP_GOOGLEPHOTO) {
                for (int i = 0; i < sections.size(); i++) {
                    this.sectionSelected.put(i, false);
                }
            } else if (this.groupType == InstaxUtil.PhotoGroup.GROUP_SMART_PHONE) {
                for (int i2 = 0; i2 < sections.size(); i2++) {
                    this.sectionSelected.put(i2, true);
                }
            } else {
                this.sectionSelected.put(0, true);
            }
        } else {
            this.sections = null;
        }
    }

    public void setSectionSelected(SparseBooleanArray folderSelected) {
        // Stores a clone, so later edits to the caller's array do not reach the adapter.
        this.sectionSelected = folderSelected.clone();
    }

    public void setHideItems(boolean hideItems) {
        // Takes effect the next time getView lays out a header cell.
        this.hideItems = hideItems;
    }
}
