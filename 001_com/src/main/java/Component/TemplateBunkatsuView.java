/*
 * Lays out a photo template split into areas, each a child RelativeLayout with an image container
 * holding a ScalableView, a selection frame, a photo button, an attention mark and a progress
 * view. A PrintSettings array indexed like the children keeps each area's filter values, flags and
 * saved transforms. setTemplateType must run first: it adds, resets or removes children, and each
 * layout pass then places frames, images and overlays for that template and printer model.
 * BitmapLoadTask decodes images on workers and hands them through a Handler to MessageCallback,
 * which fits each one into its area and, after the last, notifies the PreviewActivity that
 * getContext() must be.
 */
package Component;

import app.editor.EditState;
import app.editor.InstaxUtil;
import app.editor.PrinterSettings;
import app.model.FilterType;
import app.model.PrintSettings;
import ui.ArrayIds;
import ui.ColorIds;
import ui.LayoutIds;
import ui.ViewIds;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elsadex.instaxshare.ScalableView;
import com.elsadex.instaxshare.preview.PreviewActivity;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * Registers itself as the touch listener of each area's photo button, and intercepts all touches
 * from its children while the activity reports that editing is off.
 */
public class TemplateBunkatsuView
		extends RelativeLayout
		implements View.OnTouchListener {

	/**
	 * Created in init on the constructing thread's looper; receives the messages posted by
	 * BitmapLoadTask.deliverResult and dispatches them to MessageCallback.
	 */
	private Handler handler;
	/**
	 * Size given to a ScalableView by setTargetBunkatsuView, and used as the right and bottom edge
	 * in setBunkatsuViewLayout.
	 */
	private int layoutWidth, layoutHeight;
	/**
	 * Set by setOffset; used as the inset kept on every outer edge of the template and, negated,
	 * as each ScalableView's top-left position inside its container.
	 */
	private int offsetX, offsetY;
	/**
	 * Length is the largest area count in the printer model's layout table, so it can hold any
	 * template; entries are reused rather than recreated when the template changes.
	 */
	private PrintSettings[] bunkatsuInfos; /* ScalableImageViewを表示する親レイアウトの情報 */
	private LayoutEditPanel layoutEditPanel;
	private TemplateSettings.TemplateType templateType;
	private final String tag = "TemplateBunkatsuView";
	/**
	 * Codes handled by MessageCallback: MSG_LOAD_ALL runs loadAllBitmaps, and MSG_BITMAP_READY
	 * installs one decoded bitmap.
	 */
	private final int MSG_LOAD_ALL = 100;
	private final int MSG_BITMAP_READY = 101;
	private final float LARGE_GAP_DP = 36.f; /* ボタン表示領域のサイズ(dp) */
	private final float SMALL_GAP_DP = 18.f; /* 警告マーク表示領域のサイズ(dp) */
	/**
	 * Integer.MIN_VALUE means not yet measured; onLayoutChildren records the first laid-out size
	 * here once and does not update it later.
	 */
	private int baseWidth = Integer.MIN_VALUE, baseHeight = Integer.MIN_VALUE;
	/**
	 * True after construction and after setTemplateType; while it is true, layoutFrames resets
	 * which selection frames are visible, and onLayoutChildren then clears it.
	 */
	private boolean firstLayout = false;
	/**
	 * Mutable copy made by setInitialBmp; BitmapLoadTask copies it again whenever the requested
	 * path equals sourcePath, instead of decoding the file.
	 */
	private Bitmap initialBmp = null;
	/**
	 * For non-Sp3 models, zero makes updateRotation set only the flipped flag; any other value
	 * makes it read the EXIF rotation of sourcePath.
	 */
	private int initialRotate = 0;
	private boolean downLoading = false;
	private boolean isSetDownloadImage = false;
	/**
	 * Path set by setSourcePath; each load path is compared with it to choose between copying
	 * initialBmp and decoding the file.
	 */
	private String sourcePath;
	/**
	 * Area that the selected-area getters and setters act on; set back to 0 by setTemplateType and
	 * changed by selectView only when called with VISIBLE.
	 */
	private int selectedIndex = 0;
	/* touchedIndexとtouchedViewIdでボタンのタッチイベント管理する */
	private int touchedIndex = Integer.MIN_VALUE; /* 現在タッチしている分割View */
	/**
	 * Integer.MIN_VALUE means no child touch is in progress; isPressed reports true otherwise.
	 */
	private int touchedViewId = Integer.MIN_VALUE; /* 現在タッチしているView */
	/**
	 * Only stored and returned by its accessors in this class.
	 */
	private int selectedMenuIndex = -1;
	/**
	 * Filled in init from the dp constants times display density, rounded down; density 2.0 gives
	 * 72 px here and 36 px for gapSmall.
	 */
	private int gapLarge = 0; /* ボタン表示領域のサイズ(px) */
	private int gapSmall = 0; /* 警告マーク表示領域のサイズ(px) */
	/**
	 * Set by copyFrom. While it is true, loads keep each area's stored label and tone, and
	 * MessageCallback restores saved transforms; it is cleared when the last bitmap of a batch
	 * arrives.
	 */
	boolean reloading;

	/**
	 * init needs the context to pick the printer model's layout table, so it runs first;
	 * templateType is still unset and must be given through setTemplateType before the first
	 * layout.
	 */
	public TemplateBunkatsuView(Context context) {
		super(context);
		init();
		firstLayout = true;
	}

	/**
	 * The default RelativeLayout pass runs first, then onLayoutChildren overrides every area's
	 * position with the template geometry.
	 */
	@Override
	protected void onLayout (boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		onLayoutChildren(l, t, r, b);
	}

	/**
	 * Returning true takes the touch stream from all children, so ScalableViews and photo buttons
	 * get no touches while PreviewActivity says editing is off.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return !((PreviewActivity)getContext()).isEditable();
	}

	/**
	 * Tracks one touch at a time. DOWN records the view id and, if no index is recorded yet, the
	 * area index parsed from the view's tag, which initChildView sets as an Integer. UP or CANCEL
	 * on that same view clears the id and, for a photo button, opens the album for that area.
	 * Returning false leaves the view's own touch handling in place.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
			if (touchedViewId == view.getId()) {
				if (view.getId() == ViewIds.photoButton) {
					int index = Integer.parseInt(view.getTag().toString());
					((PreviewActivity)getContext()).openPhotoAlbum(index);
				}
				touchedViewId = Integer.MIN_VALUE;
			}
			// Runs for every UP or CANCEL so the view's click handling, including accessibility
			// events, still runs while this listener sees the touch.
			view.performClick();
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (touchedViewId == Integer.MIN_VALUE) {
				touchedViewId = view.getId();
				if(touchedIndex == Integer.MIN_VALUE) {
					touchedIndex = Integer.parseInt(view.getTag().toString());
				}
			}
		}
		return false;
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	/* 規定の分割割合に変更、画像の読み込みはされない。 */
	public void setTemplateType(TemplateSettings.TemplateType templateType) {

		// Areas below the template's count are created or reset by initChildView. The others are
		// collected first and removed after the loop, because removing inside it would shift the
		// indexes that getChildAt relies on. For example, going from a four-area to a two-area
		// template resets children 0 and 1, clears the settings of 2 and 3, and removes those two
		// children.
		this.templateType = templateType;
		// Makes the next layout pass reset the selection frames so that only the first area shows
		// one.
		firstLayout = true;
		int templateCount = getTemplateCount(templateType);
		ArrayList<View> goneViews = new ArrayList<View>();
		for (int idx = 0; idx < bunkatsuInfos.length; idx++) {
			if (idx < templateCount) {
				initChildView((RelativeLayout)getChildAt(idx), idx);
			} else {
				goneViews.add(getChildAt(idx));
				// Settings of dropped areas are cleared so they carry nothing over if a later
				// template uses those indexes again.
				bunkatsuInfos[idx].resetTone();
				bunkatsuInfos[idx].resetRotation();
				/* 以下リセット */
				bunkatsuInfos[idx].hasTitle = false;
				bunkatsuInfos[idx].dirty = false;
			}
		}
		if (goneViews.size() != 0) {
			for (View v : goneViews) {
				removeView(v);
				InstaxUtil.recycleView(v);
			}
			goneViews.clear();
		}
		// Selection returns to the first area, which matches the frame the next first layout
		// shows.
		selectedIndex = 0;
	}

	/**
	 * With no child at the index, inflates a new area, adds it at the end, and tags its photo
	 * button and ScalableView with the index so onTouch can map touches back; callers go in index
	 * order, so the new child lands at that index. With an existing child, only its ScalableView's
	 * matrix and scaled flag and the area's tone and flags are reset.
	 */
	private void initChildView(RelativeLayout template, int index) {
		LayoutInflater inflater =
				(LayoutInflater)getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		if (template == null) {
			/* ScalableImageViewを表示する親レイアウトを生成してTemplateBunkatsuViewに追加 */
			RelativeLayout insertView =
					((RelativeLayout)inflater.inflate(LayoutIds.bunkatsuItem, null));
			insertView.setBackgroundColor(getContext().getResources().getColor(ColorIds.bunkatsuBackground));
			// The area was inflated without a parent, so addView gives it default layout params;
			// its real position comes from layoutFrames.
			addView(insertView);
			View photoBtn = insertView.findViewById(ViewIds.photoButton);
			photoBtn.setOnTouchListener(this);
			photoBtn.setTag(Integer.valueOf(index));
			ScalableView scalableView =
					(ScalableView)((LinearLayout)insertView.findViewById(ViewIds.imageContainer)).findViewById(ViewIds.scalableImage);
			scalableView.initMatrix();
			scalableView.setTag(Integer.valueOf(index));
		} else {
			ScalableView scalableView =
					(ScalableView)((LinearLayout)template.findViewById(ViewIds.imageContainer)).findViewById(ViewIds.scalableImage);
			scalableView.initMatrix();
			scalableView.setIsScaled(false);
			bunkatsuInfos[index].resetTone();
			bunkatsuInfos[index].hasTitle = false;
			bunkatsuInfos[index].dirty = false;
		}
	}

	/**
	 * Copies every ScalableView's current transform into the settings so that copyFrom and
	 * applyBunkatsuState can restore it; resetTransform runs first so an index without a child
	 * ends with cleared values instead of stale ones.
	 */
	public void saveState() {
		for (int idx = 0; idx < bunkatsuInfos.length;idx++) {
			bunkatsuInfos[idx].resetTransform();
			ScalableView scalableView = getScalableViewAt(idx);
			if (scalableView != null) {
				bunkatsuInfos[idx].matrix = scalableView.getSrcMatrixValues();
				bunkatsuInfos[idx].offset = scalableView.getTotalMoveMent();
				bunkatsuInfos[idx].scale = scalableView.getTotalScale();
				bunkatsuInfos[idx].angle = scalableView.getTotalRotation();
				// The ScalableView's scaled flag is stored as mirrored, and copyFrom passes it
				// back through setScaled.
				bunkatsuInfos[idx].mirrored = scalableView.isScaled();
			}
		}
	}

	/* 子View内のScalableViewのサイズ設定 */
	public void setLayoutSize(int width, int height) {
		layoutWidth = width;
		layoutHeight = height;
	}

	/* 全LinearLayout内のScalableImageViewにBitmapを表示 */
	public void loadAllBitmaps () {
		// The first loop prepares every area's ScalableView, and loading starts only after all of
		// them are prepared. Each area loads its own label, which setSourcePath sets to the same
		// path for all areas. The list holds 0 to count-1, so only the last index is flagged
		// isLast: with three areas, index 2 gets true.
		int templateCount = getTemplateCount(templateType);
		ArrayList<Integer> lastList = new ArrayList<Integer>();
		for (int idx = 0; idx < templateCount; idx++) {
			ScalableView scalableView =
					(ScalableView)((LinearLayout)getChildAt(idx).findViewById(ViewIds.imageContainer)).findViewById(ViewIds.scalableImage);
			scalableView.setContentDescription(String.format("分割View[%d]", Integer.valueOf(idx)));
			scalableView.setTag(Integer.valueOf(idx));
			scalableView.setClickable(true);
			lastList.add(idx);
		}
		for (int idx : lastList) {
			// The task flagged isLast sends the message that ends the batch in MessageCallback.
			new BitmapLoadTask(idx, lastList.size() == idx + 1, getContext()).execute(new String[] { bunkatsuInfos[idx].label });
			LoadingImageProgressView progress = (LoadingImageProgressView)getChildAt(idx).findViewById(ViewIds.loadingProgress);
			progress.setVisibility(View.VISIBLE);
			progress.startAnimation();
		}
	}

	/**
	 * Acts on area 0 whatever the current selection is.
	 */
	public void selectIndex(int status) {
		selectView(0, status);
	}

	/**
	 * Shows or hides the frame of area id and hides every other existing frame. With VISIBLE it
	 * also makes id the selected area, so the child at id must have a ScalableView.
	 */
	public void selectView(int id, int status) {
		for (int idx = 0; idx < bunkatsuInfos.length; idx++) {
			if (getChildAt(idx) != null) {
				if (idx == id) {
					getChildAt(idx).findViewById(ViewIds.selectFrame).setVisibility(status);
				} else {
					getChildAt(idx).findViewById(ViewIds.selectFrame).setVisibility(View.INVISIBLE);
				}
			}
		}
		if (status == View.VISIBLE) {
			// The activity's controls are then loaded from this area: the saturation field goes as
			// the filter button id along with the filter, and sharpness, contrast and brightness
			// go in the order setEditParams takes them.
			selectedIndex = id;
			((PreviewActivity)getContext()).setFilterModeAndRefresh(bunkatsuInfos[id].saturation, bunkatsuInfos[id].filter);
			((PreviewActivity)getContext()).setEditParams(bunkatsuInfos[id].sharpness, bunkatsuInfos[id].contrast, bunkatsuInfos[id].brightness);
			((PreviewActivity)getContext()).applyRotationZoom((int)getScalableViewAt(id).getTotalRotation(), getScalableViewAt(id).getTotalScale(), getScalableViewAt(id).getInitRotation());
			((PreviewActivity)getContext()).clearCurrentValue();
		}
	}

	/* splitIdxの分割Viewのフィルタ種別を保持 */
	public void setFilterModeAt(int splitIdx, FilterType filterType) {
		bunkatsuInfos[splitIdx].filter = filterType;
	}

	/* splitIdxの分割Viewのフィルタ適用中フラグ設定 */
	public void setFilteringFlag(int splitIdx, boolean flag){
		bunkatsuInfos[splitIdx].locked = flag;
	}

	/* splitIdxの分割ViewのフィルタボタンIDを保持 */
	public void setFilterButtonId(int id, int value) {
		// The button id is kept in the saturation field, the same one that getFilterButtonID,
		// selectView and BitmapLoadTask read or set.
		bunkatsuInfos[id].saturation = value;
	}	

	/* 指定パスの画像から分割View用のBitmapを生成 */
	private Bitmap createBitmap(String path, int index) {
		// Elements 1 and 2 of the preview size array are used as the short and long sides; the Sp3
		// model uses element 1 for both sides with a 1:1 aspect.
		int chk[] = getResources().getIntArray(ArrayIds.previewSizes);
		Bitmap bmp;
		PreviewActivity.AspectRatio aspect = PreviewActivity.AspectRatio.FILM_3_4;
		int shortSide = chk[1], longSide = chk[2];
		if (PrinterSettings.isPrinterModelSp3(getContext())) {
			aspect = PreviewActivity.AspectRatio.FILM_1_1;
			longSide = chk[1]; shortSide = longSide;
		}
		// Runs on a BitmapLoadTask worker. The decode bounds come from the aspect, the file's EXIF
		// rotation and the two sides, and the thumbnail is loaded with them.
		try {
			int[] previewBounds =
					InstaxUtil.getDecodeSize(aspect, path, InstaxUtil.getExifRotation(path),
							shortSide, longSide);
			bmp = InstaxUtil.loadThumbnail(path, previewBounds[0], previewBounds[1], previewBounds[2],
					longSide, shortSide);
		} catch (Exception e) {
			InstaxUtil.logMessage(tag, "Bitmap作成処理で例外が発生", e, true);
			bmp = null;
		} catch (Error e) {
			InstaxUtil.logMessage(tag, "Bitmap作成処理で例外が発生", e, true);
			bmp = null;
		}
		if (bmp == null) {
			InstaxUtil.logDebug(tag, "Bitmap作成処理に失敗");
			return null;
		}
		// The decoded size sets the area's rotation and flipped flag before MessageCallback reads
		// them.
		updateRotation(index, path, bmp.getWidth(), bmp.getHeight());
		return bmp;
	}

	/**
	 * Pushes the saved matrix, offset, scale and angle into the area's ScalableView, then clears
	 * them in the settings. MessageCallback calls it only while reloading.
	 */
	private void applyBunkatsuState(int index) {
		ScalableView itemView =
				(ScalableView)((LinearLayout)((RelativeLayout)getChildAt(index)).findViewById(ViewIds.imageContainer)).findViewById(ViewIds.scalableImage);
		itemView.setSrcMatrixValues(bunkatsuInfos[index].matrix);
		itemView.setTotalMoveMent(bunkatsuInfos[index].offset);
		itemView.setTotalScale(bunkatsuInfos[index].scale);
		itemView.setTotalRotation(bunkatsuInfos[index].angle);
		itemView.updateScaledState(bunkatsuInfos[index].matrix, bunkatsuInfos[index].offset,
				bunkatsuInfos[index].scale, bunkatsuInfos[index].angle);
		bunkatsuInfos[index].resetTransform();
	}

	/* 分割領域と画像の向きから、Bitmapの縦横を入れ替えて表示するかを判定 */
	private boolean shouldSwap(int index, PrintSettings info, int width, int height) {
		// True when the bitmap's orientation differs from the area's, which makes MessageCallback
		// turn it by 90 degrees. For the standard model with TEMPLATE_SPLIT01, an 800x600 bitmap
		// gives false and a 600x800 bitmap gives true. For TEMPLATE_SPLIT02, 03, 05 and 06, area 0
		// uses the opposite test from the other areas. Types that are not listed return false.
		if (PrinterSettings.isPrinterModelSp3(getContext())) {
			switch (templateType) {
				case TEMPLATE_SPLIT01:
				case TEMPLATE_SPLIT03:
					return height < width;
				case TEMPLATE_SPLIT02:
				case TEMPLATE_SPLIT04:
					return width < height;
				default:
					return false;
			}
		}
		switch (templateType) {
			case TEMPLATE_SPLIT01:
			case TEMPLATE_SPLIT04:
				return width < height;
			case TEMPLATE_SPLIT02:
			case TEMPLATE_SPLIT03:
			case TEMPLATE_SPLIT05:
			case TEMPLATE_SPLIT06:
				if (index == 0) {
					return height < width;
				}
				return width < height;
			case TEMPLATE_SPLIT07:
				return height < width;
			default:
				return false;
		}
	}

	/**
	 * Sets the rotation and flipped flag that MessageCallback uses to choose +90 or -90 degrees.
	 * For Sp3, a portrait bitmap with EXIF 0 or 180, or a landscape one with EXIF 90 or 270, gets
	 * rotation 0 and flipped true; every other combination gets -90 and false.
	 */
	private void updateRotation(int bunkatsuIndex, String path, int width, int height) {
		if (PrinterSettings.isPrinterModelSp3(getContext())) {
			int rot = InstaxUtil.getExifRotation(path);
			if (width < height) {
				/* Portrait */
				if (rot == 0 || rot == 180) {
					bunkatsuInfos[bunkatsuIndex].rotation = 0;
					bunkatsuInfos[bunkatsuIndex].flipped = true;
				} else {
					bunkatsuInfos[bunkatsuIndex].rotation = -90;
					bunkatsuInfos[bunkatsuIndex].flipped = false;
				}
			} else {
				/* Landscape */
				if (rot == 90 || rot == 270) {
					bunkatsuInfos[bunkatsuIndex].rotation = 0;
					bunkatsuInfos[bunkatsuIndex].flipped = true;
				} else {
					bunkatsuInfos[bunkatsuIndex].rotation = -90;
					bunkatsuInfos[bunkatsuIndex].flipped = false;
				}
			}
			return;
		}

		// For other models the bitmap size is not used. With initialRotate 0 only flipped is set
		// and rotation keeps its value; otherwise the EXIF rotation of sourcePath, not of path,
		// decides both.
		if (initialRotate == 0) {
			bunkatsuInfos[bunkatsuIndex].flipped = true;
		} else {
			int orgRot = InstaxUtil.getExifRotation(sourcePath);
			if (orgRot == 90 || orgRot == 270) {
				bunkatsuInfos[bunkatsuIndex].rotation = 0;
				bunkatsuInfos[bunkatsuIndex].flipped = true;
			} else {
				bunkatsuInfos[bunkatsuIndex].rotation = -90;
				bunkatsuInfos[bunkatsuIndex].flipped = false;
			}
		}
	}

	/**
	 * Window position of the selected area's image container, shifted back by the template offset.
	 */
	public int[] getTargetDispViewLocation() {
		int[] posX = getTargetDispViewBoundsLocation();
		posX[0] -= offsetX;
		posX[1] -= offsetY;
		return posX;
	}

	/**
	 * Scans the selected area's direct children and keeps the window position of the last
	 * LinearLayout found; returns {0, 0} if there is none.
	 */
	public int[] getTargetDispViewBoundsLocation() {
		int[] posX = { 0, 0 };
		RelativeLayout current = (RelativeLayout)getChildAt(selectedIndex);
		for (int idx = 0; idx < current.getChildCount(); idx++) {
			if (current.getChildAt(idx) instanceof LinearLayout) {
				View child = current.getChildAt(idx);
				if (child instanceof LinearLayout) {
					child.getLocationInWindow(posX);
				}
			}
		}
		return posX;
	}

	/**
	 * layoutFrames stores each area's width and height, plus edge offsets, in the offsetX and
	 * offsetY fields, so this returns a size.
	 */
	public int[] getTargetDispViewBoundsSize() {
		int[] posY = new int[2];
		posY[0] = bunkatsuInfos[selectedIndex].offsetX;
		posY[1] = bunkatsuInfos[selectedIndex].offsetY;
		return posY;
	}

	/**
	 * Width is element 2 minus element 0 of the area's entry in the model's layout table, and
	 * height is element 3 minus element 1; both are swapped for the listed areas. An entry {0, 0,
	 * 600, 400} gives {600, 400}, or {400, 600} when swapped. MessageCallback passes the result as
	 * the ScalableView's initial resolution.
	 */
	private int[] computeSizes(int idx) {
		int[] sizes = new int[2];
		boolean swapFlag = false;
		/* 縦横の設定 */
		ArrayList areaInfo = null;
		if (PrinterSettings.isPrinterModelSp3(getContext())) {
			areaInfo = (ArrayList) InstaxUtil.splitLayoutsSquare.get(templateType);
			if (PrinterSettings.isPrinterModelSp3(getContext())) {
				switch (templateType) {
					case TEMPLATE_SPLIT02:
					case TEMPLATE_SPLIT04:
						swapFlag = true;
						break;
				}
			}
		} else {
			areaInfo = (ArrayList) InstaxUtil.splitLayoutsStandard.get(templateType);
			switch (templateType) {
				case TEMPLATE_SPLIT02:
				case TEMPLATE_SPLIT03:
					if (idx == 1) {
						swapFlag = true;
					}
					break;
				case TEMPLATE_SPLIT01:
				case TEMPLATE_SPLIT04:
					swapFlag = true;
					break;
				case TEMPLATE_SPLIT05:
				case TEMPLATE_SPLIT06:
					if (idx == 1 || idx == 2) {
						swapFlag = true;
					}
					break;
			}
		}
		sizes[0] = ((int[]) areaInfo.get(idx))[2] - ((int[]) areaInfo.get(idx))[0]; /* X Size */
		sizes[1] = ((int[]) areaInfo.get(idx))[3] - ((int[]) areaInfo.get(idx))[1]; /* Y Size */
		if (swapFlag) {
			int tmpsize = sizes[1];
			sizes[1] = sizes[0];
			sizes[0] = tmpsize;
		}
		return sizes;
	}

	/**
	 * Fractions are cut toward zero: 12.7 becomes 12 and -3.5 becomes -3.
	 */
	public void setOffset (float x, float y) {
		offsetX = (int)x;
		offsetY = (int)y;
	}
	
	/**
	 * Stored as hasTitle, which hasEdits and hasEditedAny read.
	 */
	public void setEdited (int index, boolean status) {
		bunkatsuInfos[index].hasTitle = status;
	}

	/**
	 * A missing child or ScalableView is ignored.
	 */
	public void setScaled (int index, boolean status) {
		if (this.getChildAt(index) != null) {
			ScalableView scalableView =
					(ScalableView)getChildAt(index).findViewById(ViewIds.imageContainer).findViewById(ViewIds.scalableImage);
			if(scalableView != null) {
				scalableView.setIsScaled(status);
			}
		}
	}

	/**
	 * Stored as hasDate, which hasMarkedView reads.
	 */
	public void setEnlarged (int index, boolean status) {
		bunkatsuInfos[index].hasDate = status;
	}

	public int getFilterButtonID() {
		return bunkatsuInfos[selectedIndex].saturation;
	}

	public FilterType getFilterMode() {
		return bunkatsuInfos[selectedIndex].filter;
	}

	public void setFilterMode(FilterType filterType) {
		bunkatsuInfos[selectedIndex].filter = filterType;
	}

	/**
	 * True if any area has hasTitle set or a ScalableView that reports isScaled; i follows the
	 * settings index so the matching child is checked.
	 */
	public boolean hasEdits() {
		int i = 0;
		for (PrintSettings bunkatsuInfo : bunkatsuInfos) {
			if (bunkatsuInfo.hasTitle) {
				return true;
			} else if(getChildAt(i) != null){
				if (((ScalableView) getChildAt(i).findViewById(ViewIds.imageContainer).findViewById(ViewIds.scalableImage)).isScaled()) {
					return true;
				}
			}
			i++;
		}
		return false;
	}

	public boolean hasScalingView() {
		for (int i = 0; i < bunkatsuInfos.length; i++) {
			if (getChildAt(i) != null) {
				if (((ScalableView) getChildAt(i).findViewById(ViewIds.imageContainer).findViewById(ViewIds.scalableImage)).isScaled()) {
					return true;
				}
			}
		}
		return false;
	}

	public void clearEditedFlags() {
		for (int idx = 0; idx < bunkatsuInfos.length; idx++) {
			bunkatsuInfos[idx].hasTitle = false;
		}
	}

	/**
	 * Same effect as resetInfos: resetAll on every area's settings, including areas that have no
	 * child.
	 */
	public void clearInfos() {
		for (int idx = 0; idx < bunkatsuInfos.length; idx++) {
			bunkatsuInfos[idx].resetAll();
		}
	}

	public void resetInfos () {
		for (PrintSettings bunkatsuInfo : bunkatsuInfos) {
			bunkatsuInfo.resetAll();
		}
	}

	public void resetScales() {
		for (int idx = 0;idx < bunkatsuInfos.length; idx ++) {
			setScaled(idx, false);
		}
	}

	public boolean isDownLoading() {
		return downLoading;
	}

	public boolean isDirtyAt(int index) {
		return bunkatsuInfos[index].dirty;
	}

	/**
	 * Returns on the first area with hasTitle and ignores the ScalableView scale state, unlike
	 * hasEdits.
	 */
	public boolean hasEditedAny() {
		for (PrintSettings info : bunkatsuInfos) {
			if (info.hasTitle) {
				return info.hasTitle;
			}
		}
		return false;
	}

	/**
	 * locked is set through setFilteringFlag and setSelectedViewFiltering.
	 */
	public boolean hasFilteredView() {
		for (PrintSettings info : bunkatsuInfos) {
			if (info.locked) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks hasDate only over the template's areas. The non-Sp3 counts match getTemplateCount,
	 * and for Sp3 the table size replaces them. An unlisted type gives count 0 and therefore
	 * false.
	 */
	public boolean hasMarkedView() {
		int count;
		switch (templateType) {
			case TEMPLATE_SPLIT01:
			case TEMPLATE_SPLIT02:
			case TEMPLATE_SPLIT03:
				count = 2;
				break;
			case TEMPLATE_SPLIT04:
			case TEMPLATE_SPLIT05:
			case TEMPLATE_SPLIT06:
				count = 3;
				break;
			case TEMPLATE_SPLIT07:
				count = 4;
				break;
			default:
				count = 0;
				break;
		}
		if (PrinterSettings.isPrinterModelSp3(getContext())) {
			count = getTemplateCount(templateType);
		}
		for (int idx = 0; idx < count; idx++) {
			if (bunkatsuInfos[idx].hasDate) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Contrast goes to the contrast field. The next two setters store brightness in sharpness and
	 * saturation in brightness, and the getters read the same fields, so each pair round-trips.
	 */
	public void setManualFilterContrastVal(int value) {
		bunkatsuInfos[selectedIndex].contrast = value;
	}

	public void setManualFilterBrightnessVal(int value) {
		bunkatsuInfos[selectedIndex].sharpness = value;
	}

	public void setManualFilterSaturarionVal(int value) {
		bunkatsuInfos[selectedIndex].brightness = value;
	}

	public int getManualFilterContrastVal() {
		return bunkatsuInfos[selectedIndex].contrast;
	}

	public int getManualFilterBrightnessVal() {
		return bunkatsuInfos[selectedIndex].sharpness;
	}

	public int getManualFilterSaturationVal() {
		return bunkatsuInfos[selectedIndex].brightness;
	}

	public void setSelectedViewFiltering(boolean status) {
		setFilteringFlag(selectedIndex, status);
	}

	/**
	 * Sets hasTitle on the selected area, as setBunkatsuViewEdited does.
	 */
	public void setIsBunkatsuViewEdited(boolean status) {
		setEdited(selectedIndex, status);
	}

	public void setInitialRotate(int rotate) {
		initialRotate = rotate;
	}

	public int getInitialRotate() {
		return initialRotate;
	}

	/**
	 * Returns the held copy itself rather than a new one.
	 */
	public Bitmap getInitialBmp() {
		return initialBmp;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * Window coordinates of the selected area's attention mark; the child must exist.
	 */
	public int[] getAttentionMarkLocation() {
		int[] posXY = { 0, 0 };
		getChildAt(selectedIndex).findViewById(ViewIds.attentionMark).getLocationInWindow(posXY);
		return posXY;
	}

	public FilterType getFilterModeAt(int index) {
		return bunkatsuInfos[index].filter;
	}

	/* 指定した分割ViewのBitmapを再取得する */
	public void reloadBitmapAt(String path, String title, int index) {
		// Reloads one area. hasBorder makes the final message report this index to the activity,
		// and isLast is true so the batch ends with this load. A path other than sourcePath is
		// decoded from the file and sets hasTitle. Nothing happens when the child or its
		// ScalableView is missing.
		if (this.getChildAt(index) != null) {
			ScalableView scalableView =
					(ScalableView)((LinearLayout)getChildAt(index).findViewById(ViewIds.imageContainer)).findViewById(ViewIds.scalableImage);
			if (scalableView != null) {
				scalableView.setClickable(true);
				bunkatsuInfos[index].hasBorder = true;
				bunkatsuInfos[index].comment = title;
				new BitmapLoadTask(index, true, getContext()).execute(new String[] { path });
				LoadingImageProgressView progress = (LoadingImageProgressView)getChildAt(index).findViewById(ViewIds.loadingProgress);
				progress.setVisibility(View.VISIBLE);
				progress.startAnimation();
			}
		}
	}

	/**
	 * Same view as getTargetBunkatsuView but without its null checks, so a missing child or
	 * container throws.
	 */
	public ScalableView getTargetFilmImageView() {
		return (ScalableView)((LinearLayout)getChildAt(selectedIndex).findViewById(ViewIds.imageContainer)).findViewById(ViewIds.scalableImage);
	}

	public ScalableView getTargetBunkatsuView() {
		return getScalableViewAt(selectedIndex);
	}

	/**
	 * Adds the given view to the selected area's container at layoutWidth by layoutHeight with
	 * negative margins, so it starts up and to the left by the offset; offsets 10 and 20 give
	 * margins -10 and -20.
	 */
	public void setTargetBunkatsuView(ScalableView scalableView) {
		RelativeLayout template = (RelativeLayout)getChildAt(selectedIndex);
		if (template != null) {
			LinearLayout container = (LinearLayout)template.findViewById(ViewIds.imageContainer);
			if (container != null) {
				ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(layoutWidth, layoutHeight);
				params.setMargins(offsetX*-1, offsetY*-1, 0, 0);
				container.addView(scalableView, params);
			}
		}
	}

	public void setInitialBmp(Bitmap src) {
		// A null source keeps any previous copy; otherwise a mutable ARGB_8888 copy is kept, so
		// later per-area copies do not depend on the caller's bitmap.
		if (src != null) {
			initialBmp = src.copy(Bitmap.Config.ARGB_8888, true);
		}
	}

	public void setBunkatsuViewEdited(boolean status) {
		bunkatsuInfos[selectedIndex].hasTitle = status;
	}

	public void setLayoutEditPanel(LayoutEditPanel panel) {
		layoutEditPanel = panel;
	}

	/**
	 * Every area's label, which is the path loadAllBitmaps reads, becomes this path; hasBorder is
	 * cleared so the final load reports no index, and the title is stored in comment.
	 */
	public void setSourcePath(String path, String title) {
		sourcePath = path;
		for (int idx = 0; idx < bunkatsuInfos.length; idx++) {
			bunkatsuInfos[idx].label = path;
			bunkatsuInfos[idx].hasBorder = false;
			bunkatsuInfos[idx].comment = title;
		}
	}

	public PrintSettings getBunkatsuInfo(int index) {
		return bunkatsuInfos[index];
	}

	public void setFilterButtonID(int filterButtonId) {
		bunkatsuInfos[selectedIndex].saturation = filterButtonId;
	}

	/**
	 * Places each ScalableView in its container's coordinates from (-offsetX, -offsetY) to
	 * (layoutWidth, layoutHeight); it runs after layoutFrames has placed the containers.
	 */
	private void setBunkatsuViewLayout(int splitCount) {
		for (int idx = 0; idx < splitCount; idx++) {
			View child = getChildAt(idx).findViewById(ViewIds.imageContainer).findViewById(ViewIds.scalableImage);
			if (child != null) {
				child.layout(offsetX*-1,offsetY*-1, layoutWidth, layoutHeight);
			}
		}
	}

	/**
	 * Copies the stored values for each given area, and infos must not be longer than this view's
	 * array. isReload makes the next loads keep these values and restore the transforms.
	 */
	public void copyFrom(PrintSettings infos[], boolean isReload) {
		for (int idx = 0; idx < infos.length; idx++) {
			bunkatsuInfos[idx].saturation = infos[idx].saturation;
			bunkatsuInfos[idx].offsetX = infos[idx].offsetX;
			bunkatsuInfos[idx].offsetY = infos[idx].offsetY;
			bunkatsuInfos[idx].label = infos[idx].label;
			bunkatsuInfos[idx].rotation = infos[idx].rotation;
			bunkatsuInfos[idx].flipped = infos[idx].flipped;
			bunkatsuInfos[idx].filter = infos[idx].filter;
			bunkatsuInfos[idx].sharpness = infos[idx].sharpness;
			bunkatsuInfos[idx].contrast = infos[idx].contrast;
			bunkatsuInfos[idx].brightness = infos[idx].brightness;
			bunkatsuInfos[idx].hasTitle = infos[idx].hasTitle;
			bunkatsuInfos[idx].hasDate = infos[idx].hasDate;
			bunkatsuInfos[idx].matrix = infos[idx].matrix;
			bunkatsuInfos[idx].offset = infos[idx].offset;
			bunkatsuInfos[idx].scale = infos[idx].scale;
			bunkatsuInfos[idx].angle = infos[idx].angle;
			// mirrored is not copied into the settings; it goes to the ScalableView's scaled flag,
			// and saveState reads it back from there.
			setScaled(idx, infos[idx].mirrored);
		}
		this.reloading = isReload;
	}

	/**
	 * The view's own pressed state is ignored; only the touch tracked by onTouch counts.
	 */
	@Override
	public boolean isPressed() {
		/* タッチイベント中か否か(View内で有効) */
		if (touchedViewId != Integer.MIN_VALUE) {
			return true;
		}
		return false;
	}

	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/* 分割View、ScalableView、ボタン類を配置する */
	public void onLayoutChildren(int l, int t, int r, int b) {
		// The first layout's size is kept as the base. Frames are placed first because they
		// position each area and store its size; ScalableViews and overlays are then placed inside
		// those areas. firstLayout is cleared last, so frame visibility is reset only once after
		// construction or a template change.
		if (baseWidth == Integer.MIN_VALUE || baseHeight == Integer.MIN_VALUE) {
			baseWidth = r - l;
			baseHeight = b - t;
		}
		int count = getTemplateCount(templateType);
		layoutFrames(templateType, l, t, r, b, count);
		setBunkatsuViewLayout(count);
		layoutOverlays(templateType, l,  t,  r,  b, count);
		firstLayout = false;
	}

	/**
	 * Positions each area in this view's coordinates (left, top, right, bottom), and the area's
	 * image container, selection frame and progress view in the area's own coordinates (last_*).
	 * Outer edges of the template keep the offset inset and inner edges get none. Each area's
	 * stored size is its width and height plus lastOffsetX and lastOffsetY, and MessageCallback
	 * fits the bitmap to that size.
	 */
	private void layoutFrames(TemplateSettings.TemplateType type,int l, int t, int r, int b, int count) {
		for(int idx = 0; idx < count; idx++) {
			/* 分割Viewの位置 */
			int left = l, top = t, right = r, bottom = b;
			/* 分割View内の表示領域 */
			int last_l = offsetX, last_t = offsetY, last_r = r - offsetX, last_b = b - offsetY;
			// lastOffsetX and lastOffsetY stay 0 unless a case sets them. The area and
			// inner-rectangle defaults cover the whole template with the offset inset on every
			// side, and each case narrows them.
			int lastOffsetX = 0, lastOffsetY = 0;
			View view = getChildAt(idx);

			if (PrinterSettings.isPrinterModelSp3(getContext())) {
				switch (type) {
					case TEMPLATE_SPLIT01:
						if (idx == 0) {
							right = (int)Math.floor(r / 2.0);
							last_r = (int)Math.floor(r / 2.0);
						} else {
							left = (int)Math.floor(r / 2.0);
							last_l = 0;
							last_r = (int)Math.floor(r / 2.0) - offsetX;
						}
						lastOffsetX = offsetX;
						break;
					case TEMPLATE_SPLIT02:
						if (idx == 0) {
							bottom = (int)Math.floor(b / 2.0);
							last_b = (int)Math.floor(b / 2.0);
						} else if (idx == 1) {
							top = (int)Math.floor(b / 2.0);
							last_t = 0;
							last_b = (int)Math.floor(b / 2.0) - offsetY;
						}
						lastOffsetY = offsetY;
						break;
					case TEMPLATE_SPLIT03:
						if (idx == 0) {
							right = (int)Math.floor(r / 3.0);
							last_r = (int)Math.floor(r / 3.0);
						} else if (idx == 1) {
							left = (int)Math.floor(r / 3.0);
							right = (int)Math.floor(r * 2.0 / 3.0);
							last_l = 0;
							last_r = (int)Math.floor(r / 3.0);
						} else {
							left = (int)Math.floor(r * 2.0 / 3.0);
							last_l = 0;
							last_r = (int)Math.floor(r / 3.0) - offsetX;
						}
						lastOffsetY = offsetY;
						break;
					case TEMPLATE_SPLIT04:
						if (idx == 0) {
							// Same three-row split as the standard model's TEMPLATE_SPLIT04
							// further down.
							bottom = (int)Math.ceil(b / 3.0);
							last_b = (int)Math.ceil(b / 3.0);
						} else if (idx == 1) {
							top = t + (int)Math.ceil(b / 3.0);
							bottom = b - (int)Math.ceil(b / 3.0);
							last_t = 0;
							last_b = (int)Math.ceil(b / 3.0);
						} else if (idx == 2) {
							top = t + (int)Math.floor(b * 2.0 / 3.0);
							last_t = 0;
							last_b = (int)Math.floor(b / 3.0) - offsetY;
						}
						lastOffsetY = offsetY;
						break;
					case TEMPLATE_SPLIT05:
						if (idx == 0) {
							right = (int)Math.floor(r / 2.0);
							bottom = (int)Math.floor(b / 2.0);
							last_r = (int)Math.floor(r / 2.0);
							last_b = (int)Math.floor(b / 2.0);
						} else if (idx == 1) {
							left = (int)Math.floor(r / 2.0);
							bottom = (int)Math.floor(b / 2.0);
							last_l = 0;
							last_r = (int)Math.floor(r / 2.0) - offsetX;
							last_b = (int)Math.floor(b / 2.0);
						} else if (idx == 2) {
							top = (int)Math.floor(b / 2.0);
							right = (int)Math.floor(r / 2.0);
							last_t = 0;
							last_r = (int)Math.floor(r / 2.0);
							last_b = (int)Math.floor(b / 2.0) - offsetY;
						} else if (idx == 3) {
							left = (int)Math.floor(r / 2.0);
							top = (int)Math.floor(b / 2.0);
							last_l = 0;
							last_t = 0;
							last_r = (int)Math.floor(r / 2.0) - offsetX;
							last_b = (int)Math.floor(b / 2.0) - offsetY;
						}
						lastOffsetX = offsetX;
						lastOffsetY = offsetY;
						break;
					case TEMPLATE_SPLIT06:
						// A 3 by 3 grid. The middle column and middle row add twice the offset to
						// their stored size, so offsetX 10 gives lastOffsetX 20 there.
						if (idx == 0) {
							right = (int)Math.floor(r / 3.0);
							bottom = (int)Math.floor(b / 3.0);
							last_r = (int)Math.floor(r / 3.0);
							last_b = (int)Math.floor(b / 3.0);
							lastOffsetX = offsetX;
							lastOffsetY = offsetY;
						} else if (idx == 1) {
							left = (int)Math.floor(r / 3.0);
							right = (int)Math.floor(r * 2.0 / 3.0);
							bottom = (int)Math.floor(b / 3.0);
							last_l = 0;
							last_r = (int)Math.floor(r / 3.0);
							last_b = (int)Math.floor(b / 3.0);
							lastOffsetX = (int)Math.floor(offsetX * 2.0);
							lastOffsetY = offsetY;
						} else if (idx == 2) {
							left = (int)Math.floor(r * 2.0 / 3.0);
							bottom = (int)Math.floor(b / 3.0);
							last_l = 0;
							last_r = (int)Math.floor(r / 3.0) - offsetX;
							last_b = (int)Math.floor(b / 3.0);
							lastOffsetX = offsetX;
							lastOffsetY = offsetY;
						} else if (idx == 3) {
							top = (int)Math.ceil(b / 3.0);
							right = (int)Math.floor(r / 3.0);
							bottom = (int)Math.ceil(b * 2.0 / 3.0);
							last_t = 0;
							last_r = (int)Math.floor(r / 3.0);
							last_b = (int)Math.ceil(b / 3.0);
							lastOffsetX = offsetX;
							lastOffsetY = (int)Math.floor(offsetY * 2.0);
						} else if (idx == 4) {
							left = (int)Math.floor(r / 3.0);
							top = (int)Math.ceil(b / 3.0);
							right = (int)Math.floor(r * 2.0 / 3.0);
							bottom = (int)Math.ceil(b * 2.0 / 3.0);
							last_l = 0;
							last_t = 0;
							last_r = (int)Math.floor(r / 3.0);
							last_b = (int)Math.ceil(b / 3.0);
							lastOffsetX = (int)Math.floor(offsetX * 2.0);
							lastOffsetY = (int)Math.floor(offsetY * 2.0);
						} else if (idx == 5) {
							left = (int)Math.floor(r * 2.0 / 3.0);
							top = (int)Math.ceil(b / 3.0);
							bottom = (int)Math.ceil(b * 2.0 / 3.0);
							last_l = 0;
							last_t = 0;
							last_r = (int)Math.floor(r / 3.0) - offsetX;
							last_b = (int)Math.ceil(b / 3.0);
							lastOffsetX = offsetX;
							lastOffsetY = (int)Math.floor(offsetY * 2.0);
						} else if (idx == 6) {
							top = (int)Math.floor(b * 2.0 / 3.0);
							right = (int)Math.floor(r / 3.0);
							last_t = 0;
							last_r = (int)Math.floor(r / 3.0);
							last_b = (int)Math.floor(b / 3.0) - offsetY;
							lastOffsetX = offsetX;
							lastOffsetY = offsetY;
						} else if (idx == 7) {
							left = (int)Math.floor(r / 3.0);
							top = (int)Math.floor(b * 2.0 / 3.0);
							right = (int)Math.floor(r * 2.0 / 3.0);
							last_l = 0;
							last_t = 0;
							last_r = (int)Math.floor(r / 3.0);
							last_b = (int)Math.floor(b / 3.0) - offsetY;
							lastOffsetX = (int)Math.floor(offsetX * 2.0);
							lastOffsetY = offsetY;
						} else if (idx == 8) {
							left = (int)Math.floor(r * 2.0 / 3.0);
							top = (int)Math.floor(b * 2.0 / 3.0);
							last_l = 0;
							last_t = 0;
							last_r = (int)Math.floor(r / 3.0) - offsetX;
							last_b = (int)Math.floor(b / 3.0) - offsetY;
							lastOffsetX = offsetX;
							lastOffsetY = offsetY;
						}
						break;
					default:
						break;
				}
			}
			else {
				switch (type) {
					case TEMPLATE_SPLIT01:
						if (idx == 0) {
							// With t=0, b=1000, r=800 and offsetY=20, area 0 spans y 0 to 500 with
							// its container at 20 to 500, and area 1 spans 500 to 1000 with its
							// container at 0 to 480; each stored height is 500 + 20 = 520.
							bottom = (int) Math.floor(b / 2.0);
							last_b = (int) Math.floor(b / 2.0);
						} else if (idx == 1) {
							top = (int) Math.floor(b / 2.0);
							last_t = 0;
							last_b = (int) Math.floor(b / 2.0) - offsetY;
						}
						lastOffsetY = offsetY;
						break;
					case TEMPLATE_SPLIT02:
						if (idx == 0) {
							bottom = (int) Math.floor(b * 3.0 / 4.0);
							last_b = (int) Math.floor(b * 3.0 / 4.0);
						} else if (idx == 1) {
							top = (int) Math.floor(b * 3.0 / 4.0);
							last_t = 0;
							last_b = (int) Math.floor(b / 4.0) - offsetY;
						}
						lastOffsetY = offsetY;
						break;
					case TEMPLATE_SPLIT03:
						if (idx == 0) {
							top = (int) Math.floor(b / 4.0);
							last_t = 0;
							last_b = (int) Math.floor(b * 3.0 / 4.0) - offsetY;
						} else if (idx == 1) {
							bottom = (int) Math.floor(b / 4.0);
							last_b = (int) Math.floor(b / 4.0);
						}
						lastOffsetY = offsetY;
						break;
					case TEMPLATE_SPLIT04:
						if (idx == 0) {
							// Rounding up at the first cut and down at the second keeps the rows
							// adjacent: with t=0 and b=1000 the areas are 0 to 334, 334 to 666 and
							// 666 to 1000.
							bottom = (int) Math.ceil(b / 3.0);
							last_b = (int) Math.ceil(b / 3.0);
						} else if (idx == 1) {
							top = t + (int) Math.ceil(b / 3.0);
							bottom = b - (int) Math.ceil(b / 3.0);
							last_t = 0;
							last_b = (int) Math.ceil(b / 3.0);
						} else if (idx == 2) {
							top = t + (int) Math.floor(b * 2.0 / 3.0);
							last_t = 0;
							last_b = (int) Math.floor(b / 3.0) - offsetY;
						}
						lastOffsetY = offsetY;
						break;
					case TEMPLATE_SPLIT05:
						if (idx == 0) {
							bottom = (int) Math.floor(b * 3.0 / 4.0);
							last_b = (int) Math.floor(b * 3.0 / 4.0);
						} else if (idx == 1) {
							top = t + (int) Math.floor(b * 3.0 / 4.0);
							right = (int) Math.floor(r / 2.0);
							last_t = 0;
							last_r = (int) Math.floor(r / 2.0);
							last_b = (int) Math.floor(b / 4.0) - offsetY;
							lastOffsetX = offsetX;
						} else if (idx == 2) {
							left = (int) Math.floor(r / 2.0);
							top = t + (int) Math.floor(b * 3.0 / 4.0);
							last_l = 0;
							last_t = 0;
							last_r = (int) Math.floor(r / 2.0) - offsetX;
							last_b = (int) Math.floor(b / 4.0) - offsetY;
							lastOffsetX = offsetX;
						}
						lastOffsetY = offsetY;
						break;
					case TEMPLATE_SPLIT06:
						if (idx == 0) {
							top = t + (int) Math.floor(b / 4.0);
							last_t = 0;
							last_r = r - offsetX;
							last_b = (int) Math.floor(b * 3.0 / 4.0) - offsetY;
						} else if (idx == 1) {
							right = (int) Math.floor(r / 2.0);
							bottom = (int) Math.floor(b / 4.0);
							last_r = (int) Math.floor(r / 2.0);
							last_b = (int) Math.floor(b / 4.0);
							lastOffsetX = offsetX;
						} else if (idx == 2) {
							left = (int) Math.floor(r / 2.0);
							bottom = (int) Math.floor(b / 4.0);
							last_l = 0;
							last_r = (int) Math.floor(r / 2.0) - offsetX;
							last_b = (int) Math.floor(b / 4.0);
							lastOffsetX = offsetX;
						}
						lastOffsetY = offsetY;
						break;
					case TEMPLATE_SPLIT07:
						if (idx == 0) {
							right = (int) Math.floor(r / 2.0);
							bottom = (int) Math.floor(b / 2.0);
							last_r = (int) Math.floor(r / 2.0);
							last_b = (int) Math.floor(b / 2.0);
						} else if (idx == 1) {
							left = (int) Math.floor(r / 2.0);
							bottom = (int) Math.floor(b / 2.0);
							last_l = 0;
							last_r = (int) Math.floor(r / 2.0) - offsetX;
							last_b = (int) Math.floor(b / 2.0);
						} else if (idx == 2) {
							top = (int) Math.floor(b / 2.0);
							right = (int) Math.floor(r / 2.0);
							last_t = 0;
							last_r = (int) Math.floor(r / 2.0);
							last_b = (int) Math.floor(b / 2.0) - offsetY;
						} else if (idx == 3) {
							left = (int) Math.floor(r / 2.0);
							top = (int) Math.floor(b / 2.0);
							last_l = 0;
							last_t = 0;
							last_r = (int) Math.floor(r / 2.0) - offsetX;
							last_b = (int) Math.floor(b / 2.0) - offsetY;
						}
						lastOffsetX = offsetX;
						lastOffsetY = offsetY;
						break;
					default:
						break;
				}
			}
			view.layout(left, top, right, bottom);
			// Stored in the offsetX and offsetY fields and read as the area size by
			// getTargetDispViewBoundsSize and MessageCallback.
			bunkatsuInfos[idx].offsetX = right - left + lastOffsetX;
			bunkatsuInfos[idx].offsetY = bottom - top + lastOffsetY;
			View scalableLayout = view.findViewById(ViewIds.imageContainer);
			if (scalableLayout != null) {
				scalableLayout.layout(last_l, last_t, last_r, last_b);
			}
			View layoutMask = view.findViewById(ViewIds.selectFrame);
			if (layoutMask != null) {
				layoutMask.layout(last_l,last_t,last_r,last_b);
				// Only on the first layout after a template change: in PREVIEW_MODE every frame is
				// hidden, otherwise only area 0 shows one, which matches selectedIndex 0.
				if (firstLayout) {
					if (EditState.getMode() == EditState.EditorMode.PREVIEW_MODE) {
						layoutMask.setVisibility(View.INVISIBLE);
					} else if (idx == 0) {
						layoutMask.setVisibility(View.VISIBLE);
					} else {
						layoutMask.setVisibility(View.INVISIBLE);
					}
				}
			}
			/* ImageLoad時のProgress */
			RelativeLayout loading = (RelativeLayout)view.findViewById(ViewIds.loadingProgress);
			if (loading != null) {
				loading.layout(last_l, last_t,last_r,last_b);
			}
		}
	}

	/**
	 * Places each area's photo button, a gapLarge square at its top-right corner, and its
	 * attention mark, a gapSmall square at its top-left corner, in the area's own coordinates.
	 * Areas whose top or left edge lies inside the template drop the offset on that side. Values
	 * such as r/2 - gapLarge put the button at the right edge of an area that is r/2 wide.
	 */
	private void layoutOverlays(TemplateSettings.TemplateType type, int l, int t, int r, int b, int count) {
		for(int idx = 0; idx < count; idx++) {
			// temp is 8 dp in pixels, rounded up; density 1.33 gives ceil(10.64) = 11. It shifts
			// the button left and down and the mark right and down.
			int temp = (int)Math.ceil(getResources().getDisplayMetrics().density * 8);
			/* X_*: ボタンの位置、X_last_*: 警告マークの位置 */
			int X_l = r - gapLarge - offsetX, X_t = t + offsetY
					, X_r = r-offsetX, X_b = t+gapLarge+offsetY;
			int X_last_l = l+offsetX, X_last_t = t+offsetY,
					X_last_r = l+gapSmall+offsetX, X_last_b = t+gapSmall+offsetY;
			View valiableLayout = getChildAt(idx);
			if (PrinterSettings.isPrinterModelSp3(getContext())) {
				switch (type) {
					case TEMPLATE_SPLIT01:
						if (idx == 0) {
							X_l = (r/2)-gapLarge;
							X_r = (r/2);
						} else if (idx == 1) {
							X_l = (r/2)-gapLarge-offsetX;
							X_r = (r/2)-offsetX;
							X_last_l = 0;
							X_last_r = gapSmall;
						}
						break;
					case TEMPLATE_SPLIT02:
						if (idx == 1) {
							X_t = t;
							X_b = gapLarge;
							X_last_t = t;
							X_last_b = t+gapSmall;
						}
						break;
					case TEMPLATE_SPLIT03:
						if (idx == 0) {
							X_l = (r/3)-gapLarge;
							X_r = (r/3);
						} else if (idx == 1 || idx == 2) {
							X_l = (r/3)-gapLarge-offsetX;
							X_r = (r/3)-offsetX;
							X_last_l = 0;
							X_last_r = gapSmall;
						}
						break;
					case TEMPLATE_SPLIT04:
						if (idx == 1 || idx == 2) {
							X_t = t;
							X_b = t+gapLarge;
							X_last_t = t;
							X_last_b = t+gapSmall;
						}
						break;
					case TEMPLATE_SPLIT05:
						if (idx == 0) {
							X_l = (r/2)-gapLarge;
							X_r = (r/2);
						} else if (idx == 1) {
							X_l = (r/2)-gapLarge-offsetX;
							X_r = (r/2)-offsetX;
							X_last_l = 0;
							X_last_r = gapSmall;
						} else if (idx == 2) {
							X_l = (r/2)-gapLarge;
							X_r = (r/2);
							X_t = t;
							X_b = t+gapLarge;
							X_last_t = t;
							X_last_b = t+gapSmall;
						} else if (idx == 3) {
							X_l = (r/2)-gapLarge-offsetX;
							X_r = (r/2)-offsetX;
							X_t = t;
							X_b = t+gapLarge;
							X_last_l = 0;
							X_last_t = t;
							X_last_r = gapSmall;
							X_last_b = t+gapSmall;
						}
						break;
					case TEMPLATE_SPLIT06:
						// Every cell in the 3 by 3 grid is r/3 wide. The top row keeps offsetY at
						// its top, and the right column, indexes 2, 5 and 8, moves the button in
						// by offsetX.
						X_l = (r/3)-gapLarge;
						X_r = (r/3);
						X_b = t+gapLarge;
						X_last_l = 0;
						X_last_r = gapSmall;
						X_last_b = t+gapSmall;
						if (!(idx == 0 || idx == 1 || idx == 2)) {
							X_t = t;
							X_last_t = t;
						} else {
							X_t = t+offsetY;
							X_b += offsetY;
							X_last_b += offsetY;
							X_last_t = t+offsetY;
						}
						if (idx == 2 || idx == 5 || idx == 8) {
							X_r -= offsetX;
							X_l -= offsetX;
						}
						break;
					default:
						break;
				}
			} else {
				switch (type) {
					case TEMPLATE_SPLIT01:
						if (idx == 1) {
							X_t = t;
							X_b = gapLarge;
							X_last_t = t;
							X_last_b = t+gapSmall;
						}
						break;
					case TEMPLATE_SPLIT02:
						if (idx == 1) {
							X_t = t;
							X_b = t+gapLarge;
							X_last_t = t;
							X_last_b = t+gapSmall;
						}
						break;
					case TEMPLATE_SPLIT03:
						if (idx == 0) {
							X_t = t;
							X_b = t+gapLarge;
							X_last_t = t;
							X_last_b = t+gapSmall;
						}
						break;
					case TEMPLATE_SPLIT04:
						if (idx == 1 || idx == 2) {
							X_t = t;
							X_b = t+gapLarge;
							X_last_t = t;
							X_last_b = t+gapSmall;
						}
						break;
					case TEMPLATE_SPLIT05:
						if (idx == 1) {
							X_l = (r/2)-gapLarge;
							X_r = (r/2);
							X_t = t;
							X_b = t+gapLarge;
							X_last_t = t;
							X_last_b = t+gapSmall;
						} else if (idx == 2) {
							X_l = (r/2)-gapLarge-offsetX;
							X_r = (r/2)-offsetX;
							X_t = 0;
							X_b = gapLarge;
							X_last_l = 0;
							X_last_t = t;
							X_last_r = gapSmall;
							X_last_b = t+gapSmall;
						}
						break;
					case TEMPLATE_SPLIT06:
						if (idx == 0) {
							X_t = t;
							X_b = t+gapLarge;
							X_last_t = t;
							X_last_b = t+gapSmall;
						} else if (idx == 1) {
							X_l = (r/2)-gapLarge;
							X_r = (r/2);
						} else if (idx == 2) {
							X_l = (r/2)-gapLarge-offsetX;
							X_r = (r/2)-offsetX;
							X_last_l = 0;
							X_last_r = gapSmall;
						}
						break;
					case TEMPLATE_SPLIT07:
						if (idx == 0) {
							X_l = (r/2)-gapLarge;
							X_r = (r/2);
						} else if (idx == 1) {
							X_l = (r/2)-gapLarge-offsetX;
							X_r = (r/2)-offsetX;
							X_last_l = 0;
							X_last_r = gapSmall;
						} else if (idx == 2) {
							X_l = (r/2)-gapLarge;
							X_r = (r/2);
							X_t = t;
							X_b = t+gapLarge;
							X_last_t = t;
							X_last_b = t+gapSmall;
						} else if (idx == 3) {
							X_l = (r/2)-gapLarge-offsetX;
							X_r = (r/2)-offsetX;
							X_t = t;
							X_b = t+gapLarge;
							X_last_l = 0;
							X_last_t = t;
							X_last_r = gapSmall;
							X_last_b = t+gapSmall;
						}
						break;
					default:
						break;
				}
			}
			if (valiableLayout.findViewById(ViewIds.photoButton) != null) {
				valiableLayout.findViewById(ViewIds.photoButton).layout(X_l-temp, X_t+temp, X_r-temp,
						X_b+temp);
				// On every layout pass the button is hidden in PREVIEW_MODE and EDIT_ADJUST_MODE
				// and shown in every other mode.
				if (EditState.getMode() == EditState.EditorMode.PREVIEW_MODE
						|| EditState.getMode() == EditState.EditorMode.EDIT_ADJUST_MODE) {
					valiableLayout.findViewById(ViewIds.photoButton).setVisibility(View.INVISIBLE);
				} else {
					valiableLayout.findViewById(ViewIds.photoButton).setVisibility(View.VISIBLE);
				}
			}
			if (valiableLayout.findViewById(ViewIds.attentionMark) != null) {
				valiableLayout.findViewById(ViewIds.attentionMark).layout(X_last_l+temp, X_last_t+temp,
						X_last_r+temp, X_last_b+temp);
			}
		}
	}

	/**
	 * Returns null instead of throwing when the child or its container is missing, which saveState
	 * and selectView's callers depend on.
	 */
	public ScalableView getScalableViewAt(int idx) {
		RelativeLayout template = (RelativeLayout)getChildAt(idx);
		if (template != null) {
			LinearLayout mylayout = (LinearLayout)template.findViewById(ViewIds.imageContainer);
			if (mylayout != null) {
				return (ScalableView)mylayout.findViewById(ViewIds.scalableImage);
			}
		}
		return null;
	}

	/**
	 * templateType must be set before this runs, because switching on a null enum throws
	 * NullPointerException. For Sp3 the list size in splitLayoutsSquare replaces the switch
	 * result; for other models an unlisted type gives 0.
	 */
	private int getTemplateCount(TemplateSettings.TemplateType type) {
		int count = 0;
		switch (type) {
			case TEMPLATE_SPLIT01:
			case TEMPLATE_SPLIT02:
			case TEMPLATE_SPLIT03:
				count = 2;
				break;
			case TEMPLATE_SPLIT04:
			case TEMPLATE_SPLIT05:
			case TEMPLATE_SPLIT06:
				count = 3;
				break;
			case TEMPLATE_SPLIT07:
				count = 4;
				break;
		}
		if (PrinterSettings.isPrinterModelSp3(getContext())) {
			ArrayList areaInfo = (ArrayList) InstaxUtil.splitLayoutsSquare.get(type);
			count = areaInfo.size();
		}
		return count;
	}

	@Override
	public void removeAllViews() {
		super.removeAllViews();
	}

	/**
	 * A child must exist for each of the template's areas.
	 */
	public void showLoadingAll() {
		int count = getTemplateCount(templateType);
		for (int idx = 0; idx < count; idx++) {
			LoadingImageProgressView progress = (LoadingImageProgressView)getChildAt(idx).findViewById(ViewIds.loadingProgress);
			progress.setVisibility(View.VISIBLE);
			progress.startAnimation();
		}
	}

	/**
	 * Returns the array itself, so changes made by the caller affect this view's settings.
	 */
	public PrintSettings[] getBunkatsuTemplateInfo() {
		return bunkatsuInfos;
	}

	public void setDownLoading(boolean status) {
		downLoading = status;
	}

	private void init() {
		// Sizing to the largest list in the table lets every template's areas fit. Gap sizes
		// convert dp to px and round down: density 3.0 gives 108 and 54.
		int maxSplitCount = 0;
		if (PrinterSettings.isPrinterModelSp3(getContext()))  {
			for (Map.Entry entry : (Set<Map.Entry>) InstaxUtil.splitLayoutsSquare.entrySet()) {
				if (maxSplitCount < ((ArrayList) entry.getValue()).size()) {
					maxSplitCount = ((ArrayList) entry.getValue()).size();
				}
			}
		} else {
			for (Map.Entry entry : (Set<Map.Entry>) InstaxUtil.splitLayoutsStandard.entrySet()) {
				if (maxSplitCount < ((ArrayList) entry.getValue()).size()) {
					maxSplitCount = ((ArrayList) entry.getValue()).size();
				}
			}
		}
		bunkatsuInfos = new PrintSettings[maxSplitCount];
		for (int idx = 0; idx < bunkatsuInfos.length; idx++) {
			bunkatsuInfos[idx] = new PrintSettings();
		}
		gapLarge = (int)Math.floor(getResources().getDisplayMetrics().density * LARGE_GAP_DP);
		gapSmall = (int)Math.floor(getResources().getDisplayMetrics().density * SMALL_GAP_DP);

		// The Handler binds to the looper of the thread running the constructor, so
		// MessageCallback runs on that thread.
		handler = new Handler(new MessageCallback());
	}

	public void setmSelectedMenuIndex(int index) {
		selectedMenuIndex = index;
	}

	public int getmSelectedMenuIndex() {
		return selectedMenuIndex;
	}

	public boolean isSetDownloadImageFlag() {
		return isSetDownloadImage;
	}

	public void setmIsSetDownloadImage(boolean flag) {
		this.isSetDownloadImage = flag;
	}

	/**
	 * Every existing child must have a photo button.
	 */
	public void setOverlayVisibility(int status) {
		for (int idx = 0; idx < bunkatsuInfos.length; idx++) {
			if (getChildAt(idx) != null) {
				getChildAt(idx).findViewById(ViewIds.photoButton).setVisibility(status);
			}
		}
	}

	/**
	 * Each selectView call hides every other frame, so with VISIBLE only the last existing area
	 * stays visible and selected; with three children, area 2 ends up selected. With INVISIBLE all
	 * frames end hidden and the selection does not change.
	 */
	public void setAllPageVisibility(int status) {
		for (int idx = 0; idx < bunkatsuInfos.length; idx++) {
			if (getChildAt(idx) != null) {
				selectView(idx, status);
			}
		}
	}

	/**
	 * Loads one area's bitmap off the main thread and posts the result to the view's handler,
	 * tagged with the area index and whether it ends the batch.
	 */
	private class BitmapLoadTask extends AsyncTask {

		private int index;
		private boolean isLast = false;
		private boolean isLandscape = false;

		public BitmapLoadTask(int trgtIdx, boolean last, Context con){
			index = trgtIdx;
			isLast = last;
			isLandscape = PrinterSettings.isPrinterModelSp3(con);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadBitmapInBackground((String[]) params);
		}

		@Override
		protected void onPostExecute(Object bitmap) {
			deliverResult((Bitmap) bitmap);
		}

		/**
		 * path must not be null. A path other than sourcePath is decoded from the file, which may
		 * give null, and hasTitle marks the area as edited. Otherwise initialBmp is copied, so
		 * setInitialBmp must have run first. The rotation and flipped flag are updated in both
		 * branches.
		 */
		protected Bitmap loadBitmapInBackground(String... params) {
			Bitmap bmp;
			String path = params[0];
			if (!path.equals(sourcePath)) {
				bmp = createBitmap(path, index);
				bunkatsuInfos[index].hasTitle = true;
			} else {
				bmp = initialBmp.copy(Bitmap.Config.ARGB_8888, true);
				updateRotation(index, sourcePath, bmp.getWidth(), bmp.getHeight());
			}
			/* リロード時は設定値を維持する */
			if (!reloading) {
				// Outside a reload, the area takes the new path as its label, and its tone and
				// saturation field start over.
				bunkatsuInfos[index].label = path;
				bunkatsuInfos[index].resetTone();
				bunkatsuInfos[index].saturation = 200;
			}
			return bmp;
		}

		/**
		 * arg1 is the area index, arg2 is 1 for the batch's last task and 0 otherwise, and obj is
		 * the bitmap or null.
		 */
		protected void deliverResult(Bitmap result) {
			super.onPostExecute(result);
			Message msg = Message.obtain();
			msg.what = MSG_BITMAP_READY;
			msg.arg1 = index;
			if (isLast) {
				msg.arg2 = 1;
			} else {
				msg.arg2 = 0;
			}
			msg.obj = result;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Runs on the handler's thread, installing decoded bitmaps into their areas and closing a
	 * batch when the last one arrives.
	 */
	private class MessageCallback implements Handler.Callback {

		@Override
		public boolean handleMessage (Message msg) {

			switch (msg.what) {
				case MSG_LOAD_ALL:
					loadAllBitmaps();
					break;
				case MSG_BITMAP_READY:
					// A null bitmap skips installation, but the last-task handling below still
					// runs.
					Bitmap bmp = (Bitmap)msg.obj;
					int bundleIdx = msg.arg1;
					if (bmp != null) {
						// Area size stored by layoutFrames; the bitmap is fitted to it.
						int bundleX = bunkatsuInfos[bundleIdx].offsetX, bundleY = bunkatsuInfos[bundleIdx].offsetY;
						RelativeLayout template =
								(RelativeLayout)getChildAt(bundleIdx);
						// Returning early here also skips the end-of-batch steps for this message.
						if(template == null){ return false;}
						ScalableView scalableView =
								(ScalableView)((LinearLayout)template.findViewById(ViewIds.imageContainer)).findViewById(ViewIds.scalableImage);
						if(scalableView == null){ return false; }
						// The image is cleared before initMatrix so the view is reset before the
						// new bitmap is set.
						scalableView.setImageBitmap(null);
						scalableView.initMatrix();
						if (layoutEditPanel != null) {
							scalableView.setEditPanel(layoutEditPanel);
						}
						scalableView.setImageCenterPoint(new PointF(0, 0));
						scalableView.setImageBitmap(bmp);
						if (InstaxUtil.isModernDevice()) {
							scalableView.setOriginalBmp(bmp);
						}
						// The initial resolution comes from the layout table, not from the
						// on-screen size.
						int[] sizes = computeSizes(bundleIdx);
						scalableView.updateInitResolution(sizes[0], sizes[1]);
						scalableView.setFilePath(bunkatsuInfos[bundleIdx].label);
						boolean swap = shouldSwap(bundleIdx, bunkatsuInfos[bundleIdx], bmp.getWidth(), bmp.getHeight());
						float xZoom, yZoom;
						// With swap the bitmap will be turned 90 degrees, so its height is matched
						// to the area width and its width to the area height.
						if (swap) {
							xZoom = (float) bundleX / bmp.getHeight();
							yZoom = (float) bundleY / bmp.getWidth();
						} else {
							xZoom = (float) bundleX / bmp.getWidth();
							yZoom = (float) bundleY / bmp.getHeight();
						}
						/* 均等なズームにより、Bitmapの幅/高さがLayout幅/高さ以上になるようにする。 */
						float maxZoom = Math.max(xZoom, yZoom);
						/* 左上Corner */
						float cx = ((float) bundleX/2) - (float)(bmp.getWidth() * maxZoom/2);
						float cy = ((float) bundleY/2) - (float)(bmp.getHeight() * maxZoom/2);
						// Example without swap: an area of 400x300 and a bitmap of 800x1200 give
						// xZoom 0.5 and yZoom 0.25, so maxZoom is 0.5, the image becomes 400x600,
						// cx is 200 - 200 = 0 and cy is 150 - 300 = -150, which centres it
						// vertically.
						if (swap) {
							scalableView.setImageScale(cx, cy, maxZoom, (bmp.getHeight() * maxZoom), (bmp.getWidth() * maxZoom));
						} else {
							scalableView.setImageScale(cx, cy, maxZoom, (bmp.getWidth() * maxZoom), (bmp.getHeight() * maxZoom));
						}
						PointF cp = new PointF();
						cp.x = ((float) bundleX / 2);
						cp.y = ((float) bundleY / 2);
						scalableView.setImageCenterPoint(cp);
						int[] move = new int[] { 0, 0 };
						scalableView.setViewSize(bundleX, bundleY, move);
						// Sp3 always turns by +90; other models turn by +90 when flipped and by
						// -90 otherwise. The turn is recorded as the initial rotation, and the
						// total rotation starts at 0.
						if (swap) {
							if (PrinterSettings.isPrinterModelSp3(TemplateBunkatsuView.this.getContext())) {
								scalableView.rotateImage(90);
								scalableView.setInitRotation(90);
								scalableView.setTotalRotation(0);
							} else {
								if (bunkatsuInfos[bundleIdx].flipped) {
									scalableView.rotateImage(90);
									scalableView.setInitRotation(90);
									scalableView.setTotalRotation(0);
								} else {
									scalableView.rotateImage(-90);
									scalableView.setInitRotation(-90);
									scalableView.setTotalRotation(0);
								}
							}
						}
						scalableView.saveInitialValues();
						// Saved transforms are restored after saveInitialValues so they override the
						// default fit. applyBunkatsuState then clears them so they apply only
						// once.
						if (reloading) {
							applyBunkatsuState(bundleIdx);
						}
						// Filters are applied to this one view with the area's stored filter type.
						ArrayList<ScalableView> references = new ArrayList<ScalableView>();
						references.add(scalableView);
						(((PreviewActivity)getContext())).applyFilters(bunkatsuInfos[bundleIdx].filter, references, false);
					}
					if (msg.arg2 == 1) { /* Last BitmapReady */
						Message result = Message.obtain();
						// what 538 goes to the activity's handler with arg1 set to the area index
						// when reloadBitmapAt set hasBorder, or Integer.MIN_VALUE otherwise;
						// hasBorder is then cleared.
						result.what = 538;
						result.arg1 = bunkatsuInfos[bundleIdx].hasBorder ? bundleIdx : Integer.MIN_VALUE;
						bunkatsuInfos[bundleIdx].hasBorder = false;
						((PreviewActivity)getContext()).getHandler().sendMessage(result);
						// Stops every visible progress view, not only this area's, because the
						// batch is over.
						for (int idx = 0; idx < bunkatsuInfos.length; idx++) {
							if (getChildAt(idx) != null) {
								LoadingImageProgressView progress =
										(LoadingImageProgressView) getChildAt(idx).findViewById(ViewIds.loadingProgress);
								if (progress.getVisibility() == View.VISIBLE) {
									progress.stopAnimation();
									progress.setVisibility(View.INVISIBLE);
								}
							}
						}
						// Reload mode ends with the batch, so later loads reset the settings
						// again.
						reloading = false;
						((PreviewActivity)getContext()).refreshPreviewMode();
					}
					break;
			}
			// Returning false lets the plain Handler's own handleMessage run afterwards.
			return false;
		}
	}
}
