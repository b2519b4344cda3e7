/*
 * Builds and sizes the photo preview screen from measurements already stored in fields. initLayout
 * scales most widths and heights from screenWidth, lastTouchY and bitmapHeight. It fits the
 * preview frame with a single factor that keeps the base aspect ratio, then nests a padded
 * container, a plain LinearLayout and a FrameLayout that holds an inflated ScalableView. In
 * download mode it either starts a thumbnail download task or posts the cached thumbnail path to
 * handler. It ends by setting arrow levels and button visibility from the current index, image
 * count and mode flags.
 */
package com.elsadex.instaxshare;
import Component.FontFitWithWidthTextView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

@SuppressLint({ "SimpleDateFormat", "ClickableViewAccessibility" })
public class PreviewActivity extends Activity implements Handler.Callback {
	
	//handler
	Handler handler;

	// Unscaled preview size; initLayout multiplies both by the same imageSize factor, so their
	// ratio sets the preview's aspect ratio.
	int baseHeight;
	int baseWidth;
	
	private ImageView previewImage;
	
	private CustomProgress printProgress;

	// Used by initLayout as the unscaled height of the outer preview frame, scaled by the same
	// imageSize factor as baseWidth and baseHeight.
	private int groupType;
	
	private RelativeLayout containerLayout;
	RelativeLayout adjustLayout3;
	//Linear layout
	private LinearLayout filterContainer;
	
	HorizontalScrollView filterScroll;
	HorizontalScrollView adjustScroll;
	
	// Used here only to map currentIndex to a group and image position and to read that group's
	// image paths.
	private AlbumManager gestureListener;
	// Compared with entries of AppUtil.albumModes and passed to AppUtil.isDownloadMode to choose
	// the thumbnail, arrow and button branches.
	int albumMode;
	// Flat index of the shown image across all groups; it selects the arrow levels and is sent
	// with the thumbnail request.
	int currentIndex;
	
	private ImageView bannerImage;
	
	private int screenWidth;
	
	private TextView connectLabel;
	
	private TextView countLabel;
	
	private RelativeLayout bottomBar;
	TextView dateText;
	private Button actionButton;
	private Button printButton;
	//Send Progress 
	private ImageView animatedIcon;
	//Print Information
	private TextView loadingText;
	private LinearLayout bottomBar3;
	//Progress layout
	private RelativeLayout hiddenLayout;
	private LinearLayout progressLayout;
	private LinearLayout actionLayout;
	
	private ImageView indicatorImage;
	
	private ImageView filmStatusIcon;
	private ImageView filterIcon;
	
	private FontFitWithWidthTextView connectedTitle;
	private FontFitWithWidthTextView connectStatusText;
	ImageButton menuButton;
	//EditButton
	private ImageButton backButton;

	private FontFitWithWidthTextView editModeText;
	
	ImageButton backButton2;
	//ShareButton
	private ImageButton cancelButton;
	
	ScalableView previewView;
	
	private ImageView cropImage;
	private ImageView thumbnailImage;
	
	private ImageView centerImage;
	private RelativeLayout adjustLayout;
	private RelativeLayout bottomBar2;
	private Button retryButton;
	private TextView filmNumText;
	// When true, initLayout hides the edit and template buttons and both arrows, overriding the
	// arrow levels set just before.
	private boolean hideEditControls;
	
	ImageButton saveButton;
	
	TextView continueLabel;
	
	private ImageButton flipButton;
	LinearLayout templateLayout;
	
	// Subtracted from screenWidth before the preview is fitted to the width.
	private float horizontalInset;
	
	//Title string
	private String editModeLabel;
	// Height available to the preview; it bounds imageSize and also sets bottomBar3's minimum
	// width to 10 percent of it.
	private int bitmapHeight;
	
	RelativeLayout bottomLayout;
	
	private String cachedTag;
	
