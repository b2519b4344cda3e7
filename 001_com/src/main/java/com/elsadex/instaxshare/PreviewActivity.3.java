/*
 * Activity helpers for a photo preview screen that switch its controls between busy, unconnected,
 * resume and ready layouts, and apply or remove templates on the preview. updateControlsForState
 * picks a layout from hideEditControls, the preview mode, printerInfo.status and albumMode, then
 * resets continuous-print counters. saveContinuousPrintData renders the container to a bitmap and
 * writes it with its counts, texts and filter into the settings preferences, and createResumeData
 * later reads that path back. The template helpers keep templateList, currentTemplateIndex,
 * templateContainer and printSettings in step. Most helpers assume the view fields and printerInfo
 * were set before they are called.
 */
package com.elsadex.instaxshare;
import Component.BunkatsuInfo;
import Component.EditorView;
import Component.FilterType;
import Component.FontFitWithWidthTextView;
import Component.TemplateCategory;
import Component.TemplateGroup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.printer.status.PrinterInfo;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;

@SuppressLint({ "SimpleDateFormat", "ClickableViewAccessibility" })
public class PreviewActivity extends Activity implements Handler.Callback{
	// Static, so one value is shared by every instance of this activity.
	private static float scaleRatio;

	String logTag;

	// print mode related
	String filePath;
	boolean hasPrinter;
	PrinterInfo printerInfo;
	int  currentIndex;
	int albumMode;
	private AlbumManager gestureListener;
    // Minimum output width; createPreviewBitmap enlarges captures narrower than this.
    int baseWidth;
    // Minimum output height; createPreviewBitmap enlarges captures shorter than this.
    int baseHeight;

	private boolean hideEditControls;
	PreviewMode mode;
	private boolean editing;

	// UI elements
	ScalableView previewView;
	private LinearLayout progressLayout;
    private ImageView animatedIcon;
    private RelativeLayout bottomBar;
    RelativeLayout rootLayout;

    private RelativeLayout bottomBar2;
    private ImageButton backButton;
    ImageButton backButton2;
    private ImageButton cancelButton;
    private LinearLayout actionLayout;
    private Button actionButton;
    private TextView connectLabel;
    private Button printButton;
    private TextView countLabel;
    TextView continueLabel;

    private RelativeLayout hiddenLayout;
    private ImageView cropImage;
    private ImageView filmStatusIcon;
    private ImageView filterIcon;
    private ImageView bannerImage;
    private TextView filmNumText;
    private FontFitWithWidthTextView connectStatusText;
    private FontFitWithWidthTextView connectedTitle;
	private FontFitWithWidthTextView disconnectedTitle;
    private ImageButton flipButton;
    ImageButton menuButton;
    ImageButton saveButton;
    private RelativeLayout containerLayout;

    ErrorHandler errorHandler;
	LoadingDialog2 progressDialog;
	Activity activity;
	private InstaxShareAppication app;
    Handler handler;
    CustomImageButton lastSelectedButton;
    boolean templateSelected;
    private FrameLayout templateContainer;
    private int orientationMode;
	private ImageView previewImage;
    ArrayList<Component.PrintTemplate> templateList;
	private ArrayList<FramePattern> customTemplates;
	TemplateCategory[] categories;
	BunkatsuInfo[] bunkatsuInfoArray;
    /** 現在選択中のテンプレートのindex */
    int currentTemplateIndex;
	EditorView printSettings;
	private int[] batteryLevelThresholds;

	FilterType currentFilterMode;
	private String selectedFilterName;
	private String templateComment;
	private String templateLikeCount;
	private String currentTitle2;
	private String cachedTag;
    // Set true by releaseControlParts and false by disableScalableView.
    private boolean controlReleased;
	boolean connected;
    boolean analyticsDisabled;
    boolean continuousPrint;
	// Put into the film exchange intent only when it or publicityImageUrl is non-null.
	private Bitmap publicityImage;
	private String publicityUrl;
	int defaultSaturation;
	private String publicityImageUrl;
	// Default brightness that restoreDefaultTemplate copies back into manualBrightness.
	int  brightnessBase2;
	int  manualBrightness;
	// Default contrast that restoreDefaultTemplate copies back into manualContrast.
	int  contrastBase2;
    private Map<String,Integer> idByName;
    int manualContrast;
	int manualSaturation;
	SharedPreferences prefs;
	SharedPreferences settings;

