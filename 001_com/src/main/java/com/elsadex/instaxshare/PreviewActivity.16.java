/*
 * Activity that shows an image for printing and lets the user edit it, tracking the preview mode,
 * the current filter, the selected template and album state. Results from child activities arrive
 * in onActivityResult, which branches on the request code and updates text fields, connection
 * state or the template image. Some of those branches post messages with codes 502 and 540 to the
 * shared handler. isEditable combines album mode, preview mode, filter-button visibility and
 * template group into one answer. A back press records an analytics event and then hands off to
 * handleBackPressed.
 */
package com.elsadex.instaxshare;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import analytics.Analytics;

import java.io.File;
import java.util.ArrayList;

@SuppressLint({ "SimpleDateFormat", "ClickableViewAccessibility"})
public class PreviewActivity extends Activity implements Handler.Callback{
    
	Handler handler;
	private InstaxShareAppication app;
	
	PreviewMode mode;
	
	Component.FilterType currentFilterMode;
	
	boolean templateSelected;
	
	LinearLayout filterButtonsLayout;
	
	Component.EditorView printSettings;
	
	int currentTemplateIndex;
	
	ArrayList<Component.PrintTemplate> templateList;
	
	// upper bits of the template code hold the template group
	public int getTemplateGroupId() {
		// Masking with ~0xffff clears the low 16 bits, so a code of 0x00020003 yields 0x00020000.
		return templateList.get(currentTemplateIndex).templateCode.getCode() & ~0xffff;
	}

	public Bitmap getPreviewBitmap2() {
		Bitmap previewBitmap = null;
		// Only the three quality and cheki filters return the displayed bitmap; every other
		// filter, including null, returns null.
		if (currentFilterMode == Component.FilterType.QUALITY || currentFilterMode == Component.FilterType.QUALITY_SP2 || currentFilterMode == Component.FilterType.CHEKI) {
			// The cast assumes the preview drawable is a BitmapDrawable.
			BitmapDrawable d = ((BitmapDrawable)previewView.getDrawable());
			previewBitmap = d.getBitmap();	
		}
		return previewBitmap;
	}
	
	public PreviewMode getMode() {
		return mode;
	}
	
	public boolean isEditable() {
		boolean ret = true;

		// Album mode AppUtil.albumModes[5] disables editing whatever the preview mode is.
		if (albumMode == AppUtil.albumModes[5]) {
			ret = false;
		} else {
			if (mode == PreviewMode.FILTER_MODE) {
				// Visibility 0 is View.VISIBLE, so editing is blocked while the filter buttons are
				// shown.
				if (filterButtonsLayout != null && filterButtonsLayout.getVisibility() == 0) {
					ret = false;
				} else {
					// Uses the same high-bit mask as getTemplateGroupId, so templates in the pair
					// group cannot be edited.
					if ((templateList.get(currentTemplateIndex).templateCode.getCode() & ~0xffff) == Component.TemplateGroup.TEMPLATE_GROUP_PAIR.getCode()) {
						ret = false;
					}
				}
			}
			
			// This check runs after the filter branch, so preview and adjust modes are never
			// editable.
			if (mode == PreviewMode.PREVIEW_MODE || mode == PreviewMode.ADJUST_MODE) {
				ret = false;
			}
		}		
        return ret;
	}
	
	private String editModeLabel;
	
	private String brightnessLabel;
	
	private String contrastLabel;
	
	private int maxWidth, maxHeight;
	
	
	String logTag;
	
	ScalableView previewView;
	
	ImageButton saveButton;
	private int fileIndex;
	private int groupByDateSelectedPosition;
	
	private boolean [] selectedLists;
	private int scrollMovement;
	private ImageView thumbnailImage;
	private int pendingIndex;
	private AlbumManager gestureListener;
	
	// プログレスダイアログ
	LoadingDialog2 progressDialog;
	
	boolean connected;
	
	boolean analyticsDisabled;
	
	private int albumMode;
	
	private boolean disposeEdit;
    private String cachedTag;
	private String currentTitle2;

	
	private int albumRequestCode;
	