	LinearLayout adjustControlFrame;
	//Horizontal Linear layout
	LinearLayout adjustLayout2;
	RelativeLayout bottomLayout2;
	
	int imageCount;
	
	private int viewWidth;
	
	SharedPreferences settings;
	SharedPreferences prefs;
	private int viewHeight;
	
	// Pixel height of the white triangle bitmap, whose width is twice this; Bitmap.createBitmap
	// throws IllegalArgumentException if it is zero or negative.
	private int orientationMode;
	
	// Base length for most vertical sizes, e.g. 1000 gives 70 px square buttons, an 80 px menu bar
	// with a 25 px bottom margin and a 100 px print frame.
	private int lastTouchY;
	
	// Gap around the preview, 1/32 of viewWidth and viewHeight; the value is floored and cast to
	// int before being stored as float.
	private float horizontalPadding;
	
	private float verticalPadding;
	//TabButton
	CustomImageButton centerButton;
	CustomImageButton rightButton;
	CustomImageButton lastSelectedButton;
	
	private ImageView allCategoryIcon;
	private FontFitWithWidthTextView allCategoryText;
	
	private FrameLayout templateContainer;
	private View dividerView;
	RelativeLayout rootLayout;
	
	// Must run after the content view holding these ids is set and after the size fields, settings
	// and albumMode are filled in. In download mode handler must also be set, since a cached
	// thumbnail is posted to it here. scaleValue multiplies the fixed pixel amounts (25, 20, 16,
	// 8, 4), so 2.0 turns the 25 px printer info height into 50.
	private void initLayout(float scaleValue) {
		rootLayout = (RelativeLayout) findViewById(R.id.connectStatusLayout);	
		filmStatusIcon = (ImageView) findViewById(R.id.filmStatusIcon);
		//numberFilm
		filmNumText = (TextView) findViewById(R.id.filimNumText);
		previewImage = (ImageView) findViewById(R.id.triangleView);
		
		bannerImage = (ImageView) findViewById(R.id.batteryIcon);
		
		connectedTitle = (FontFitWithWidthTextView) findViewById(R.id.notConnectStatus);
		connectedTitle.initFontFit();
		//show not connect
		connectedTitle.setDispStrings( new String[]{this.getResources().getString(R.string.NOT_CONNECTED) , null});
		
		//showprinterInfo
		RelativeLayout.LayoutParams printerLayoutParam = new RelativeLayout.LayoutParams((int)(screenWidth*0.5), (int)Math.floor((25*scaleValue)));
		// Printer info is half the screen wide and centred at the top.
		printerLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		printerLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);					        
		findViewById(R.id.dispPrinterInfo).setLayoutParams(printerLayoutParam);
		
