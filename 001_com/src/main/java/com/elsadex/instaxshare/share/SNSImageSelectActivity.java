/*
 * Shows a share menu for the current bitmap and carries out the chosen action: save to the
 * gallery, send the image to Facebook, Twitter or Weibo through an ACTION_SEND intent, or log out
 * of one of those services. Menu clicks don't act directly. They post messages to the activity's
 * own Handler, and handleMessage dispatches on the what-code: 523, 524 and 525 share, 1105 logs
 * out, 1106 reports logout done, and 1300 shows the menu. Codes 1102 and 1103 re-post the last
 * request with arg1 set to 2. selectedTarget holds the label of the last chosen entry, and later
 * messages read it to pick the target, the error and the message text. finishScreen tears down
 * dialogs and views.
 */
package com.elsadex.instaxshare.share;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import java.util.Objects;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import ui.ArrayRes;
import ui.ColorRes;
import ui.IdRes;
import ui.LayoutRes;
import ui.StringRes;
import app.ui.BaseActivity;

import app.editor.InstaxUtil;
import app.editor.WifiControl;
import app.editor.WifiControl2;
import firmware.PrinterStatus;
import com.elsadex.instaxshare.ErrorDialogManager;
import analytics.Analytics;

/**
 * The activity is the Handler callback, so every posted what-code lands in handleMessage on the
 * thread that created the Handler in onCreate.
 */