	// Static fields are shared by every instance of this activity.
	private static float pixelScale;
	static float borderWidth = 10;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 103) {
			// The handler is registered again before either outcome is handled.
			ConnectionManager.getInstance().addHandler(handler);
			if (resultCode == Activity.RESULT_OK) {
				ConnectionManager.getInstance().setState(2);
			}
			else {
				releaseControlParts();
			}
		} else if (requestCode == 529) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					final Bundle extras = data.getExtras();
					if (extras != null) {
						String resultStr = extras.getString("contents");
						// The flag is set even when the edit flag is neither 1 nor 2.
						templateSelected = true;
				        // Edit flag 1 fills the first text slot of the template group and flag 2
				        // fills the second. Groups not listed leave the fields unchanged, but
				        // setEditText below still receives the text.
				        if (printSettings.getEditFlg() == 1) {
		        			switch (printSettings.getTemplateGroup()) {
			        			case TEMPLATE_GROUP_LIMITED:
			        				brightnessLabel = resultStr;
			        				break;
			        			case TEMPLATE_GROUP_TEXT:
			        				editTextPlain = resultStr;
			        				break;
			        			default:
			        				break;
		        				}
				        }
				        else if (printSettings.getEditFlg() == 2) {
		        			switch (printSettings.getTemplateGroup()) {
			        			case TEMPLATE_GROUP_LIMITED:
			        				contrastLabel = resultStr;
			        				break;
			        			case TEMPLATE_GROUP_TEXT:
			        				editTextPlainAlt = resultStr;
			        				break;
			        			case TEMPLATE_GROUP_FACEBOOK:
			        				editTextFacebook = resultStr;
			        				break;
			        			case TEMPLATE_GROUP_INSTAGRAM:
			        				editTextInstagram = resultStr;
			        				break;
			        			case TEMPLATE_GROUP_WEIBO:
			        				editTextWeibo = resultStr;
			        				break;
			        			default:
			        				break;
		        				}
				        }
						printSettings.setEditText(resultStr);
					}
				}
			}
		} else if (requestCode == 539) {
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				// The connection flag is read from the result extras before the disconnected state
				// and the header are redrawn.
				connected = bundle.getBoolean("ConnectStatus");
				showUnconnectedState();
				refreshConnectionHeader();
			}
		} else if (requestCode == 536) {
			if (resultCode == RESULT_OK && data != null) {
				
				Bundle bundle = data.getExtras();
				if (null != bundle) {
					int index = bundle.getInt("BunkatsuTemplateIndex");
					
					fileIndex = bundle.getInt("GroupByDateGridPosition");
					groupByDateSelectedPosition = bundle.getInt("GroupByDateSelectedPosition");
					selectedLists = bundle.getBooleanArray("SelectedLists");
                    // Integer.MIN_VALUE marks a scroll value that is absent from the extras.
                    scrollMovement = bundle.getInt("ScrollMovement",Integer.MIN_VALUE);
					
					if(AppUtil.isAlbumSelection(albumMode)) {
						getTemplateFrameView().setDownLoading(true);
						pendingIndex = bundle.getInt("SelectedGridPosition");
						// resolveSlot gives a section index in ids[0] and a file index within that
						// section in ids[1].
						int[] ids = gestureListener.resolveSlot(pendingIndex);
						String displayFile = gestureListener.getSections().get(ids[0]).getFilePaths().get(ids[1]);
						// The substring keeps its leading separator, so "/a/b/c.jpg" becomes
						// "/c.jpg".
						String link = displayFile.substring(displayFile.lastIndexOf(File.separator));
						File thumbnailFile = new File(new File(AppUtil.getCacheDirectory(getApplicationContext())+ File.separator + getResources().getString(R.string.DLL_THUMBNAIL_DIR_NAME)) + File.separator + link);
						// A missing cached thumbnail is loaded in the background; an existing one
						// is posted at once as message 502 with the template index and path.
						if (!thumbnailFile.exists()) {
			  			ThumbnailLoader loader = new ThumbnailLoader(PreviewActivity.this);
			  			loader.execute(displayFile,bundle.get("BunkatsuTemplateIndex").toString(),getResources().getString(R.string.DLL_THUMBNAIL_DIR_NAME));
						} else {
			  			Message msg = Message.obtain();
						msg.what = 502;
						msg.arg1 = bundle.getInt("BunkatsuTemplateIndex");
						msg.obj = thumbnailFile.getPath();
						handler.sendMessage(msg);
						}
						
						//download the image in the background
						ThumbnailLoader loader = new ThumbnailLoader(PreviewActivity.this);
			  			// This load runs whether or not the thumbnail was cached, and it targets
			  			// the image directory rather than the thumbnail directory.
			  			loader.execute(gestureListener.getSections().get(ids[0]).getThumbnailPaths().get(ids[1]),bundle.get("BunkatsuTemplateIndex").toString(),getResources().getString(R.string.DLL_IMAGE_DIR_NAME));
			  			// The thumbnail view is hidden and cleared until the loads finish.
			  			thumbnailImage.setVisibility(View.INVISIBLE);
			  			thumbnailImage.setImageDrawable(null);
					} else {
						String filePath = bundle.getString("BunkatsuImagePath");
						// Without album selection, the image path is set on the frame directly and
						// then reported as message 540, with arg1 set to Integer.MIN_VALUE and
						// arg2 set to the slot index.
						getTemplateFrameView().setBunkatsuImage(filePath, index);
						Message msg = Message.obtain();
						msg.what = 540;
						msg.arg1 = Integer.MIN_VALUE;
						msg.arg2 = index;
						msg.obj = filePath;
						handler.sendMessage(msg);
					}
					// Resetting the request code to Integer.MIN_VALUE marks the album request as
					// handled.
					albumRequestCode = Integer.MIN_VALUE;
				}
			}
		} else if (requestCode == 543) {
			AppUtil.log(logTag, "Force Update Finish");
			// The handler is registered again, the dialog is closed only if it is showing, and the
			// controls are then released.
			ConnectionManager.getInstance().addHandler(handler);
			if (progressDialog.isShowing())
				progressDialog.dismiss();
	    	releaseControlParts();
		}
	}
	
	// One text field per template group, written by the request 529 result according to the edit
	// flag.
	private String editTextPlain;
	private String editTextPlainAlt;
	private String editTextFacebook;
	private String editTextInstagram;
	private String editTextWeibo;
	
	@Override
	public void onBackPressed() {
		
		AppUtil.log(logTag, "戻るボタン（ハードキー）押下");
		
        if (!analyticsDisabled) {
        	String category;
        	String action;
    		// PREVIEW_MODE reports under ImagePreview; every other mode reports under ImageEdit.
    		if (mode == PreviewMode.PREVIEW_MODE) {
    			category = "ImagePreview";
    			action = "ImagePreview_Back";
    		} else {
    			category = "ImageEdit";
    			action = "ImageEdit_Back";
    		}
    		Analytics.trackEvent(getApplicationContext(), category, action);
		}
	
		// The back steps run whether or not analytics is disabled.
		handleBackPressed();
	}
	
}