	// The capture is only ever enlarged, never shrunk. Both ratios come from the base size, and
	// the smaller one keeps the aspect ratio. For example, a 400x300 capture against an 800x600
	// base gives ratios of 2 and 2, so the output is 800x600. A 400x600 capture gives a height
	// ratio of 1.0 and a width ratio of 2.0, so it stays 400x600.
	private Bitmap createPreviewBitmap() {
		// The drawing cache is enabled only long enough to copy it. The copy is made with
		// createBitmap because destroyDrawingCache frees the cached bitmap straight after.
		containerLayout.setDrawingCacheEnabled(true);
		Bitmap croppedBitmap = Bitmap.createBitmap(containerLayout.getDrawingCache());
		containerLayout.setDrawingCacheEnabled(false);
		containerLayout.destroyDrawingCache();
		// Size adjust
		float scale = 1.0f;
		if(croppedBitmap.getHeight() < baseHeight || croppedBitmap.getWidth() < baseWidth){
			float heightScale = (float)baseHeight / croppedBitmap.getHeight();
			float widthScale= (float)baseWidth /croppedBitmap.getWidth();
			scale = Math.min(heightScale, widthScale);
		}
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale); // Scale based on the baseWidth and baseheight
		Bitmap resizedBitmap = Bitmap.createBitmap(croppedBitmap, 0, 0, croppedBitmap.getWidth(), croppedBitmap.getHeight(), matrix, false);
		return resizedBitmap;
	}


	// Counterpart of releaseControlParts: stops touch on the preview and clears controlReleased.
	final void disableScalableView() {
    	bw_log("戻るボタン、scalableView 操作不可");
    	previewView.setTouchable(false);
        controlReleased = false;
	}

    private void bw_log(String message){
    	AppUtils.log(logTag, message);
    }

    // The printer state is notified only outside continuous printing and only while PrinterManager
    // reports a connection.
    private void releaseControlParts(){
    	AppUtils.log(logTag, "releaseControlParts");
    	controlReleased = true;
        analyticsDisabled = false;
    	if(!continuousPrint && PrinterManager.getInstance().isConnected()) {
    		PrinterManager.getInstance().notifyState(10);
        }
    }

    // Acts only when printerInfo.status is 0 and the screen is not in resume mode. It clears
    // pending printer commands first, then opens film exchange if its config allows it, or a
    // connection dialog otherwise.
    private void showFilmExchangeIfNeeded(){
	    AppUtils.log(logTag, "Judge Show FilmExchangeActivity");
		if(printerInfo.status==0 && this.mode!=PreviewMode.RESUME_MODE){
			PrinterManager.getInstance().clearPendingCommand();
			if(FilmExchangeConfig.getInstance().isExchangeEnabled()) 
				AppUtils.startFilmExchange(activity, handler, false);
			else 
				AppUtils.showConnectionDialog(activity);		
		}
    }

    private void showPublicityScreen(){
		AppUtils.log(logTag, "広告画面を表示する");
		// This local Intent shadows the activity field of the same name. publicityUrl is added
		// even when null once either image source is present.
		Intent activity = new Intent(getApplicationContext(), FilmExchangeActivity.class);
		if(publicityImage!=null || publicityImageUrl!=null){
			AppUtils.log(logTag, "他アプリから連携起動");
			Bundle bundle=new Bundle();
			activity.putExtra(getString(R.string.PUBLICITY_URL),publicityUrl);
			activity.putExtra(getString(R.string.PUBLICITY_IMAGE_URL),publicityImageUrl);
			bundle.putParcelable(getString(R.string.PUBLICITY_IMAGE), publicityImage);
			activity.putExtras(bundle);
		}
		startActivity(activity);
    }

    private void showFadeInView(){
		Animation screenInAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_animation);
		printButton.startAnimation(screenInAnimation);
		printButton.setVisibility(View.VISIBLE);
    }

    // clearAnimation stops a fade started by showFadeInView, so the button can actually stay
    // hidden.
    private void hideFadeView(){
    	printButton.clearAnimation();
		printButton.setVisibility(View.INVISIBLE);
    }

    // There are three layouts. The edit-hidden layout needs a printer. The resume layout applies
    // while the current print count is at or below the total. Otherwise the layout depends on
    // printerInfo.status. The dialog is dismissed only after refreshPreviewState, so it covers the
    // layout change.
    private void updateControlsForState(){
		releaseControlParts();
		previewView.setIsScaled(false);
		templateSelected = false;
		if(hideEditControls && hasPrinter ){
			menuButton.setVisibility(View.VISIBLE);
			progressLayout.setVisibility(View.INVISIBLE);
			
		// Resume
		} else if (mode == PreviewMode.RESUME_MODE  && printSettings.getNowPrintCount()<=printSettings.getPrintCount()) {
			menuButton.setVisibility(View.VISIBLE);
			progressLayout.setVisibility(View.INVISIBLE);
			bottomBar.setVisibility(View.VISIBLE);
			
			
		} else {
			// With status 0, the connect button and label show, the print button is hidden and
			// connected is reset. Any other status fades in the print button and shows the count
			// label instead.
			if(printerInfo.status==0 ){
				
				if(albumMode !=AppUtils.modeIds[1]){
					bottomBar.setVisibility(View.VISIBLE);
					actionButton.setVisibility(View.VISIBLE);
					connectLabel.setVisibility(View.VISIBLE);
					hideFadeView();
					actionLayout.setVisibility(View.VISIBLE);
					startLoadingAnimation(animatedIcon);
				}
				
				
				countLabel.setVisibility(View.INVISIBLE);
				hiddenLayout.setVisibility(View.INVISIBLE);
				progressLayout.setVisibility(View.INVISIBLE);
				menuButton.setVisibility(View.VISIBLE);
				// bottomBar2 is only ever made visible here, never hidden. It appears when the
				// album mode is unsupported or no network is available.
				if (!AppUtils.isModeSupported(albumMode) || !AppUtils.hasNetwork(getApplicationContext())) {
					bottomBar2.setVisibility(View.VISIBLE);
				}


				
				// modeIds[5] gets a cancel button instead of flip and back. modeIds[1] gets none
				// of these.
				if (albumMode == AppUtils.modeIds[5]) {
					cancelButton.setVisibility(View.VISIBLE);
				} else if (albumMode != AppUtils.modeIds[1]) {
					flipButton.setVisibility(View.VISIBLE);
					backButton.setVisibility(View.VISIBLE);
				}
				connected = false;


				
				actionButton.setText(getString(R.string.PREVIEW_BUTTON_CONNECT));
				printButton.setText(getString(R.string.PREVIEW_BUTTON_PRINT));

				
			}else{
				if(albumMode !=AppUtils.modeIds[1]){
					bottomBar.setVisibility(View.VISIBLE);
					showFadeInView();
					startLoadingAnimation(animatedIcon);
					
					countLabel.setVisibility(View.VISIBLE);
					actionLayout.setVisibility(View.VISIBLE);
				}
				
					
				actionButton.setVisibility(View.INVISIBLE);
				connectLabel.setVisibility(View.INVISIBLE);
				hiddenLayout.setVisibility(View.INVISIBLE);
				progressLayout.setVisibility(View.INVISIBLE);
				menuButton.setVisibility(View.VISIBLE);
				if (!AppUtils.isModeSupported(albumMode) || !AppUtils.hasNetwork(getApplicationContext())) {
					bottomBar2.setVisibility(View.VISIBLE);
				}
				

				
				if (albumMode == AppUtils.modeIds[5]) {
					cancelButton.setVisibility(View.VISIBLE);
				} else if (albumMode !=AppUtils.modeIds[1]) {
					flipButton.setVisibility(View.VISIBLE);
					backButton.setVisibility(View.VISIBLE);
				}
				
				actionButton.setText(getString(R.string.PREVIEW_BUTTON_CONNECT));
				printButton.setText(getString(R.string.PREVIEW_BUTTON_PRINT));
			}
		}
		
		// Starting over resets progress. The editor count restarts at 1, while the pair view's
		// printed count restarts at 0.
		if(isContinuousPrintMode()){
			if(printSettings != null){
				printSettings.setNowPrintCount(1);
			}else if(getPairView()!=null){
				getPairView().setPrintedImageCnt(0);
			}
		}
        refreshPreviewState();
        if(progressDialog.isShowing()){
			AppUtils.log(logTag, "処理中ダイアログを非表示");
        	progressDialog.dismiss();
        }
    }

    // Returns false for an empty templateList. currentTemplateIndex must be a valid index into the
    // list whenever the list has items.
    final boolean isContinuousPrintMode(){
    	boolean result = false;
		if(templateList.size() != 0) {
			Component.TemplateType type = templateList.get(currentTemplateIndex).type;
			// With more than one child in the container and an editor present, only the limited
			// group counts as continuous. The pair check below runs only when that condition
			// fails.
			if (templateContainer.getChildCount() > 1 && printSettings != null) {
				if (printSettings.getTemplateGroup() == TemplateGroup.TEMPLATE_GROUP_LIMITED) {
					// Limited Edition 
					return true;
				}
			} else if ((type.getValue()&0xFFFF0000) == TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()){
				return true;
			}
			result = false;
		}
		return result;
    }

    // Pair templates are skipped by the same upper-16-bit mask test. This also means templateList
    // must be non-empty here, because get runs before any size check.
    private void saveContinuousPrintData(){
    	// ペアテンプレートは対象外
		if (!((templateList.get(currentTemplateIndex).type.getValue()&0xFFFF0000) == TemplateGroup.TEMPLATE_GROUP_PAIR.getValue())) {
			SharedPreferences.Editor editor = settings.edit();
	    	if(isContinuousPrintMode()){
	    		AppUtils.log(logTag, "連続印刷画像保存");
	        	// The editor overlay is hidden while the container is captured, so it does not
	        	// appear in the saved image. It is shown again after the bitmap is written.
	        	printSettings.setVisibility(View.INVISIBLE);
	        	Bitmap preview = createPreviewBitmap();
	        	String path = "";
	        	if (AppUtils.isSdCardAvailable()) {
					path = AppUtils.saveBitmap(
							getApplicationContext(),
							getString(R.string.SAVED_TMP_DIRECTORY),
							preview);
				} else {
					errorHandler.showError(ErrorCode.SD_NOT_AVALABLE_EROR);
					AppUtils.log(logTag, "画像保存先が使用できません。");
				}
				// An empty path is stored when no storage is available. A later resume therefore
				// reads an empty file path.
				editor.putString(getString(R.string.SAVED_TMP_PATH),
						 path);
				if(!preview.isRecycled()){
		    		preview.recycle();
		    	}
		    	System.gc();
		    	printSettings.setVisibility(View.VISIBLE);
		        int nowPrintCount = printSettings.getNowPrintCount();
    			editor.putInt(
    					getString(R.string.SAVED_TMP_PRINT_COUNT),
    					nowPrintCount);
    			int intCount= printSettings.getPrintCount();
                editor.putInt(
    					getString(R.string.SAVED_TMP_TOTAL_COUNT),
    					intCount);
    			
    			String title= printSettings.getTitleText();
    			editor.putString(getString(R.string.SAVED_TMP_TITLE), title);
    			String comment = printSettings.getCommentText();
    			editor.putString(getString(R.string.SAVED_TMP_COMMENTS),
    					comment);
    			String Filter= currentFilterMode.toString();
    			editor.putString(getString(R.string.SAVED_TEMP_FILTER),
    					Filter);
    			
    			// commit writes synchronously, so the saved data is in place before this method
    			// returns.
    			editor.commit();
	    
	    	}
		}
    }

    // Reads the path that saveContinuousPrintData stored, defaulting to an empty string. It also
    // sets hideEditControls, which makes updateControlsForState choose its first layout.
    private void createResumeData(){
		AppUtils.log(logTag, "createResumeData");
    	hideEditControls = true;
    	filePath = settings.getString(getString(R.string.SAVED_TMP_PATH), "");
		toResumeLayout(false);
    }

    // Also swaps the header background and shows the disconnected title in place of the connected
    // one.
    final void showUnconnectedState() {
        bottomBar.setVisibility(View.VISIBLE);
    	connectLabel.setVisibility(View.VISIBLE);
    	actionButton.setVisibility(View.VISIBLE);
    	
    	countLabel.setVisibility(View.INVISIBLE);
    	hideFadeView();
    	hiddenLayout.setVisibility(View.INVISIBLE);
    	actionLayout.setVisibility(View.INVISIBLE);    	
    	stopProgressAnimation(animatedIcon);
    	progressLayout.setVisibility(View.INVISIBLE);
    	menuButton.setVisibility(View.VISIBLE);
    	
    	if (albumMode == AppUtils.modeIds[5]) {
    		backButton.setVisibility(View.INVISIBLE);
    	} else {
    		backButton.setVisibility(View.VISIBLE);
    	}
    	
		connectedTitle.setVisibility(View.INVISIBLE);
		disconnectedTitle.setVisibility(View.VISIBLE);	
		rootLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.unconnected_header));
		// The flip button appears for every album mode except modeIds[1] and modeIds[5].
		if (!(albumMode == AppUtils.modeIds[1] || albumMode == AppUtils.modeIds[5])) {
	    	flipButton.setVisibility(View.VISIBLE);
		}
		if (!AppUtils.isModeSupported(albumMode) || !AppUtils.hasNetwork(getApplicationContext())) {
			bottomBar2.setVisibility(View.VISIBLE);
		}

    }
    
    // Hides navigation and edit buttons, and shows hiddenLayout with the loading animation, while
    // an operation is running.
    private void showBusyState() {
    	bottomBar.setVisibility(View.INVISIBLE);
    	connectLabel.setVisibility(View.INVISIBLE);
		countLabel.setVisibility(View.INVISIBLE);
		hiddenLayout.setVisibility(View.VISIBLE);
		progressLayout.setVisibility(View.INVISIBLE);
		menuButton.setVisibility(View.INVISIBLE);
		backButton.setVisibility(View.INVISIBLE);
		cancelButton.setVisibility(View.INVISIBLE);
				
		flipButton.setVisibility(View.INVISIBLE);
		actionLayout.setVisibility(View.VISIBLE);		
		startLoadingAnimation(animatedIcon);
		
		bottomBar2.setVisibility(View.INVISIBLE);
		continueLabel.setVisibility(View.INVISIBLE);
    }

    private void hideExtraButtons() {
    	flipButton.setVisibility(View.INVISIBLE);
    	cropImage.setVisibility(View.INVISIBLE);
    	filterIcon.setVisibility(View.INVISIBLE);
    }

    // Gestures are refused while the preview is scaled or while the editor reports that it is
    // locked.
    final boolean isGestureAllowed() {
        boolean result = previewView.isScaled() == false;
        if((printSettings != null ) &&  (printSettings.isLocked())){
    	    result =false;
    	}
        return result;
    }
    
    // Each supported album mode reads the date, comment and extra value of the current item
    // through the section and item indices that getTemplateIndices returns. It then writes them
    // into the editor only when the editor's group matches that mode.
    private void applyTemplateInfo() {
    	if (albumMode == AppUtils.modeIds[3]) {
			AppUtils.log(logTag, "Facebook Template を適用");
    		int indices[] =gestureListener.getTemplateIndices(currentIndex);
			int currentSectionId = indices[0];
			int currentItemId = indices[1];
			String createDateTime = (String) ((AlbumSection) gestureListener.getSections().get(currentSectionId)).getDates().get(currentItemId);
    		try {
    			// An unparseable date string is kept as-is for templateComment instead of being
    			// formatted.
    			DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ"); 
    			Date date = sdf.parse(createDateTime);
    			
    			DateFormat dateFormat = AppUtils.getDateFormat(getApplicationContext());
    			templateComment=dateFormat.format(date);
    		} catch (Exception e) {
    			templateComment=createDateTime;
    		}
    		String likeNum = (String) ((AlbumSection) gestureListener.getSections().get(currentSectionId)).getComments().get(currentItemId);
    		// A null or empty comment is stored as an empty string.
    		if (likeNum != null && !"".equals(likeNum)) {
    			templateLikeCount = likeNum;
    		} else {
    			templateLikeCount="";
    		}
			String url = (String) ((AlbumSection) gestureListener.getSections().get(currentSectionId)).getImageUrls().get(currentItemId);
			if (!AppUtils.hasNetwork(getApplicationContext())) {
				new ImageDownloadTask(this).execute(url);
			}

			if (printSettings != null && printSettings.getTemplateGroup() == TemplateGroup.TEMPLATE_GROUP_FACEBOOK){
				printSettings.setTitleText(templateComment);
				printSettings.setCommentText(templateLikeCount);
				printSettings.setLikeCntText("0");
			}
    	} else if (albumMode == AppUtils.modeIds[4]) {
    		// Instagram theme
			AppUtils.log(logTag, "Instagram Template を適用");
    		int indices[] =gestureListener.getTemplateIndices(currentIndex);
    		int currentSectionId = indices[0];
			int currentItemId = indices[1];
			// The stored value is a count of seconds, and appending "000" turns it into
			// milliseconds for Date. For example, "123" becomes 123000 ms. A non-numeric value
			// makes parseLong throw, and nothing here catches it.
			String dateTimeStr=(String) ((AlbumSection) gestureListener.getSections().get(currentSectionId)).getDates().get(currentItemId) + "000";
			Long dateTime = Long.parseLong(dateTimeStr);
			DateFormat dateFormat = AppUtils.getDateFormat(getApplicationContext());
			templateComment=dateFormat.format(new Date(dateTime));
    		String likeNum = (String) ((AlbumSection) gestureListener.getSections().get(currentSectionId)).getComments().get(currentItemId);
    		if (likeNum != null && !"".equals(likeNum)) {
    			templateLikeCount = likeNum;
    		} else {
    			templateLikeCount="";
    		}
    		// String.valueOf turns a null entry into the text "null", which then reaches the
    		// editor.
    		String filterId = String.valueOf(((AlbumSection) gestureListener.getSections().get(currentSectionId)).getLikeCounts().get(currentItemId));
    		selectedFilterName = filterId;
			if (printSettings != null && printSettings.getTemplateGroup() == TemplateGroup.TEMPLATE_GROUP_INSTAGRAM){
				printSettings.setTitleText(templateComment);
				printSettings.setCommentText(templateLikeCount);
				printSettings.setLikeCntText(selectedFilterName);
			}
    	} else if (albumMode == AppUtils.modeIds[10]) {
    		// Weibo Theme
			AppUtils.log(logTag, "Weibo Template を適用");
    		int indices[] =gestureListener.getTemplateIndices(currentIndex);
    		int currentSectionId = indices[0];
    		int currentItemId = indices[1];
			String createDateTime = (String) ((AlbumSection) gestureListener.getSections().get(currentSectionId)).getDates().get(currentItemId);
    		try {
    			// The English locale lets day and month names parse no matter what the device
    			// locale is.
    			DateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy",Locale.ENGLISH); 
    			Date date = sdf.parse(createDateTime);
    			
    			DateFormat dateFormat = AppUtils.getDateFormat(getApplicationContext());
    			templateComment=dateFormat.format(date);
    		} catch (Exception e) {
    			templateComment=createDateTime;
    		}
    		String likeNum = (String) ((AlbumSection) gestureListener.getSections().get(currentSectionId)).getComments().get(currentItemId);
    		if (likeNum != null && !"".equals(likeNum)) {
    			templateLikeCount = likeNum;
    		} else {
    			templateLikeCount="";
    		}
    		String filterId = String.valueOf(((AlbumSection) gestureListener.getSections().get(currentSectionId)).getLikeCounts().get(currentItemId));
    		selectedFilterName = filterId;
			if (printSettings != null && printSettings.getTemplateGroup() == TemplateGroup.TEMPLATE_GROUP_WEIBO){
				printSettings.setTitleText(templateComment);
				printSettings.setCommentText(templateLikeCount);
				printSettings.setLikeCntText(selectedFilterName);
			}
    	}
    }

	// Walks a copy so it can remove items from the original while looping. Only consecutive runs
	// of the same groupId are counted. For example, with a limit of 2 and groups A, A, A, B, the
	// third A is removed and B starts a new count at 1.
	private void trimOtherTemplates(){
		int limitInt = getResources()
				.getInteger(R.integer.MAX_OTHER_TEMPLATE_RELOAD);
		ArrayList<FramePattern> listClone = (ArrayList<FramePattern>) customTemplates
				.clone();
		int pairCountInt = 1;
		int currentSort = -1;

		// 同じグループが上限を超えた分を取り除く
		for (FramePattern item : listClone) {
			if (item.groupId == currentSort) {
				if (limitInt < ++pairCountInt) {
					customTemplates.remove(item);
				}
			} else {
				currentSort = item.groupId;
				pairCountInt = 1;
			}
		}

		listClone.clear();
	}

    // Slots are fixed indices into an array sized by the number of TemplateGroup constants, so the
    // enum needs at least 19 constants. Slots given 0 for both the icon and the label have
    // neither.
    private void initTemplateCategories() {
		categories = new TemplateCategory[EnumSet
				.allOf(TemplateGroup.class).size()];
		this.setItemSlot(0, Component.TemplateGroup.TEMPLATE_GROUP_ALL,
				R.drawable.instax_all, R.string.TEMPLATE_CATEGORY_ALL);
		// Slot 1 stays null when there are no custom templates.
		if (customTemplates != null) {
			this.setItemSlot(1, Component.TemplateGroup.TEMPLATE_GROUP_OTHER,
					R.drawable.instax_custom, R.string.TEMPLATE_CATEGORY_CUSTOM);
		}
		this.setItemSlot(2, Component.TemplateGroup.TEMPLATE_GROUP_SIMPLE,
				R.drawable.instax_simple, R.string.TEMPLATE_CATEGORY_SIMPLE);
		this.setItemSlot(3, Component.TemplateGroup.TEMPLATE_GROUP_SEASONAL,
				R.drawable.instax_seasonal, R.string.TEMPLATE_CATEGORY_SEASONAL);
		this.setItemSlot(4, Component.TemplateGroup.TEMPLATE_GROUP_LIMITED,
				R.drawable.instax_limited, R.string.NUMBERING_TEMPLATE_BUTTON);
		this.setItemSlot(5, Component.TemplateGroup.TEMPLATE_GROUP_NONE, 0, 0);
		this.setItemSlot(6, Component.TemplateGroup.TEMPLATE_GROUP_STANDARD, 0, 0);
		this.setItemSlot(7, Component.TemplateGroup.TEMPLATE_GROUP_RTT, 0, 0);
		this.setItemSlot(8, Component.TemplateGroup.TEMPLATE_GROUP_FACEBOOK, 0, 0);
		this.setItemSlot(9, Component.TemplateGroup.TEMPLATE_GROUP_INSTAGRAM, 0, 0);
		this.setItemSlot(10, Component.TemplateGroup.TEMPLATE_GROUP_WEIBO, 0, 0);
		this.setItemSlot(11, Component.TemplateGroup.TEMPLATE_GROUP_TEXT, 0, 0);
		this.setItemSlot(12, Component.TemplateGroup.TEMPLATE_GROUP_SQUAR, 0,0);
		this.setItemSlot(13,	Component.TemplateGroup.TEMPLATE_GROUP_ONLY_PHOTO, 0, 0);
		this.setItemSlot(14,	Component.TemplateGroup.TEMPLATE_GROUP_COMMON, 0, 0);
		this.setItemSlot(15,	Component.TemplateGroup.TEMPLATE_GROUP_COMMON_STANDARD,0, 0);
		this.setItemSlot(16,	Component.TemplateGroup.TEMPLATE_GROUP_COMMON_SNS, 0, 0);
		
		// Slots 17 and 18 are set only when their boolean resources enable them, and are nulled
		// otherwise.
		if(getResources().getBoolean(R.bool.TEMPLATE_SPLIT_ENABLE)){
			this.setItemSlot(17,	Component.TemplateGroup.TEMPLATE_GROUP_SPLIT,
					R.drawable.instax_split, R.string.TEMPLATE_CATEGORY_BUNKATSU);
		}else{
			categories[17] = null;
		}

		if(getResources().getBoolean(R.bool.TEMPLATE_PAIR_ENABLE)){
			this.setItemSlot(18,	Component.TemplateGroup.TEMPLATE_GROUP_PAIR,
					R.drawable.instax_sortie, R.string.TEMPLATE_CATEGORY_KUMI);
		}else{
			categories[18] = null;
		}
	}
    
    
    // Returns null when findSplitViewIndex finds no matching child and returns -1.
    final Component.ImageControl getTemplateFrameView(){
    	int index = this.findSplitViewIndex(templateContainer);
    	return index!=-1? (Component.ImageControl)templateContainer.getChildAt(index):null;
    }

    /**
     * 加工前の画像にもどる
     */
    private void restoreDefaultTemplate(){
    	// The split info is cloned before the view is released, so its layout survives for reuse.
    	// Filter and manual adjustment values then return to their defaults before message 540
    	// carries currentIndex and filePath to the handler.
    	Component.ImageControl imageControl = this.getTemplateFrameView();
    	if(imageControl != null){
    		bunkatsuInfoArray = new Component.BunkatsuInfo[imageControl.getBunkatsuTemplateInfo().length];
    		for(int i=0; i < imageControl.getBunkatsuTemplateInfo().length; i++){
    			bunkatsuInfoArray[i] = (BunkatsuInfo)imageControl.getBunkatsuTemplateInfo()[i].clone();
    		}
    		templateContainer.removeView(imageControl);
    		imageControl.release();
    		AppUtils.release(imageControl);
    		previewView.setVisibility(View.VISIBLE);
    		ArrayList<ScalableView> listViews = new ArrayList<ScalableView>();
			listViews.add(previewView);
			this.applyFilter(FilterType.DEFAULT, listViews);
			this.currentFilterMode = FilterType.DEFAULT;
			manualBrightness = brightnessBase2;
			manualContrast = contrastBase2;
			manualSaturation = defaultSaturation;
			Message msg = Message.obtain();
			msg.what = 540;
			msg.arg1 = currentIndex;
			msg.obj = filePath;
			handler.sendMessage(msg);
    	}
    }

    // Searches the root layout rather than templateContainer, and returns null when no index is
    // found.
    final Component.PairEditState getPairView(){
    	RelativeLayout layout = (RelativeLayout)findViewById(R.id.previewMainRootLayout);
    	int index = this.findTemplateChildIndex(layout);
    	return index!=-1?(Component.PairEditState)layout.getChildAt(index):null;
    }

    private void removePairView(){
    	Component.PairEditState pairView = this.getPairView();
    	if(pairView != null){
    		// The printed-mark visibility is read before the view is released, then applied to the
    		// activity's printed icon.
    		int visibility = pairView.getPrintedMarkVisibility();
        	RelativeLayout layout = (RelativeLayout)findViewById(R.id.previewMainRootLayout);
        	layout.removeView(pairView);
        	pairView.release();
        	AppUtils.release(pairView);
        	this.setPrintedIconVisibility(visibility);
    	}
    }

}