		//Menu Layout
		RelativeLayout.LayoutParams menuParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				(int)(lastTouchY*0.08));							
		// The menu bar sits below the status layout, 8 percent of lastTouchY high with a 2.5
		// percent bottom margin.
		RelativeLayout menuItemLayout = (RelativeLayout) findViewById(R.id.menuItemLayout);
		menuParam.addRule(RelativeLayout.BELOW,R.id.connectStatusLayout);
		menuParam.setMargins(0, 0, 0, (int)(lastTouchY*0.025));
		//Set
		menuItemLayout.setLayoutParams(menuParam);
		
		// Square film icon, 3 percent of lastTouchY per side, stretched with FIT_XY to fill it.
		RelativeLayout.LayoutParams filmStatusParam = new RelativeLayout.LayoutParams((int)(lastTouchY*0.03f), (int)(lastTouchY*0.03f));
		filmStatusParam.addRule(RelativeLayout.CENTER_VERTICAL);
		//Set
		filmStatusIcon.setLayoutParams(filmStatusParam);
		filmStatusIcon.setScaleType(ImageView.ScaleType.FIT_XY);
		
		//ConnectStatus
		connectStatusText = (FontFitWithWidthTextView) findViewById(R.id.connectStatus);
		connectStatusText.initFontFit();		        
		//ShowConnected
		connectStatusText.setDispStrings(new String[] {this.getResources().getString(R.string.CONNECTED), null});
		
		//Back to the page
		menuButton = (ImageButton) findViewById(R.id.pageBackButton);					        
		//Set Parameter
		RelativeLayout.LayoutParams backButtonParam = new RelativeLayout.LayoutParams(
				(int)(lastTouchY * 0.07f), (int) (lastTouchY * 0.07f));
		menuButton.setLayoutParams(backButtonParam);
		
		// This single LayoutParams object is passed to the edit, edit-finish, save and share
		// buttons below, so changing it later changes all four.
		RelativeLayout.LayoutParams buttonPreviewParam = new RelativeLayout.LayoutParams((int)(lastTouchY*0.07), (int)(lastTouchY*0.07));
		buttonPreviewParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		//Draw the triangle marker
		Bitmap canvasBitmap = Bitmap.createBitmap(orientationMode*2, orientationMode, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(canvasBitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		//ColorWhite
		paint.setColor(Color.WHITE);
		canvas.drawPath(AppUtil.createTrianglePath(orientationMode * 2.0f), paint);
		previewImage.setImageBitmap(canvasBitmap);
		
		containerLayout = (RelativeLayout)findViewById(R.id.previewModeImageDispViewLayout);
		adjustLayout3 = (RelativeLayout)findViewById(R.id.adjustModeImageDispViewLayout);
		filterContainer = (LinearLayout)findViewById(R.id.previewInnerLayout);
		adjustLayout = (RelativeLayout)findViewById(R.id.previewOuterLayout);
		//Image Size
		float imageSize = Math.min(((float)bitmapHeight) / (baseHeight * 1.25f),
		((float)((float)screenWidth - horizontalInset)) / (baseWidth * 1.25f));
		
		// imageSize is the smaller of two ratios, so a frame 1.25 times the base size fits both
		// the height and the inset width. Example: bitmapHeight 1000 and baseHeight 80 give 10;
		// screenWidth 1080, inset 80 and baseWidth 62 give about 12.9, so imageSize is 10. The
		// outer frame then gets width floor(62*1.15*10)=713 and height groupType*10.
		ViewGroup.LayoutParams lp2 = adjustLayout.getLayoutParams();
		lp2.height = (int)Math.floor(((float)groupType) * imageSize);
		lp2.width = (int)Math.floor(baseWidth * 1.15f  * imageSize);
		adjustLayout.setLayoutParams(lp2);
		
		ViewGroup.LayoutParams layoutParams = filterContainer .getLayoutParams();
		//ImageSize
		viewWidth = (int)Math.floor(baseWidth * imageSize);
		viewHeight = (int)Math.floor(baseHeight * imageSize);
		//SetParam
		layoutParams.height = viewHeight;
		layoutParams.width = viewWidth;
		
		filterContainer.setLayoutParams(layoutParams);
		//Horizontal Padding
		horizontalPadding = (int) Math.floor((viewWidth * 0.03125f));
		verticalPadding = (int) Math.floor((viewHeight * 0.03125f));
		//ContainerLayout
		ViewGroup.MarginLayoutParams lp3 = (ViewGroup.MarginLayoutParams) this.containerLayout
				.getLayoutParams();
		
		// The container grows by the padding on each side, here to 658 by 850. Its top margin is
		// pulled up by verticalPadding so the image, placed at the padding offset inside it, keeps
		// its original top position.
		lp3.height = (int)Math.floor((float) viewHeight + verticalPadding * 2);
		lp3.width = (int)Math.floor((float) viewWidth + horizontalPadding * 2);
		lp3.setMargins(0, (int)Math.floor(lp3.topMargin-verticalPadding), 0, 0);
		containerLayout.setLayoutParams(lp3);
		
		bottomBar2 = (RelativeLayout)findViewById(R.id.imagePreviousNextControlLayout);
		filterIcon = (ImageView)findViewById(R.id.previousImageDisp);
		cropImage =(ImageView)findViewById(R.id.nextImageDisp);
		// Previous and next arrows, each 7 percent of lastTouchY square, pinned to the left and
		// right edges of the control bar.
		RelativeLayout.LayoutParams buttonParamTemp2 = new RelativeLayout.LayoutParams((int)(lastTouchY*0.07), (int)(lastTouchY*0.07));
		//AlignParent(Left)
		buttonParamTemp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		//Set
		filterIcon.setLayoutParams(buttonParamTemp2);
		RelativeLayout.LayoutParams buttonParamTemp4 = new RelativeLayout.LayoutParams((int)(lastTouchY*0.07), (int)(lastTouchY*0.07));
		//AlignParentRight
		buttonParamTemp4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		//Set
		cropImage.setLayoutParams(buttonParamTemp4);
		
		// Inflated with a null parent, so the ScalableView gets its size from the FrameLayout it
		// is added to, not from its own layout root.
		LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.previewView = (ScalableView)mInflater.inflate(R.layout.scalableview, null);
		
		this.previewView.setTag(0);
		LinearLayout.LayoutParams tempParam = new LinearLayout.LayoutParams(screenWidth, (int)bitmapHeight);
		tempParam.setMargins((int)horizontalPadding*-1, (int)verticalPadding*-1, 0, 0);
		previewView.setVisibility(View.INVISIBLE);
		
		this.templateContainer = new FrameLayout(this);
		
		// The frame covers the padded area, e.g. 658 by 850. Its negative margins cancel the
		// padding offset of its parent, so its top-left lines up with the container's top-left.
		LinearLayout.LayoutParams viewpagerLayoutParam = new LinearLayout.LayoutParams((int)Math.floor((float) viewWidth + horizontalPadding * 2),(int)Math.floor((float)viewHeight + verticalPadding * 2));
		viewpagerLayoutParam.setMargins((int)horizontalPadding*-1,(int)verticalPadding*-1,0,0);  //SET
		
		templateContainer.setLayoutParams(viewpagerLayoutParam);
		this.templateContainer.addView(this.previewView);
		//LINEARLAYOUT_CONTAINER
		LinearLayout linearLayoutTemp2 = new LinearLayout(getApplicationContext());
		// The inner holder is exactly viewWidth by viewHeight and is placed at the padding offset
		// inside the container.
		RelativeLayout.LayoutParams view2Param = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
		view2Param.setMargins((int)horizontalPadding, (int)verticalPadding, 0, 0);
		//Set ClipChildren
		linearLayoutTemp2.setClipChildren(true);
		linearLayoutTemp2.addView(this.templateContainer);
		containerLayout.addView(linearLayoutTemp2,view2Param);
		
		//Thumbnail correspond
		if(AppUtil.isDownloadMode(this.albumMode)){
			//Thumbnail
			this.thumbnailImage = new ImageView(this.getApplicationContext());
			
			// Returns the group position at index 0 and the image position within that group at
			// index 1.
			int []pointerArray = this.gestureListener.getGroupAndImageIndex(currentIndex);
			int groupPos = pointerArray[0];
			int imagePos = pointerArray[1];
			
			String origpath = (String)((AlbumGroup)this.gestureListener.getGroups().get(groupPos)).getImagePaths().get(imagePos);
			//Use path
			String filename = origpath.substring(origpath.lastIndexOf(File.separator));
			File folderDir = AppUtil.getAppDirectory(this.getApplicationContext());
			File thumbnailDir = new File(folderDir.getPath() + File.separator
					+ this.getResources().getString(R.string.DLL_THUMBNAIL_DIR_NAME));
			File folderFile = new File(thumbnailDir.getPath() + File.separator + filename);
			
			// A missing file starts ThumbnailDownloadTask with the source path, the index as text
			// and the folder name. Otherwise the cached path and index go to handler; sendMessage
			// only queues the message, so it is handled after this method returns when both run on
			// the same thread.
			if (!folderFile.exists()){
				//Download the thumbnail
				new ThumbnailDownloadTask(this).execute(new String[]{origpath,String.valueOf(currentIndex),this.getResources().getString(R.string.DLL_THUMBNAIL_DIR_NAME)});
			} else {
				//Thumbnail already cached
				Message msg = Message.obtain();
				msg.what = 502;
				msg.arg1 = currentIndex;
				msg.obj = folderFile.getPath();
				handler.sendMessage(msg);
			}
			
			// The thumbnail is viewWidth square, not viewWidth by viewHeight, centred in the
			// container and stretched to fill it.
			RelativeLayout.LayoutParams thumbnaiParam = new RelativeLayout.LayoutParams(viewWidth, viewWidth);
			thumbnaiParam.addRule(RelativeLayout.CENTER_IN_PARENT);
			thumbnailImage.setLayoutParams(thumbnaiParam);
			//Set
			thumbnailImage.setScaleType(ImageView.ScaleType.FIT_XY);
			
			//set Image
			if(containerLayout.getChildCount() > 0) {
				containerLayout.addView(thumbnailImage, 0);
			}
		}
		
		//loadIcon
		this.centerImage = new ImageView(this.getApplicationContext());
		RelativeLayout.LayoutParams loadingIconParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		loadingIconParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		centerImage.setLayoutParams(loadingIconParam);
		centerImage.setScaleType(ImageView.ScaleType.CENTER);
		startLoadingAnimation(centerImage);
		containerLayout.addView(this.centerImage);
		this.centerImage.setVisibility(View.VISIBLE);	
		this.backButton = (ImageButton)findViewById(R.id.editButton);
		this.backButton.setLayoutParams(buttonPreviewParam);
		this.backButton2 = (ImageButton)findViewById(R.id.editFinishButton);
		this.backButton2.setLayoutParams(buttonPreviewParam);
		
		this.editModeText = (FontFitWithWidthTextView)findViewById(R.id.dispEditMode);
		
		this.editModeText.initFontFit();
		
		this.editModeText.setDispStrings(new String[]{editModeLabel,null});
		
		this.cancelButton = (ImageButton)findViewById(R.id.shareButton);
		this.saveButton = (ImageButton)findViewById(R.id.manualFilterEditFinButton);
		
		this.saveButton.setLayoutParams(buttonPreviewParam);
		
		this.cancelButton.setLayoutParams(buttonPreviewParam);
		
		// Large screens show the button images at their own size (CENTER); other screens shrink
		// them to fit the button (CENTER_INSIDE).
		if(AppUtil.isLargeScreen(getResources())){
			this.backButton.setScaleType(ImageView.ScaleType.CENTER);
			this.backButton2.setScaleType(ImageView.ScaleType.CENTER);
			this.saveButton.setScaleType(ImageView.ScaleType.CENTER);
			this.cancelButton.setScaleType(ImageView.ScaleType.CENTER);
		} else {
			this.backButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			this.backButton2.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			this.saveButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			this.cancelButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}
		
		this.flipButton = (ImageButton)findViewById(R.id.previewTemplateButton);
		
		//TabButton
		lastSelectedButton = (CustomImageButton)findViewById(R.id.bottomTemplateButton);
		rightButton = (CustomImageButton)findViewById(R.id.adjustButton);
		centerButton = (CustomImageButton)findViewById(R.id.filterButton);
		
		// Filter buttons are built for the printer model stored in settings, or for null if no
		// model has been saved.
		this.buildFilterButtons(scaleValue, settings.getString(this.getResources().getString(R.string.SELECTED_CONNECT_PRINTER_MODEL), null));
		
		this.bottomBar = (RelativeLayout)findViewById(R.id.printFrame);
		this.connectLabel = (TextView)findViewById(R.id.instaxPowerOnMsg);
		
		this.countLabel = (TextView)findViewById(R.id.printAlertMsg);
		
		this.actionButton = (Button)findViewById(R.id.connectButton);
		
		this.printButton = (Button)findViewById(R.id.printButton);
		
		// Print bar along the bottom, 10 percent of lastTouchY high.
		RelativeLayout.LayoutParams printFrameParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				(int)(lastTouchY*0.1));
		printFrameParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		this.bottomBar.setLayoutParams(printFrameParam);
		this.printButton.setText(this.getString(R.string.PREVIEW_BUTTON_PRINT));
		
		//Edit buttonLayout
		this.bottomBar3 = (LinearLayout)findViewById(R.id.editMenuFrame);
		bottomBar3.setMinimumWidth((int)(bitmapHeight*0.1));
		//Progress images
		this.hiddenLayout = (RelativeLayout)findViewById(R.id.dispProgressFrame);
		this.actionLayout = (LinearLayout)findViewById(R.id.sndImageProgressFrame);
		this.animatedIcon = (ImageView)findViewById(R.id.sendProgressImage);
		//Progress
		this.progressLayout =(LinearLayout)findViewById(R.id.prntProgressFrame);
		this.printProgress = (CustomProgress)findViewById(R.id.prntProgress);
		this.loadingText = (TextView)findViewById(R.id.prntImageMsg);
		//Button
		this.continueLabel = (Button)findViewById(R.id.prntCancelButton);
		
		// Cancel button height is 8 percent of lastTouchY on large screens and 10 percent
		// otherwise, full width, at the bottom.
		RelativeLayout.LayoutParams cancelParam;
		if(AppUtil.isLargeScreen(this.getResources())){
			cancelParam = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					(int)(lastTouchY*0.08f));
		} else {
			cancelParam = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					(int)(lastTouchY*0.1f));
		}
		cancelParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		this.continueLabel.setLayoutParams(cancelParam);
		
		// The progress block has the same width as the outer preview frame (lp2.width) and sits
		// above the cancel button.
		RelativeLayout.LayoutParams progressParam = new RelativeLayout.LayoutParams(
				lp2.width,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		progressParam.addRule(RelativeLayout.ABOVE,R.id.prntCancelButton);
		progressParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		//Margin Layout
		progressParam.setMargins(0, (int)(8.0f*scaleValue), 0, 0);

		//SetLayout
		this.progressLayout.setLayoutParams(progressParam);

		//Template
		templateLayout = (LinearLayout)findViewById(R.id.templateLayout);
		// Template strip above the edit menu: 10 percent of lastTouchY on large screens, 17
		// percent otherwise.
		if(AppUtil.isLargeScreen(this.getResources())){
			RelativeLayout.LayoutParams template2Param = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					(int)(lastTouchY*0.1));
			template2Param.addRule(RelativeLayout.ABOVE,R.id.editMenuFrame);
			templateLayout.setLayoutParams(template2Param);
		} else {
			RelativeLayout.LayoutParams templateParam = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					(int)(lastTouchY*0.17));
			templateParam.addRule(RelativeLayout.ABOVE,R.id.editMenuFrame);
			templateLayout.setLayoutParams(templateParam);
		}
		
		//SelectType
		bottomLayout2 = (RelativeLayout)findViewById(R.id.groupCategoryLayout);
		// Category column width is 26 percent of screenWidth.
		LinearLayout.LayoutParams bottomParam = new LinearLayout.LayoutParams((int)(this.screenWidth*0.26),RelativeLayout.LayoutParams.MATCH_PARENT);
		bottomLayout2.setLayoutParams(bottomParam); 
		
		// offSet comes from the display's real pixel width, not from screenWidth; 1080 px gives
		// floor(225.0)=225.
		int offSet = (int) Math.floor(getResources().getDisplayMetrics().widthPixels/4.8);
		LinearLayout selectedType = (LinearLayout)bottomLayout2.findViewById(R.id.categoryNameLayout);
		
		RelativeLayout.LayoutParams textSettingParam = new RelativeLayout.LayoutParams((int)(this.screenWidth*0.26),RelativeLayout.LayoutParams.MATCH_PARENT);
		textSettingParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		selectedType.setLayoutParams(textSettingParam);
		
		FontFitWithWidthTextView selector = new FontFitWithWidthTextView(getApplicationContext());
		selector.setDispStrings(new String[]{this.getResources().getString(R.string.TEMPLATE_CATEGORY_NAME),  null});
		selector.setTextAppearance(getApplicationContext(), R.style.xsmallTextStyle);
		selector.setMaxLines(1);
		selector.setIncludeFontPadding(false);
		selector.setGravity(Gravity.CENTER_VERTICAL);
		selector.initFontFit();
		selector.setTextColor(this.getResources().getColor(R.color.white));
		
		//setParam
		LinearLayout.LayoutParams templateInfoParam = new LinearLayout.LayoutParams(
				offSet - (int)Math.floor(20.0f*(float)scaleValue),
				(int)Math.floor(20.0f*(float)scaleValue));
		
		selectedType.addView(selector,templateInfoParam);
		
		allCategoryText = new FontFitWithWidthTextView(getApplicationContext());
		allCategoryText.setGravity(Gravity.CENTER_HORIZONTAL);
		allCategoryText.setMaxLines(1);
		
		allCategoryText.setDispStrings(new String[]{this.getResources().getString(R.string.TEMPLATE_CATEGORY_ALL),  null});
		
		allCategoryText.setTextAppearance(getApplicationContext(), R.style.xsmallTextStyle);
		allCategoryText.initFontFit();
		allCategoryText.setTextColor(this.getResources().getColor(R.color.white));
		
		//Param
		RelativeLayout.LayoutParams bottomTextViewParam = new RelativeLayout.LayoutParams(offSet,RelativeLayout.LayoutParams.WRAP_CONTENT);
		bottomTextViewParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottomTextViewParam.addRule(RelativeLayout.ALIGN_BOTTOM);
		bottomTextViewParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		bottomTextViewParam.setMargins(4,4,0,(int)Math.floor(4*scaleValue));
		
		bottomLayout2.addView(allCategoryText,bottomTextViewParam);
		
		//"All" category icon
		allCategoryIcon = new ImageView(this.getApplicationContext());
		allCategoryIcon.setImageResource(R.drawable.instax_all);
		allCategoryIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		allCategoryIcon.setLayoutParams(bottomParam);
		
		// Large screens get a fixed 13 px bottom padding; others get a top padding of 6 percent of
		// screenWidth.
		if(AppUtil.isLargeScreen(this.getResources())){
			allCategoryIcon.setPadding(0, 0, 0, 13);
		} else {
			allCategoryIcon.setPadding(0, (int)(this.screenWidth*0.06), 0, 0);
		}
		
		// inJustDecodeBounds reads only the drawable's size into opts without allocating a bitmap;
		// the large-screen width below is outWidth times scaleValue times 1.5.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), R.drawable.instax_all, opts);

		RelativeLayout.LayoutParams allItemIcon;
		if(AppUtil.isLargeScreen(this.getResources())){
			allItemIcon = new RelativeLayout.LayoutParams((int) Math.floor(opts.outWidth * scaleValue * 1.5),RelativeLayout.LayoutParams.MATCH_PARENT);
			allItemIcon.setMargins(0,(int) (Math.floor(16*scaleValue)),0,0);
		} else {
			// On other screens the icon box is 18 percent of screenWidth wide and 14 percent of
			// lastTouchY high.
			allItemIcon = new RelativeLayout.LayoutParams((int)(this.screenWidth*0.18), (int)(lastTouchY*0.14));
		}
		
		allItemIcon.addRule(RelativeLayout.CENTER_HORIZONTAL);
		bottomLayout2.addView(allCategoryIcon,allItemIcon);
		
		// Template scroller keeps at least 17 percent of lastTouchY in height.
		filterScroll = (HorizontalScrollView) findViewById(R.id.templateControlScrollView);
		filterScroll.setMinimumHeight((int) (lastTouchY * 0.17));
		
		retryButton = (Button)findViewById(R.id.templateGroupBtn);
		RelativeLayout.LayoutParams retryParam = new RelativeLayout.LayoutParams(offSet,RelativeLayout.LayoutParams.MATCH_PARENT);
		retryButton.setLayoutParams(retryParam);
		retryButton.setOnTouchListener(new TemplateGroupButtonTouchListener(this));
		
		adjustControlFrame = (LinearLayout) findViewById(R.id.adjustControlFrame);
		adjustControlFrame.setMinimumHeight((int) (lastTouchY * 0.1));
		
		// Group Layout
		bottomLayout = (RelativeLayout)findViewById(R.id.GroupFilterLayout);
		LinearLayout.LayoutParams bottomParam2 = new LinearLayout.LayoutParams((int)(this.screenWidth*0.26),RelativeLayout.LayoutParams.MATCH_PARENT);
		bottomLayout.setLayoutParams(bottomParam2); 
		
		this.adjustLayout2 = (LinearLayout)findViewById(R.id.filterLayout);
		this.adjustLayout2.setMinimumHeight((int)(lastTouchY*0.1));
		this.adjustScroll = (HorizontalScrollView) findViewById(R.id.filterControlFrame);
		
		//Previous/next arrows depending on the image position
		if(this.imageCount == 1){
			if(albumMode == AppUtil.albumModes[0]){
				this.cropImage.setVisibility(View.INVISIBLE);
				this.filterIcon.setVisibility(View.INVISIBLE);
			} else {
				this.cropImage.setImageLevel(1);
				this.filterIcon.setImageLevel(1);
			}
		} else if (this.currentIndex == 0) {	        	
			this.cropImage.setImageLevel(0);
			this.filterIcon.setImageLevel(1);
		} else if (this.currentIndex == this.imageCount-1) {	        	
			this.cropImage.setImageLevel(1);
			this.filterIcon.setImageLevel(0);
		} else {
			this.cropImage.setImageLevel(0);
			this.filterIcon.setImageLevel(0);
		}
		
		// When hideEditControls is false and albumMode equals albumModes[5], only the share button
		// is made visible; this method leaves the edit and template buttons as they are.
		if(this.hideEditControls) {
			this.backButton.setVisibility(View.INVISIBLE);
			this.flipButton.setVisibility(View.INVISIBLE);
			
			this.cropImage.setVisibility(View.INVISIBLE);
			this.filterIcon.setVisibility(View.INVISIBLE);
		} else if (this.albumMode == AppUtil.albumModes[5]) {
			this.cancelButton.setVisibility(View.VISIBLE);
		} else {
			this.backButton.setVisibility(View.VISIBLE);
			this.flipButton.setVisibility(View.VISIBLE);
		}
		
		this.dateText = (TextView)findViewById(R.id.qualityFilterIconMsg);
		this.indicatorImage = (ImageView)findViewById(R.id.qualityFilterIconImage);
		
		// The quality filter icon and its text are hidden when AppUtil reports the filter
		// unavailable or in albumModes[5].
		if(!AppUtil.isQualityFilterAvailable() || this.albumMode == AppUtil.albumModes[5]){	 
			this.indicatorImage.setVisibility(View.INVISIBLE);
			this.dateText.setVisibility(View.INVISIBLE);
		}
		
		this.dividerView = findViewById(R.id.eventInterruptLayout);
	}

}