public class SNSImageSelectActivity
extends BaseActivity
implements Handler.Callback {
	private final int jpegQuality = 100;
	private final float minAngle = 0.0f;
	private final float maxAngle = 270.0f;
	private final float stepAngle = 90.0f;
	private final String logTag = "SNSImageSelectActivity";
	private int[] colorValues;
	private int[] sizeValues;
	private int connectionType = Integer.MIN_VALUE;
	private int savedState = Integer.MIN_VALUE;
	private Bitmap bitmap;
	private Handler handler;
	private ArrayList shareItems;
	/**
	 * Label text of the last share or logout entry the user picked. It is set only by menu clicks,
	 * and handleMessage compares it with resource strings to choose the target, the error and the
	 * message text.
	 */
	private String selectedTarget;
	/**
	 * Built lazily by case 1300 and then reused. The share and menu-click paths call dismiss or
	 * isShowing on it without a null check, so they rely on case 1300 having run first.
	 */
	private Dialog shareDialog;
	private Dialog logoutDialog;
	/**
	 * Shows typed error dialogs and is created with this activity's handler in onCreate.
	 */
	private ErrorDialogManager shareManager;
	private PrinterStatus cacheHelper;
	private RelativeLayout rootLayout;
	private ImageView previewView;
	private ImageView thumbnailView;
	private ImageView overlayView;

	public SNSImageSelectActivity() {
	}

	/**
	 * Writes the bitmap as a JPEG into the share folder under the app files directory, using the
	 * share file name. Callers pass index 0 of the result to Uri.fromFile and to copyFileToCamera,
	 * and index 1 as copyFileToCamera's second argument.
	 */
	private String[] exportSharedImage() {
		String directory = InstaxUtil.getAppFilesDir(this.getApplicationContext()).getAbsolutePath();
		InstaxUtil.saveBitmap(directory, this.getResources().getString(StringRes.share_folder_name), this.bitmap, this.getResources().getString(StringRes.share_file_name),
				Bitmap.CompressFormat.JPEG);
		throw null;
	}

	/**
	 * Clears the list and dismisses each dialog only if it is showing, then nulls the field. After
	 * that it recycles the main container tree and each held view, so a later call finds nulls and
	 * skips those steps.
	 */
	private void releaseResources() {
		if (this.shareItems != null) this.shareItems.clear();
		this.shareItems = null;
		if (this.shareDialog != null && this.shareDialog.isShowing()) {
			this.shareDialog.dismiss();
		}
		this.shareDialog = null;
		if (this.logoutDialog != null && this.logoutDialog.isShowing()) {
			this.logoutDialog.dismiss();
		}
		this.logoutDialog = null;
		if (this.shareManager != null && this.shareManager.isDialogShowing()) {
			this.shareManager.dismissDialog(true);
		}
		this.shareManager = null;
		// rootLayout is the image_area view, so it is recycled separately from the main container
		// tree.
		InstaxUtil.recycleView(this.findViewById(IdRes.main_container));
		if (this.rootLayout != null) {
			InstaxUtil.recycleView((View)this.rootLayout);
			this.rootLayout = null;
		}
		if (this.previewView != null) {
			InstaxUtil.recycleImageView(this.previewView);
			this.previewView = null;
		}
		if (this.thumbnailView != null) {
			InstaxUtil.recycleImageView(this.thumbnailView);
			this.thumbnailView = null;
		}
		if (this.thumbnailView != null) {
			InstaxUtil.recycleImageView(this.thumbnailView);
			this.thumbnailView = null;
		}
		if (this.overlayView != null) {
			InstaxUtil.recycleImageView(this.overlayView);
			this.overlayView = null;
		}
		new Intent();
		throw null;
	}

	/**
	 * Binds to the connected network and turns Wi-Fi on first; when either fails the result is
	 * true and the share or logout goes ahead. Otherwise the result is false: for request type 1 it
	 * joins the stored external network when one exists (id not Integer.MIN_VALUE) and otherwise
	 * disconnects. Any other type shows the network-not-enabled error and clears the locked view.
	 */
	private boolean handleConnection(int requestType) {
		// "connectivity" is the value of Context.CONNECTIVITY_SERVICE.
		if (!WifiControl2.getInstance().bindToConnectedNetwork((ConnectivityManager)this.getSystemService("connectivity"))) {
			return true;
		}
		if (!WifiControl.enableWifi(this.getApplicationContext())) {
			return true;
		}
		if (requestType == 1) {
			if (WifiControl2.getInstance().getExternalNetworkId() != Integer.MIN_VALUE) {
				InstaxUtil.logDebug("SNSImageSelectActivity", "\u5916\u90e8\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u306b\u63a5\u7d9a\u3092\u884c\u3046");
				WifiControl.connectExternalNetwork(this, this.handler, false);
			} else {
				InstaxUtil.logDebug("SNSImageSelectActivity", "\u63a5\u7d9a\u6e08\u307f\u306e\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u3092\u5207\u65ad\u3059\u308b");
				WifiControl.disconnectWifi(this);
			}
			return false;
		}
		this.shareManager.showMessage(ErrorDialogManager.ErrorType.NETWORK_NOT_ENABLE_ERROR);
		InstaxUtil.setLockedView(null);
		return false;
	}

	@Override
	public void finishScreen() {
		// Every dialog and view teardown goes through releaseResources.
		this.releaseResources();
	}

	@Override
	public boolean handleMessage(Message message) {
		try {
			switch (message.what) {
				case 523: 
				case 524: 
				case 525: {
					// The share goes ahead only when handleConnection returns true, which happens
					// when binding or enabling Wi-Fi fails. Trace: a menu click posts arg1 1. If
					// binding and Wi-Fi both succeed, the handler joins or drops a network and
					// stops here. A later 1102 or 1103 re-posts with arg1 2, and if binding still
					// succeeds this time, the not-enabled error is shown instead.
					if (!this.handleConnection(message.arg1)) break;
					// target stays null when selectedTarget matches none of the three share
					// labels.
					InstaxUtil.ShareTarget target = null;
					if (this.selectedTarget.equals(this.getResources().getString(StringRes.share_facebook))) {
						target = InstaxUtil.ShareTarget.PACKAGE_NAME_FACEBOOK;
					} else if (this.selectedTarget.equals(this.getResources().getString(StringRes.share_twitter))) {
						target = InstaxUtil.ShareTarget.PACKAGE_NAME_TWITTER;
					} else if (this.selectedTarget.equals(this.getResources().getString(StringRes.share_weibo))) {
						target = InstaxUtil.ShareTarget.PACKAGE_NAME_WEIBO;
					}
					ArrayList activities = InstaxUtil.findShareActivities(this.getApplicationContext(), target);
					// An empty result, or a null first entry, becomes ActivityNotFoundException,
					// so the first catch shows the upload error that matches selectedTarget.
					if (activities.size() == 0) throw new ActivityNotFoundException();
					if (activities.get(0) == null) throw new ActivityNotFoundException();
					// The intent names no package or component. target only decides whether a
					// matching app is installed, and the system resolves which activity receives
					// the intent.
					Intent intent = new Intent();
					intent.setAction("android.intent.action.SEND");
					String[] paths = this.exportSharedImage();
					Uri uri = Uri.fromFile(new File(paths[0]));
					intent.putExtra("android.intent.extra.STREAM", uri);
					intent.setType("image/jpg");
					this.startActivity(intent);
					// Reached only after startActivity returns. If it throws, the menu stays open
					// and a catch block reports the error.
					this.shareDialog.dismiss();
					InstaxUtil.logDebug("SNSImageSelectActivity", "Share File : " + uri.toString());
					break;
				}
				case 1300: {
					// The share menu dialog is built once and reused
					if (this.shareDialog == null) {
						// "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
						LinearLayout menuLayout = (LinearLayout)((LayoutInflater)this.getSystemService("layout_inflater")).inflate(LayoutRes.dialog_share_menu, null, false);
						ListView menuList = (ListView)menuLayout.findViewById(IdRes.share_menu_list);
						menuList.setDivider(this.getResources().getDrawable(ColorRes.list_divider));
						// The divider height is 2 pixels.
						menuList.setDividerHeight(2);
						// The click listener matches rows by their text, not their position, so
						// reordering these items doesn't change which action runs.
						ArrayList<String> menuItems = new ArrayList<>();
						menuItems.add(this.getResources().getString(StringRes.share_gallery));
						menuItems.add(this.getResources().getString(StringRes.share_facebook));
						menuItems.add(this.getResources().getString(StringRes.share_twitter));
						menuItems.add(this.getResources().getString(StringRes.share_weibo));
						menuItems.add(this.getResources().getString(StringRes.share_sns_logout));
						menuList.setAdapter(new ArrayAdapter<String>(this.getApplicationContext(), android.R.layout.simple_list_item_1, menuItems) {
							@Override
							public View getView(int position, View convertView, ViewGroup parent) {
								TextView itemView = (TextView)super.getView(position, convertView, parent);
								// 17 is Gravity.CENTER, which is CENTER_HORIZONTAL (1) combined
								// with CENTER_VERTICAL (16).
								itemView.setGravity(17);
								itemView.setTextColor(SNSImageSelectActivity.this.getResources().getColor(ColorRes.menu_text));
								return itemView;
							}
						});
						menuList.setOnItemClickListener(new ShareMenuClickListener());
						((Button)menuLayout.findViewById(IdRes.share_menu_cancel)).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Analytics.logEvent(SNSImageSelectActivity.this.getApplicationContext(), "Share", "Share_Cancel");
								SNSImageSelectActivity.this.shareDialog.dismiss();
							}
						});
						this.shareDialog = new Dialog(this);
						// Feature 1 is Window.FEATURE_NO_TITLE.
						this.shareDialog.requestWindowFeature(1);
						this.shareDialog.setContentView(menuLayout);
						this.shareDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
								// 4 is KEYCODE_BACK. The check ignores the event action, so both
								// the down and up events dismiss the dialog. Returning false keeps
								// the default key handling.
								if (keyCode == 4) {
									Analytics.logEvent(SNSImageSelectActivity.this.getApplicationContext(), "Share", "Share_Back");
									dialog.dismiss();
								}
								return false;
							}
						});
					}
					// Showing the menu again while it is already visible is skipped.
					if (this.shareDialog.isShowing()) break;
					this.shareDialog.show();
					break;
				}
				// A logout makes no service call here. Once the connection check lets it through,
				// it posts 1106, which only shows the done message.
				case 1105: {
					if (!this.handleConnection(message.arg1)) break;
					Message logoutMessage = Message.obtain();
					logoutMessage.what = 1106;
					this.handler.sendMessage(logoutMessage);
					break;
				}
				// Re-posts the request named by selectedTarget with arg1 2, so handleConnection
				// takes its second-attempt branch. For example, the Twitter share label gives what
				// 524 and arg1 2. A label that matches nothing leaves what at 0, which the default
				// case ignores.
				case 1102: 
				case 1103: {
					Message retryMessage = Message.obtain();
					retryMessage.arg1 = 2;
					// If no menu click has set selectedTarget yet, equals throws
					// NullPointerException. The generic catch then only logs it, because what is
					// not 523, 524 or 525.
					if (this.selectedTarget.equals(this.getResources().getString(StringRes.share_facebook))) {
						retryMessage.what = 523;
					} else if (this.selectedTarget.equals(this.getResources().getString(StringRes.share_twitter))) {
						retryMessage.what = 524;
					} else if (this.selectedTarget.equals(this.getResources().getString(StringRes.share_weibo))) {
						retryMessage.what = 525;
					} else if (this.selectedTarget.equals(this.getString(StringRes.logout_facebook))) {
						retryMessage.what = 1105;
					} else if (this.selectedTarget.equals(this.getString(StringRes.logout_weibo))) {
						retryMessage.what = 1105;
					} else if (this.selectedTarget.equals(this.getString(StringRes.logout_twitter))) {
						retryMessage.what = 1105;
					}
					this.handler.sendMessage(retryMessage);
					break;
				}
				case 1106: {
					// text stays null when selectedTarget is not a logout label, and the dialog
					// then shows no message.
					String text = null;
					if (this.selectedTarget.equals(this.getString(StringRes.logout_facebook))) {
						text = this.getString(StringRes.logout_facebook_done);
					} else if (this.selectedTarget.equals(this.getString(StringRes.logout_weibo))) {
						text = this.getString(StringRes.logout_weibo_done);
					} else if (this.selectedTarget.equals(this.getString(StringRes.logout_twitter))) {
						text = this.getString(StringRes.logout_twitter_done);
					}
					new AlertDialog.Builder(this).setMessage(text).setPositiveButton(this.getResources().getString(StringRes.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							return false;
						}
					}).setCancelable(false).create().show();
					break;
				}
				default: {
					break;
				}
			}
		}
		catch (ActivityNotFoundException exception) {
			// Chooses the upload error from selectedTarget rather than the message code. Any other
			// target, such as a logout label, gets only the log entry.
			InstaxUtil.logMessage("SNSImageSelectActivity", "\u5171\u6709\u5931\u6557\uff08\u516c\u5f0f\u30a2\u30d7\u30ea\u672a\u30a4\u30f3\u30b9\u30c8\u30fc\u30eb\uff09", exception, true);
			if (this.selectedTarget.equals(this.getResources().getString(StringRes.share_facebook))) {
				this.shareManager.showMessage(ErrorDialogManager.ErrorType.ERROR_UPLOAD_FACEBOOK);
				return false;
			}
			if (this.selectedTarget.equals(this.getResources().getString(StringRes.share_twitter))) {
				this.shareManager.showMessage(ErrorDialogManager.ErrorType.ERROR_UPLOAD_TWITTER);
				return false;
			}
			if (!this.selectedTarget.equals(this.getResources().getString(StringRes.share_weibo))) return false;
			this.shareManager.showMessage(ErrorDialogManager.ErrorType.ERROR_UPLOAD_WEIBO);
			return false;
		}
		catch (Exception exception) {
			// Other failures on a share code show that service's upload error. A failure on 1105
			// still posts 1106, so the done message appears even when the connection step threw.
			if (message.what != 1105) {
				InstaxUtil.logMessage("SNSImageSelectActivity", "Share failed", exception, true);
				if (message.what == 523) {
					this.shareManager.showMessage(ErrorDialogManager.ErrorType.ERROR_UPLOAD_FACEBOOK);
				} else if (message.what == 524) {
					this.shareManager.showMessage(ErrorDialogManager.ErrorType.ERROR_UPLOAD_TWITTER);
				} else if (message.what == 525) {
					this.shareManager.showMessage(ErrorDialogManager.ErrorType.ERROR_UPLOAD_WEIBO);
				}
				return false;
			}
			Message logoutMessage = Message.obtain();
			logoutMessage.arg1 = 2;
			logoutMessage.what = 1106;
			this.handler.sendMessage(logoutMessage);
			return false;
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Feature 1 is FEATURE_NO_TITLE, and it must be requested before setContentView.
		this.requestWindowFeature(1);
		this.setContentView(LayoutRes.activity_sns_image_select);
		this.colorValues = this.getResources().getIntArray(ArrayRes.color_values);
		this.sizeValues = this.getResources().getIntArray(ArrayRes.size_values);
		// The handler has to exist before shareManager, which is constructed with it.
		this.handler = new Handler(this);
		this.shareManager = new ErrorDialogManager(this, this.handler);
		this.shareDialog = null;
		this.logoutDialog = null;
		this.selectedTarget = null;
		// On large screens the bottom bar gets a fixed height of 150 dp, floored to pixels. For
		// example, density 2.0 gives 300 px. -1 is MATCH_PARENT for the width, and rule 12 is
		// ALIGN_PARENT_BOTTOM.
		if (InstaxUtil.isLargeScreen(this.getResources())) {
			float density = this.getResources().getDisplayMetrics().density;
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, (int)Math.floor(density * 150.0f));
			layoutParams.addRule(12);
			this.findViewById(IdRes.bottom_bar).setLayoutParams(layoutParams);
		}
		this.rootLayout = (RelativeLayout)this.findViewById(IdRes.image_area);
		this.rootLayout.setOnTouchListener(new ScreenTouchListener());
		Intent intent = this.getIntent();
		// Throws NullPointerException when the launching intent lacks the extra keyed by the
		// extra_image_data string.
		Objects.requireNonNull(intent.getSerializableExtra(this.getResources().getString(StringRes.extra_image_data)));
		this.cacheHelper = new PrinterStatus();
		throw null;
	}

	/**
	 * Watches touches on the image area and reacts only when a gesture ends or is cancelled.
	 */
	private class ScreenTouchListener
	implements View.OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// ACTION_UP or ACTION_CANCEL
			if (event.getAction() != 0 && (event.getAction() == 1 || event.getAction() == 3)) {
				throw null;
			}
			// Returning false leaves the event unconsumed, so the view's own touch handling still
			// runs.
			return false;
		}
	}

	/**
	 * Maps a clicked share-menu row to its action by comparing the row text with the menu's
	 * resource strings.
	 */
	private class ShareMenuClickListener
	implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
			try {
				// The rows come from ArrayAdapter with simple_list_item_1, whose row views are
				// TextViews, so this cast holds.
				String label = ((TextView)itemView).getText().toString();
				Message message = Message.obtain();
				if (label.equals(SNSImageSelectActivity.this.getResources().getString(StringRes.share_gallery))) {
					Analytics.logEvent(SNSImageSelectActivity.this.getApplicationContext(), "Share", "Share_Garally");
					// The gallery save runs inline, with no handler message or connection check.
					// It exports the JPEG and copies it with copyFileToCamera, and a null URI from
					// the copy means the save failed.
					if (InstaxUtil.isExternalStorageMounted()) {
						InstaxUtil.logDebug("SNSImageSelectActivity", "\u753b\u50cf\u306e\u30b3\u30d4\u30fc\u958b\u59cb");
						String[] paths = SNSImageSelectActivity.this.exportSharedImage();
						Uri uri = InstaxUtil.copyFileToCamera(SNSImageSelectActivity.this.getApplicationContext(), paths[0], paths[1]);
						InstaxUtil.logDebug("SNSImageSelectActivity", "\u753b\u50cf\u306e\u30b3\u30d4\u30fc\u7d42\u4e86");
						SNSImageSelectActivity.this.shareDialog.dismiss();
						if (uri != null) {
							new AlertDialog.Builder(SNSImageSelectActivity.this)
									.setMessage(SNSImageSelectActivity.this.getResources().getString(StringRes.save_complete))
									.setPositiveButton(SNSImageSelectActivity.this.getResources().getString(StringRes.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).create().show();
						} else {
							SNSImageSelectActivity.this.shareManager.showMessage(ErrorDialogManager.ErrorType.FAILED_SAVE_PICTURE);
						}
					} else {
						SNSImageSelectActivity.this.shareManager.showMessage(ErrorDialogManager.ErrorType.SD_NOT_AVALABLE_EROR);
					}
				} else if (label.equals(SNSImageSelectActivity.this.getResources().getString(StringRes.share_facebook))) {
					Analytics.logEvent(SNSImageSelectActivity.this.getApplicationContext(), "Share", "Share_Facebook");
					// arg1 1 marks the first attempt for handleConnection. selectedTarget is set
					// before the message is posted because handleMessage reads it.
					message.what = 523;
					message.arg1 = 1;
					SNSImageSelectActivity.this.selectedTarget = label;
					SNSImageSelectActivity.this.handler.sendMessage(message);
				} else if (label.equals(SNSImageSelectActivity.this.getResources().getString(StringRes.share_twitter))) {
					Analytics.logEvent(SNSImageSelectActivity.this.getApplicationContext(), "Share", "Share_Twitter");
					message.what = 524;
					message.arg1 = 1;
					SNSImageSelectActivity.this.selectedTarget = label;
					SNSImageSelectActivity.this.handler.sendMessage(message);
				} else if (label.equals(SNSImageSelectActivity.this.getResources().getString(StringRes.share_weibo))) {
					Analytics.logEvent(SNSImageSelectActivity.this.getApplicationContext(), "Share", "Share_Weibo");
					message.what = 525;
					message.arg1 = 1;
					SNSImageSelectActivity.this.selectedTarget = label;
					SNSImageSelectActivity.this.handler.sendMessage(message);
				} else if (label.equals(SNSImageSelectActivity.this.getResources().getString(StringRes.share_sns_logout))) {
					Analytics.logEvent(SNSImageSelectActivity.this.getApplicationContext(), "Share", "Share_SNSLogout");
					// The logout menu reuses the share menu layout with three logout entries. Its
					// Cancel button and Back key return to the share menu by posting 1300.
					LinearLayout logoutLayout = (LinearLayout)((LayoutInflater)SNSImageSelectActivity.this.getSystemService("layout_inflater"))
							.inflate(LayoutRes.dialog_share_menu, null, false);
					ListView logoutList = (ListView)logoutLayout.findViewById(IdRes.share_menu_list);
					logoutList.setDivider(SNSImageSelectActivity.this.getResources().getDrawable(ColorRes.list_divider));
					logoutList.setDividerHeight(2);
					ArrayList<String> logoutItems = new ArrayList<>();
					logoutItems.add(SNSImageSelectActivity.this.getResources().getString(StringRes.logout_facebook));
					logoutItems.add(SNSImageSelectActivity.this.getResources().getString(StringRes.logout_twitter));
					logoutItems.add(SNSImageSelectActivity.this.getResources().getString(StringRes.logout_weibo));
					logoutList.setAdapter(new ArrayAdapter<String>(SNSImageSelectActivity.this.getApplicationContext(),
							android.R.layout.simple_list_item_1, logoutItems) {
						@Override
						public View getView(int position, View convertView, ViewGroup parent) {
							TextView textView = (TextView)super.getView(position, convertView, parent);
							textView.setGravity(17);
							textView.setTextColor(SNSImageSelectActivity.this.getResources().getColor(ColorRes.menu_text));
							return textView;
						}
					});
					// Each logout row sets selectedTarget and posts 1105 with arg1 1, so the
					// logout goes through the same connection check as a share.
					logoutList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							Message logoutMessage = Message.obtain();
							String logoutLabel = ((TextView)view).getText().toString();
							if (logoutLabel.equals(SNSImageSelectActivity.this.getResources().getString(StringRes.logout_facebook))) {
								Analytics.logEvent(SNSImageSelectActivity.this.getApplicationContext(), "Share", "Share_FacebookLogout");
								InstaxUtil.logDebug("SNSImageSelectActivity", "FaceBook\u304b\u3089\u30ed\u30b0\u30a2\u30a6\u30c8");
								logoutMessage.what = 1105;
								logoutMessage.arg1 = 1;
								SNSImageSelectActivity.this.selectedTarget = logoutLabel;
								SNSImageSelectActivity.this.handler.sendMessage(logoutMessage);
							} else if (logoutLabel.equals(SNSImageSelectActivity.this.getResources().getString(StringRes.logout_weibo))) {
								Analytics.logEvent(SNSImageSelectActivity.this.getApplicationContext(), "Share", "Share_WeiboLogout");
								InstaxUtil.logDebug("SNSImageSelectActivity", "Weibo\u304b\u3089\u30ed\u30b0\u30a2\u30a6\u30c8");
								logoutMessage.what = 1105;
								logoutMessage.arg1 = 1;
								SNSImageSelectActivity.this.selectedTarget = logoutLabel;
								SNSImageSelectActivity.this.handler.sendMessage(logoutMessage);
							} else if (logoutLabel.equals(SNSImageSelectActivity.this.getResources().getString(StringRes.logout_twitter))) {
								Analytics.logEvent(SNSImageSelectActivity.this.getApplicationContext(), "Share", "Share_TwitterLogout");
								InstaxUtil.logDebug("SNSImageSelectActivity", "Twitter\u304b\u3089\u30ed\u30b0\u30a2\u30a6\u30c8");
								logoutMessage.what = 1105;
								logoutMessage.arg1 = 1;
								SNSImageSelectActivity.this.selectedTarget = logoutLabel;
								SNSImageSelectActivity.this.handler.sendMessage(logoutMessage);
							}
							if (SNSImageSelectActivity.this.logoutDialog.isShowing()) {
								SNSImageSelectActivity.this.logoutDialog.dismiss();
							}
						}
					});
					// The dialog is created and given logoutLayout only on the first logout click.
					// Later clicks reuse that dialog.
					if (SNSImageSelectActivity.this.logoutDialog == null) {
						SNSImageSelectActivity.this.logoutDialog = new Dialog(SNSImageSelectActivity.this);
						SNSImageSelectActivity.this.logoutDialog.requestWindowFeature(1);
						SNSImageSelectActivity.this.logoutDialog.setContentView(logoutLayout);
					}
					// The key listener is replaced on every logout click.
					SNSImageSelectActivity.this.logoutDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							// Back key released: return to the share menu
							if (keyCode == 4 && event.getAction() == 1) {
								dialog.dismiss();
								Message menuMessage = Message.obtain();
								menuMessage.what = 1300;
								SNSImageSelectActivity.this.handler.sendMessage(menuMessage);
							}
							return false;
						}
					});
					((Button)logoutLayout.findViewById(IdRes.share_menu_cancel)).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Analytics.logEvent(SNSImageSelectActivity.this.getApplicationContext(), "Share", "Share_LogoutCancel");
							SNSImageSelectActivity.this.logoutDialog.dismiss();
							Message menuMessage = Message.obtain();
							menuMessage.what = 1300;
							SNSImageSelectActivity.this.handler.sendMessage(menuMessage);
						}
					});
					SNSImageSelectActivity.this.logoutDialog.show();
				}
			} catch (Exception exception) {
				// Failures while handling a menu click are only logged. No error dialog is shown.
				InstaxUtil.logMessage("SNSImageSelectActivity", "\u5171\u6709\u5b9f\u884c\u6642\u306b\u4f8b\u5916\u767a\u751f", exception, true);
			} finally {
				// Runs after every click, including the logout branch, so the share menu closes as
				// the logout menu opens. It also runs after a failure.
				InstaxUtil.logDebug("SNSImageSelectActivity", "\u5171\u6709\u6a5f\u80fd\u9078\u629e\u30e1\u30cb\u30e5\u30fc\u3092\u975e\u8868\u793a");
				if (SNSImageSelectActivity.this.shareDialog.isShowing()) {
					SNSImageSelectActivity.this.shareDialog.dismiss();
				}
			}
		}
	}
}
