/*
 * Shows the album screen where the user picks a photo from device folders or from linked online
 * services, either to open it in PreviewActivity or to return it to the calling screen for a frame
 * template slot, a my-template slot or a share slot. The PhotoAlbumManager singleton holds each
 * group's cached items, the active source and the folder indices. Tabs, menus and login results
 * change currentGroup. Every load, failure and logout notice is sent as a Message through one
 * Handler into MessageCallback, which stores the items and calls showGroupAt or showThumbnailGrid.
 * Device photos are loaded on an AsyncTask that queries MediaStore and groups the results by
 * folder, while online groups start login screens whose results come back through
 * onActivityResult. Integer.MIN_VALUE marks an unset index or position, and a manager index equal
 * to currentPosition (-1) marks that no device folder is open.
 */
package com.elsadex.instaxshare.photoalbum;

import Component.CustomSearchView;
import Component.FontFitWithWidthTextView;

import app.adapter.GridViewHolder;
import app.adapter.ItemAdapter;
import app.adapter.PhotoAlbumGridAdapter;

import app.album.Photo;
import app.album.PhotoAlbumManager;
import app.album.PhotoFolder;

import analytics.Analytics;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsadex.instaxshare.ErrorDialogManager;
import com.elsadex.instaxshare.preview.PreviewActivity;
import com.elsadex.instaxshare.sns.dropbox.UserActivity;
import com.elsadex.instaxshare.sns.flickr.FlickrApi;
import com.elsadex.instaxshare.sns.flickr.LoginActivity;
import com.elsadex.instaxshare.sns.googlephotos.SignInActivity;
import com.elsadex.instaxshare.sns.instagram.InstaLoginActivity;
import com.elsadex.instaxshare.sns.weibo.WeiboLoginActivity;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import session.InstaSession;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import task.SnsLogoutTask;

import app.ui.BaseFragmentActivity;
import app.ui.LogViewDialog;
import app.ui.ProgressDialog2;
import com.elsadex.instaxshare.R;

import app.editor.InstaxUtil;
import app.editor.InstaxUtil.PhotoGroup;
import app.editor.PrinterSettings;
import app.editor.WifiControl;
import app.editor.WifiControl2;

import account.WeiboTokenStore;

/**
 * Implements OnConnectionFailedListener because onCreate passes this activity to enableAutoManage
 * as the failure listener.
 */
public class PhotoAlbumActivity extends BaseFragmentActivity
		implements GoogleApiClient.OnConnectionFailedListener{
	/**
	 * Request codes for the login screens; onActivityResult matches them and, on RESULT_OK,
	 * reposts the manager's items as sLOAD_IMAGES.
	 */
	private static final int sINSTAGRAM_ACTIVITY		= 305;
	private static final int sWEIBO_ACTIVITY			= 306;
	private static final int sDROPBOX_ACTIVITY			= 309;
	private static final int sGOOGLE_ACTIVITY			= 308;
	private static final int sFLICKR_ACTIVITY			= 310;
	// 写真取得用
	private static final int sLOAD_IMAGES				= 301;
	/**
	 * Load types double as Message.what, because LoadImagesTask posts its result under the load
	 * type it was started with, so the handler can tell a first load from a reload.
	 */
	private static final int sRELOAD_IMAGES				= 304;
	// SNSとの連携処理
	private static final int sLOAD_REMOTE_IMAGES		= 312;
	/**
	 * Failure codes: handleMessage ends the process when arg1 is 1, and otherwise sends the load
	 * or logout request again with arg1 set to 2.
	 */
	private static final int sLOAD_REMOTE_IMAGES_FAILED = 1102;
	private static final int sLOAD_REMOTE_IMAGES_OVER_QUOTA = 1103;
	/**
	 * arg1 is 1 for a request from the logout menu and 2 for a repeated one; checkNetworkState
	 * receives it.
	 */
	private static final int sLOGOUT_AND_RELOAD			= 1105;
	/**
	 * Posted by logout when no revoke task was started; the handler drops the cached items of the
	 * logged-out service and shows a notice.
	 */
	private static final int sNETWORK_ERROR				= 1106;
	// モード
	private int mode									= Integer.MIN_VALUE;
	/**
	 * Together with bunkatsuIndex and myTemplateIndex, MIN_VALUE means unset; when all three are
	 * unset a tap opens PreviewActivity, otherwise the chosen photo goes back to the caller
	 * through setResult.
	 */
	private int shareIndex								= Integer.MIN_VALUE;
	/**
	 * Created in onCreate around MessageCallback and handed to WifiControl, ErrorDialogManager and
	 * SnsLogoutTask, so their notices arrive in handleMessage.
	 */
	private Handler handler;
	// 表示ビュー
	private ListView listView							= null;
	private GridView gridView							= null;
	/**
	 * Made visible by showGroupAt only while a device folder is open in the grid, and hidden in
	 * every other view.
	 */
	private RelativeLayout emptyPanel					= null;
	private TextView titleView							= null;
	private ImageButton backButton						= null;
	// アダプターホルダー
	private ProgressDialog2 progressDialog;
	/**
	 * showGroupAt creates this adapter when it is null; refreshAdapter and finishActivity set it
	 * to null, so the next display starts with a fresh adapter.
	 */
	private PhotoAlbumGridAdapter gridAdapter;
	/**
	 * Folder-list adapter, created once by showThumbnailGrid and refilled from the manager on each
	 * call.
	 */
	private ItemAdapter thumbnailAdapter;
	// アルバム操作ヘルパー
	private PhotoAlbumManager albumManager;
	/**
	 * Debug log dialog, created on the first tap of the debug button and released in
	 * finishActivity.
	 */
	private LogViewDialog albumHelper;
	private ImageView headerImage;
	// 位置情報保存
	private int currentPosition							= -1;
	private ErrorDialogManager errorNotifier;
	// フレームテンプレートの選択枠番号
	private int bunkatsuIndex							= Integer.MIN_VALUE;
	// マイテンプレート選択かを判別する枠番号
	private int myTemplateIndex							= Integer.MIN_VALUE;

	/**
	 * Tag text from the launching intent, shown in the search view and passed on when a hash-tag
	 * photo is opened.
	 */
	private String hashTag;
	// ログ出力タグ
	private String logTag								= "PhotoAlbumActivity";
	// 読み込み中フラグ
	private boolean loadingNow = false;
	// 複数選択モードフラグ
	private boolean selectionMode = false;
	/**
	 * Grid position of the device photo last opened in preview, or MIN_VALUE; refreshAdapter uses
	 * it to keep that cell on screen, and showGroupAt adds no top offset while it is set.
	 */
	private int groupBySelectedPosition 				= Integer.MIN_VALUE;
	/**
	 * True from the moment a device photo is opened in preview until onActivityResult rebuilds the
	 * grid; while it is set, onPause hides and recycles the grid.
	 */
	private boolean pendingRefresh = false;
	// Activity状態フラグ
	private boolean finishing = false;
	// グループ分け項目
	private PhotoGroup currentGroup = null;
	/**
	 * Manager source at launch in a picking mode. It is restored when a frame-template photo is
	 * returned, and initViews and onCreate treat a non-null value as marking a picking mode.
	 */
	private PhotoGroup previousGroup = null;
	/**
	 * First visible grid cell to restore. It is read from the intent and saved on a photo tap, and
	 * it is reset to MIN_VALUE, meaning the top, whenever the group changes.
	 */
	private int groupByDateGridPosition = Integer.MIN_VALUE;

	/**
	 * Built on the first createSnsMenu call and reused after that.
	 */
	private Dialog menuDialog = null;

	/**
	 * Built on the first createLogoutMenu call and reused after that.
	 */
	private Dialog snsMenuDialog = null;

	/**
	 * Intent key taken from R.string.photo_album_hash_tag; the tapped photo's dataIndex is sent
	 * under it.
	 */
	private String hashTagKey;
	/**
	 * Intent key taken from R.string.photo_album_grid_position; it carries the screen id that
	 * onCreate reads into mode.
	 */
	private String groupKey;
	/**
	 * Used only by logout to sign out of Google.
	 */
	GoogleApiClient googleApiClient;

	// グリッドのアダプタを作り直し、表示を更新する
	// exit_flag：trueの場合はスクロール位置を引き継がない
	private void refreshAdapter(boolean exit_flag) {
		// MIN_VALUE means there is no scroll position to restore, and it stays that way when
		// exit_flag is true.
		int gridPosition = Integer.MIN_VALUE;
		int offset = 0;
		if (!exit_flag) {
			gridPosition = gridView.getFirstVisiblePosition();
			// The offset pushes the target down by one or two rows when the last opened photo is
			// in the bottom rows; see getScrollOffset.
			offset = getScrollOffset(groupBySelectedPosition);
		}
		if (gridAdapter != null) {
			gridAdapter.clearSections();
		}
		gridAdapter = null;
		// The grid has no adapter until showGroupAt, or the handler after a load, attaches a new
		// one.
		gridView.setAdapter(null);
		// Reprint always reloads; other groups reuse cached items when the manager has them and
		// load only when it does not.
		if (currentGroup == PhotoGroup.GROUP_REPRINT) {
			loadGroup(currentGroup, sRELOAD_IMAGES);
		} else if (currentGroup != albumManager.getSource()) {
			if (albumManager.getItemsFor(currentGroup) != null) {
				albumManager.setSource(currentGroup);
				showGroupAt(gridPosition);
			} else {
				loadGroup(currentGroup, sLOAD_IMAGES);
			}
		} else {
			// The source is unchanged, so the grid is shown again for the folder the manager
			// remembers.
			gridView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			showGroupAt(albumManager.getCurrentIndex());
		}
		// This runs after showGroupAt, so the restored position overrides the position that
		// showGroupAt set.
		if (gridPosition !=  Integer.MIN_VALUE) {
			gridView.setSelection(gridPosition + offset);
		}
	}
	// 選択項目の表示を更新する
	private void showGroupAt(int gridPosition) {
		// reprinting only takes effect when the adapter is created here, because an existing
		// adapter is reused.
		boolean reprinting = currentGroup == PhotoGroup.GROUP_REPRINT;
		gridView.setAdapter(null);
		if (gridAdapter != null) {
			gridAdapter.clearSections();
		} else {
			gridAdapter = new PhotoAlbumGridAdapter(getApplicationContext(), reprinting);
		}
		gridAdapter.groupType = currentGroup;
		// An open device folder: the sections come from the manager's date groups for the folder
		// at gridPosition, and the title is that folder's dateText, which buildFolderList sets to
		// the folder's last path segment.
		if (currentGroup == PhotoGroup.GROUP_SMART_PHONE && gridView.getVisibility() == View.VISIBLE) {
			gridAdapter.setHideItems(false);
			emptyPanel.setVisibility(View.VISIBLE);
			gridAdapter.setSections(albumManager.getDateGroups(getApplicationContext(), gridPosition));
			titleView.setText(((PhotoFolder) albumManager.getItems().get(gridPosition)).dateText);
		} else {
			emptyPanel.setVisibility(View.GONE);
			gridAdapter.setSections(albumManager.getItems());
		}
		// Selections saved before another screen was opened are applied once and then cleared, so
		// a later refresh does not apply them again.
		if (albumManager.getSelections() != null && albumManager.getSelections().size() != 0) {
			gridAdapter.setSectionSelected(albumManager.getSelections());
			albumManager.getSelections().clear();
		}
		// Item hiding is off only for Facebook, Dropbox, Google Photos and device photos; all
		// other groups hide items.
		if (currentGroup != PhotoGroup.GROUP_FACEBOOK && currentGroup != PhotoGroup.GROUP_DROPBOX
				&& currentGroup != PhotoGroup.GROUP_GOOGLEPHOTO && currentGroup != PhotoGroup.GROUP_SMART_PHONE) {
			gridAdapter.setHideItems(true);
		} else {
			gridAdapter.setHideItems(false);
		}
		// Online groups and the hash-tag group mark the adapter as remote, force the grid view and
		// always start at the top.
		if (currentGroup != PhotoGroup.GROUP_FACEBOOK && currentGroup != PhotoGroup.GROUP_INSTAGRAM
				&& currentGroup != PhotoGroup.GROUP_WEIBO && currentGroup != PhotoGroup.GROUP_DROPBOX
				&& currentGroup != PhotoGroup.GROUP_GOOGLEPHOTO && currentGroup  != PhotoGroup.GROUP_FLICKR
				&& currentGroup != PhotoGroup.GROUP_HASH_TAG) {
			gridAdapter.remoteLoading = false;
		} else {
			gridAdapter.remoteLoading = true;
			gridView.setVisibility(View.VISIBLE);
			emptyPanel.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			groupByDateGridPosition = Integer.MIN_VALUE;
		}
		gridView.setAdapter(gridAdapter);
		gridAdapter.notifyDataSetChanged();
		// The target is the saved first visible cell, or 0 when none is saved.
		int position = groupByDateGridPosition;
		if (position == Integer.MIN_VALUE) {
			position = 0;
		}
		// Passing MIN_VALUE makes getScrollOffset return 0, so no offset is added while a
		// previously opened photo is tracked. Otherwise the offset for cell 0 is used, which is
		// nonzero only when cell 0 is in the last one or two visible rows.
		int scrollOffset = getScrollOffset(
				groupBySelectedPosition != Integer.MIN_VALUE ? Integer.MIN_VALUE : 0);
		gridView.setSelection(position + scrollOffset);
	}
	/**
	 * currentPosition is set only by its initializer, so this calls showGroupAt(-1); -1 is also
	 * the manager index that means no device folder is open.
	 */
	private void refreshGrid() {
		showGroupAt(currentPosition);
	}
	// 読み込み結果やSNS連携の通知を処理する
	private class MessageCallback implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case sLOAD_IMAGES:
					// msg.obj is either the list posted by LoadImagesTask or the manager's own
					// items from onActivityResult, and it is null when the task failed.
					albumManager.setItems((ArrayList<PhotoFolder>) msg.obj);
					// A visible folder list means the device load started from the folder view, so
					// the list is refreshed instead of the grid.
					if (listView.getVisibility() == View.VISIBLE) {
						showThumbnailGrid();
					} else {
						refreshGrid();
					}
					break;
				case sRELOAD_IMAGES:
					albumManager.setItems((ArrayList<PhotoFolder>) msg.obj);
					refreshGrid();
					break;
				case sLOGOUT_AND_RELOAD:
					// The logout goes ahead only when checkNetworkState returns true.
					if (checkNetworkState(msg.arg1)) {
						logout();
					}
					break;
				case sLOAD_REMOTE_IMAGES_FAILED:
				case sLOAD_REMOTE_IMAGES_OVER_QUOTA:
					// With arg1 equal to 1, the activity recycles its views, finishes and kills
					// its own process.
					if (msg.arg1 == 1) {
						InstaxUtil.logDebug(logTag, "アクティビティを終了");
						InstaxUtil.recycleView(findViewById(R.id.mainLayout));
						System.gc();
						finish();
						Process.killProcess(Process.myPid());
						break;
					}
					if (!progressDialog.isShowing()) {
						progressDialog.showProgress();
					}
					// Otherwise the request is queued again with arg1 set to 2. For a group that
					// is neither online nor a logout group, what stays 0, which Message.obtain
					// sets, and the default case ignores it.
					Message message = Message.obtain();
					message.arg1 = 2;
					if (currentGroup == PhotoGroup.GROUP_FACEBOOK || currentGroup == PhotoGroup.GROUP_INSTAGRAM
							|| currentGroup == PhotoGroup.GROUP_WEIBO || currentGroup == PhotoGroup.GROUP_DROPBOX
							|| currentGroup == PhotoGroup.GROUP_GOOGLEPHOTO || currentGroup == PhotoGroup.GROUP_FLICKR) {
						message.what = sLOAD_REMOTE_IMAGES;
					} else if (currentGroup == PhotoGroup.GROUP_FACEBOOK_LOGOUT
							|| currentGroup == PhotoGroup.GROUP_INSTAGRAM_LOGOUT
							|| currentGroup == PhotoGroup.GROUP_WEIBO_LOGOUT
							|| currentGroup == PhotoGroup.GROUP_DROPBOX_LOGOUT
							|| currentGroup == PhotoGroup.GROUP_GOOGLEPHOTO_LOGOUT
							|| currentGroup == PhotoGroup.GROUP_FLICKR_LOGOUT) {
						message.what = sLOGOUT_AND_RELOAD;
					}
					message.arg1 = 2;
					handler.sendMessage(message);
					break;
				case sNETWORK_ERROR:
					if (!progressDialog.isShowing()) {
						progressDialog.showProgress();
					}
					// The endless for loop only serves as a block that every branch leaves with
					// break, so at most one branch runs.
					for (;;) {
						// Each logout group drops its service's cached items, and the grid is
						// emptied only when that service is the one on screen.
						if (currentGroup == PhotoGroup.GROUP_INSTAGRAM_LOGOUT) {
							boolean reload = albumManager.getSource() == PhotoGroup.GROUP_INSTAGRAM;
							albumManager.removeSource(PhotoGroup.GROUP_INSTAGRAM);
							if (reload) {
								groupByDateGridPosition = Integer.MIN_VALUE;
								gridAdapter.clearSections();
								gridView.setAdapter(gridAdapter);
								gridAdapter.notifyDataSetChanged();
							}
							break;
						}
						if (currentGroup == PhotoGroup.GROUP_FACEBOOK_LOGOUT) {
							boolean reload = albumManager.getSource() == PhotoGroup.GROUP_FACEBOOK;
							albumManager.removeSource(PhotoGroup.GROUP_FACEBOOK);
							if (reload) {
								groupByDateGridPosition = Integer.MIN_VALUE;
								gridAdapter.clearSections();
								gridView.setAdapter(gridAdapter);
								gridAdapter.notifyDataSetChanged();
							}
							break;
						}
						if (currentGroup == PhotoGroup.GROUP_WEIBO_LOGOUT) {
							boolean reload = albumManager.getSource() == PhotoGroup.GROUP_WEIBO;
							albumManager.removeSource(PhotoGroup.GROUP_WEIBO);
							if (reload) {
								groupByDateGridPosition = Integer.MIN_VALUE;
								gridAdapter.clearSections();
								gridView.setAdapter(gridAdapter);
								gridAdapter.notifyDataSetChanged();
							}
							break;
						}
						if (currentGroup == PhotoGroup.GROUP_DROPBOX_LOGOUT) {
							boolean reload = albumManager.getSource() == PhotoGroup.GROUP_DROPBOX;
							albumManager.removeSource(PhotoGroup.GROUP_DROPBOX);
							if (reload) {
								groupByDateGridPosition = Integer.MIN_VALUE;
								gridAdapter.clearSections();
								gridView.setAdapter(gridAdapter);
								gridAdapter.notifyDataSetChanged();
							}
							break;
						}
						if (currentGroup == PhotoGroup.GROUP_GOOGLEPHOTO_LOGOUT) {
							boolean reload = albumManager.getSource() == PhotoGroup.GROUP_GOOGLEPHOTO;
							albumManager.removeSource(PhotoGroup.GROUP_GOOGLEPHOTO);
							if (reload) {
								groupByDateGridPosition = Integer.MIN_VALUE;
								gridAdapter.clearSections();
								gridView.setAdapter(gridAdapter);
								gridAdapter.notifyDataSetChanged();
							}
							break;
						}
						if (currentGroup == PhotoGroup.GROUP_FLICKR_LOGOUT) {
							boolean reload = albumManager.getSource() == PhotoGroup.GROUP_FLICKR;
							albumManager.removeSource(PhotoGroup.GROUP_FLICKR);
							if (reload) {
								groupByDateGridPosition = Integer.MIN_VALUE;
								gridAdapter.clearSections();
								gridView.setAdapter(gridAdapter);
								gridAdapter.notifyDataSetChanged();
							}
							break;
						}
						break;
					}
					// The notice cannot be cancelled: the key listener returns false, so keys keep
					// their default handling, and only OK closes it.
					new AlertDialog.Builder(PhotoAlbumActivity.this)
							.setMessage(
									getResources().getString(R.string.photo_album_snslogout_message))
							.setPositiveButton(getResources().getString(R.string.share_popup_ok),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).setOnKeyListener(
											new DialogInterface.OnKeyListener() {
												@Override
												public boolean onKey(DialogInterface dialog,
																	 int keyCode, KeyEvent event) {
													return false;
												}
							}).setCancelable(false).create().show();
					break;
				case sLOAD_REMOTE_IMAGES:
					// The current source's cached items are dropped first, so this always loads
					// again from the service.
					albumManager.removeCurrentSource();
					if (gridAdapter != null) {
						gridAdapter.clearSections();
						gridAdapter.notifyDataSetChanged();
					}
					// When the network check fails, a repeated request (arg1 other than 1) gives
					// up by switching to GROUP_NO_OPE. A first request keeps its group, because
					// checkNetworkState has already started a Wi-Fi connect or disconnect for it.
					if (!checkNetworkState(msg.arg1)) {
						if (msg.arg1 != 1) {
							currentGroup = PhotoGroup.GROUP_NO_OPE;
						}
					} else {
						// Each service's login screen starts with its own request code, and its
						// RESULT_OK reposts the items in onActivityResult.
						albumManager.setSource(currentGroup);
						if (currentGroup == PhotoGroup.GROUP_INSTAGRAM) {
							startInstagramLogin();
						} else if (currentGroup == PhotoGroup.GROUP_WEIBO) {
							startWeiboLogin();
						} else if (currentGroup == PhotoGroup.GROUP_DROPBOX) {
							startDropboxLogin();
						} else if (currentGroup == PhotoGroup.GROUP_GOOGLEPHOTO) {
							startGoogleLogin();
						} else if (currentGroup == PhotoGroup.GROUP_FLICKR) {
							// A FlickrApi is built with this activity before its login screen
							// starts, the same as in loadGroup.
							new FlickrApi(PhotoAlbumActivity.this);
							startFlickrLogin();
						}
					}
					break;
				default:
					break;
			}
			if (progressDialog != null && progressDialog.isShowing()) {
			    progressDialog.dismiss();
			}
			return false;
		}
	}
	/**
	 * Starts the Instagram login screen; its result returns under sINSTAGRAM_ACTIVITY.
	 */
	private void startInstagramLogin() {
		Intent intent = new Intent(getApplicationContext(), InstaLoginActivity.class);
		startActivityForResult(intent, PhotoAlbumActivity.sINSTAGRAM_ACTIVITY);
	}
	private void startWeiboLogin() {
		Intent intent = new Intent(getApplicationContext(), WeiboLoginActivity.class);
		startActivityForResult(intent, PhotoAlbumActivity.sWEIBO_ACTIVITY);
	}
	private void startDropboxLogin() {
		Intent intent = new Intent(getApplicationContext(), UserActivity.class);
		startActivityForResult(intent, PhotoAlbumActivity.sDROPBOX_ACTIVITY);
	}
	/**
	 * The Google and Flickr login screens get isStartLogin set to true; logout starts the Flickr
	 * screen with isLogout instead.
	 */
	private void startGoogleLogin() {
		Intent intent = new Intent(getApplicationContext(), SignInActivity.class);
		intent.putExtra("isStartLogin", true);
		startActivityForResult(intent, PhotoAlbumActivity.sGOOGLE_ACTIVITY);
	}
 	private void startFlickrLogin() {
		Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
		intent.putExtra("isStartLogin", true);
		startActivityForResult(intent, PhotoAlbumActivity.sFLICKR_ACTIVITY);
	}
	private void initTitle() {
		setTitleText(InstaxUtil.getStringRes(getApplicationContext(), R.string.instaxshare_title_photo_album));
	}
	private void setTitleText(String text) {
		((TextView)findViewById(R.id.titleLabel)).setText(text);
	}
	// プログレスを表示する
	private void initProgress() {
		// Creates the progress dialog on first use and shows it; it stays up until MessageCallback
		// or checkNetworkState dismisses it.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog2(PhotoAlbumActivity.this);
		}
		progressDialog.showProgress();
	}
	private void initState() {
		initViews();
	}
	private void createLogoutMenu() {
		// The list positions map to logout groups in the order of menuItems, so the list and the
		// switch below must change together.
		LayoutInflater inflater =
				(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout =
				(LinearLayout) inflater.inflate(R.layout.menu_list_items, null, false);
		ListView listView = (ListView) layout.findViewById(R.id.socialMenuGroup);
		listView.setDivider(getResources().getDrawable(R.color.edit_menu_divider_color));
		listView.setDividerHeight(2);
		ArrayList<String> menuItems = new ArrayList<String>();
		menuItems.add(getResources().getString(R.string.photo_album_sns_logout_facebook));
		menuItems.add(getResources().getString(R.string.photo_album_sns_logout_instagram));
		menuItems.add(getResources().getString(R.string.photo_album_sns_logout_Weibo));
		menuItems.add(getResources().getString(R.string.photo_album_sns_logout_dropbox));
		menuItems.add(getResources().getString(R.string.photo_album_sns_logout_google));
		menuItems.add(getResources().getString(R.string.photo_album_sns_logout_flickr));
		ArrayAdapter<?> adapter = new ArrayAdapter(getApplicationContext(),
				android.R.layout.simple_list_item_1, menuItems) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView textView = (TextView) super.getView(position, convertView, parent);
				textView.setGravity(Gravity.CENTER_HORIZONTAL |Gravity.CENTER_VERTICAL );
				textView.setTextColor(getResources().getColor(R.color.edit_menu_item_text_color));
				return textView;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The progress shown here is dismissed by checkNetworkState when the handler
				// processes the request.
				initProgress();
				Message message = Message.obtain();
				groupByDateGridPosition = Integer.MIN_VALUE;
				switch (position) {
					case 0 :
						InstaxUtil.logDebug(logTag, "FaceBookaからログアウト");
						Analytics.sendEvent(getApplicationContext(), "Menu", "Menu_FacebookLogout");
						currentGroup = InstaxUtil.PhotoGroup.GROUP_FACEBOOK_LOGOUT;
						break;
					case 1 :
						InstaxUtil.logDebug(logTag, "Instagramからログアウト");
						Analytics.sendEvent(getApplicationContext(),"Menu","Menu_InstagramLogout");
						currentGroup = InstaxUtil.PhotoGroup.GROUP_INSTAGRAM_LOGOUT;
						break;
					case 2 :
						InstaxUtil.logDebug(logTag, "Weiboからログアウト");
						Analytics.sendEvent(getApplicationContext(),"Menu","Menu_WeiboLogout");
						currentGroup = InstaxUtil.PhotoGroup.GROUP_WEIBO_LOGOUT;
						break;
					case 3 :
						currentGroup = InstaxUtil.PhotoGroup.GROUP_DROPBOX_LOGOUT;
						break;
					case 4 :
						currentGroup = InstaxUtil.PhotoGroup.GROUP_GOOGLEPHOTO_LOGOUT;
						break;
					case 5 :
						currentGroup = InstaxUtil.PhotoGroup.GROUP_FLICKR_LOGOUT;
						break;
				}
				// arg1 set to 1 marks a user request, so checkNetworkState may start a reconnect
				// instead of reporting an error.
				message.what = sLOGOUT_AND_RELOAD;
				message.arg1 = 1;
				handler.sendMessage(message);
				if (snsMenuDialog.isShowing()) {
					snsMenuDialog.dismiss();
				}
			}});
		// The dialog and its content view are created once, and later calls reuse the first
		// dialog.
		if (snsMenuDialog == null) {
			snsMenuDialog = new Dialog(this);
			snsMenuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			snsMenuDialog.setContentView(layout);
			snsMenuDialog.setCancelable(false);
		}
		snsMenuDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Back, on key up, returns to the SNS menu instead of only closing this one.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					dialog.dismiss();
					createSnsMenu();
				}
				return false;
			}
		});
		Button button = (Button)layout.findViewById(R.id.menuCancelButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				snsMenuDialog.dismiss();
				createSnsMenu();
			}
		});
		snsMenuDialog.show();
		// Closes any progress dialog that is still showing once the menu is up.
		dismissProgress();
	}
	/**
	 * Positions 0 to 3 pick Weibo, Dropbox, Google Photos and Flickr in the order createSnsMenu
	 * adds them, and 4 opens the logout menu.
	 */
	private class MenuItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			if (menuDialog.isShowing()) {
				menuDialog.dismiss();
			}
			switch (position) {
				case 0 :
					currentGroup = InstaxUtil.PhotoGroup.GROUP_WEIBO;
					albumManager.setSource(currentGroup);
					groupByDateGridPosition = Integer.MIN_VALUE;
					break;
				case 1 :
					currentGroup = InstaxUtil.PhotoGroup.GROUP_DROPBOX;
					albumManager.setSource(currentGroup);
					groupByDateGridPosition = Integer.MIN_VALUE;
					break;
				case 2 :
					currentGroup = InstaxUtil.PhotoGroup.GROUP_GOOGLEPHOTO;
					albumManager.setSource(currentGroup);
					groupByDateGridPosition = Integer.MIN_VALUE;
					break;
				case 3 :
					currentGroup = InstaxUtil.PhotoGroup.GROUP_FLICKR;
					albumManager.setSource(currentGroup);
					groupByDateGridPosition = Integer.MIN_VALUE;
					break;
				case 4 :
					Analytics.sendEvent(getApplicationContext(),"Menu","Menu_SNSLogout");
					createLogoutMenu();
					return;
				default:
					return;
			}
			// Cached items are shown at once; otherwise a first-attempt remote load (arg1 1) is
			// queued.
			if (albumManager.getItemsFor(currentGroup) != null) {
				refreshGrid();
			} else {
				Message message = Message.obtain();
				message.what = sLOAD_REMOTE_IMAGES;
				message.arg1 = 1;
				handler.sendMessage(message);
			}
		}
	}
	private void createSnsMenu() {
		LayoutInflater inflater =
				(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout =
				(LinearLayout) inflater.inflate(R.layout.menu_list_items, null, false);
		ListView listView = (ListView) layout.findViewById(R.id.socialMenuGroup);
		listView.setDivider(getResources().getDrawable(R.color.edit_menu_divider_color));
		listView.setDividerHeight(2);
		// This order must match the positions in MenuItemClickListener.
		ArrayList<String> menuItems = new ArrayList<String>();
		menuItems.add(getResources().getString(R.string.photo_album_sns_weibo));
		menuItems.add(getResources().getString(R.string.photo_album_sns_dropbox));
		menuItems.add(getResources().getString(R.string.photo_album_sns_google));
		menuItems.add(getResources().getString(R.string.photo_album_sns_flickr));
		menuItems.add(getResources().getString(R.string.photo_album_sns_logout));
		ArrayAdapter<?> adapter = new ArrayAdapter(getApplicationContext(),
				android.R.layout.simple_list_item_1, menuItems) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView textView = (TextView) super.getView(position, convertView, parent);
				textView.setGravity(Gravity.CENTER_HORIZONTAL |Gravity.CENTER_VERTICAL );
				textView.setTextColor(getResources().getColor(R.color.edit_menu_item_text_color));
				return textView;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new MenuItemClickListener());
		Button button = (Button)layout.findViewById(R.id.menuCancelButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				menuDialog.dismiss();
			}
		});
		// Built once; later calls show the first dialog again.
		if (menuDialog == null) {
			menuDialog = new Dialog(this);
			menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			menuDialog.setContentView(layout);
			menuDialog.setCancelable(false);
		}
		menuDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					dialog.dismiss();
				}
				return false;
			}
		});
		menuDialog.show();
	}
	// リストビューにフォルダ一覧を表示する
	private void showThumbnailGrid() {
		// The adapter is attached only once; after that only its items are replaced, and the list
		// scrolls to the folder index the manager holds.
		if (thumbnailAdapter == null) {
			thumbnailAdapter = new ItemAdapter(getApplicationContext());
			listView.setAdapter(thumbnailAdapter);
		}
		thumbnailAdapter.setItems(albumManager.getItems());
		listView.setSelection(albumManager.getCurrentIndex());
	}
	// グループの画像読み込み、またはSNSのログインを開始する
	private void loadGroup(PhotoGroup group, int loadType) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog2(PhotoAlbumActivity.this);
		}
		progressDialog.showProgress();
		// The source is set before loading, so the handler and later showGroupAt calls read this
		// group.
		albumManager.setSource(group);
		if (group == PhotoGroup.GROUP_SMART_PHONE) {
			gridView.setVisibility(View.GONE);
			emptyPanel.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			if (gridAdapter != null) {
				gridAdapter.remoteLoading = false;
			}
			// The load type goes to the task, which posts its result with that value as
			// Message.what.
			new LoadImagesTask().execute(group.getId(), loadType);
		} else {
			// A login screen loads this group: the delayed first load of initViews must not
			// start a second one.
			loadingNow = true;
			gridView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			emptyPanel.setVisibility(View.GONE);
			if (group == PhotoGroup.GROUP_INSTAGRAM) {
				startInstagramLogin();
			} else if (group == PhotoGroup.GROUP_WEIBO) {
				startWeiboLogin();
			} else if (group == PhotoGroup.GROUP_DROPBOX) {
				startDropboxLogin();
			} else if (group == PhotoGroup.GROUP_GOOGLEPHOTO) {
				startGoogleLogin();
			} else if (group == PhotoGroup.GROUP_FLICKR) {
				new FlickrApi(PhotoAlbumActivity.this);
				startFlickrLogin();
			} else if (group == PhotoGroup.GROUP_HASH_TAG) {
				// getExtras must be non-null here; without a hashTag extra, no login screen
				// starts.
				String hashTag = getIntent().getExtras().getString("hashTag");
				if (hashTag != null) {
					Intent intent = new Intent(getApplicationContext(), InstaLoginActivity.class);
					intent.putExtra("hashTag", hashTag);
					startActivityForResult(intent, PhotoAlbumActivity.sINSTAGRAM_ACTIVITY);
				}
			}
		}
	}
	/**
	 * Drops every cached group and the source before finishing, so the next album screen loads
	 * from scratch in onCreate.
	 */
	private void closeAlbum() {
		albumManager.clearGroups();
		albumManager.setSource(null);
		finishActivity();
	}
	// 前画面からの遷移情報に応じたビュー項目の初期化処理
	private void initViews() {
		listView = (ListView)findViewById(R.id.gridThumbnail);
		gridView = (GridView)findViewById(R.id.albumImages);
		emptyPanel = (RelativeLayout)findViewById(R.id.emptyLayout);
		titleView = (TextView)findViewById(R.id.album_gallery_date_th);
		backButton = (ImageButton)findViewById(R.id.thumbnail_back_button);
		boolean tablet = InstaxUtil.isTablet(getApplicationContext());
		// Three columns on phones and five on tablets.
		if (!tablet) {
			gridView.setNumColumns(3);
		} else {
			gridView.setNumColumns(5);
		}
		// リプリント時は横の間隔を設定する
		if (mode == InstaxUtil.ScreenId.REPRINT.value) {
			// The spacing is 12 dp converted to pixels and rounded down; for example, a density of
			// 2.0 gives 24 px.
			int margin = (int)Math.floor(getResources().getDisplayMetrics().density * 12.0);
			gridView.setHorizontalSpacing(margin);
		} else if (previousGroup != null) {
			if (currentGroup == PhotoGroup.GROUP_SMART_PHONE
					&& albumManager.getCurrentIndex() == currentPosition) {
				listView.setVisibility(View.VISIBLE);
				gridView.setVisibility(View.GONE);
			} else {
				listView.setVisibility(View.GONE);
				gridView.setVisibility(View.VISIBLE);
			}
		} else {
			// Plain launch: the folder list is shown, and the first load of whatever currentGroup
			// holds after 300 ms starts then, unless a load has begun. onCreate's loadGroup, or
			// LoadImagesTask.onPreExecute, sets loadingNow first; when onCreate shows cached items
			// instead, loadingNow is still false and this load runs.
			listView.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.GONE);
			new Handler().postDelayed(
					new Runnable() {
						@Override
						public void run() {
							if (!loadingNow) {
								loadGroup(currentGroup, sLOAD_IMAGES);
							}
						}
					}, 300
			);
		}
		headerImage = (ImageView)findViewById(R.id.main_header_image);
	}
	// デバッグ時のみログ表示ボタンを有効にする
	private void initSnsButton() {
		if (InstaxUtil.isDebugEnabled()) {
			View button = findViewById(R.id.sns_pokket_wifi_button);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The dialog is set up on the first tap, and later taps only refresh its log
					// before it is shown.
					if (albumHelper == null) {
						albumHelper = new LogViewDialog(PhotoAlbumActivity.this);
						albumHelper.setupViews();
					} else {
						albumHelper.refreshLog();
					}
					albumHelper.showAtBottom();
				}
			});
		}
	}
	// フォルダ毎の画像数を保持する
	private class FolderEntry {
		/**
		 * Number of photos found in this folder, incremented by buildFolderList.
		 */
		public int count;
		public String path;
		public FolderEntry(int count, String path) {
			this.count = count;
			this.path = path;
		}
	}
	/**
	 * The params are the group id and the load type; the load type is kept in position and becomes
	 * the Message.what of the posted result.
	 */
	private class LoadImagesTask extends AsyncTask<Integer, Integer, ArrayList> {
		private int position;
		@Override
		protected void onPostExecute(ArrayList result) {
			super.onPostExecute(result);
			Message message = Message.obtain();
			message.what = position;
			message.obj = (ArrayList)result;
			// A null result, from failure or an unhandled id, is posted the same way and stored by
			// the handler.
			handler.sendMessage(message);
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// execute calls this on the UI thread, so loadingNow is already true when the delayed
			// first load in initViews checks it.
			loadingNow = true;
		}
		@Override
		protected ArrayList doInBackground(Integer... params) {
			int type = params[0];
			position = params[1];
			try {
				// The smartphone group builds a folder list, the reprint group gets the printed
				// photos; every other id, and any exception, ends with null being posted to the
				// handler.
				if (type == PhotoGroup.GROUP_SMART_PHONE.getId()) {
					return buildFolderList(type);
				} else if (type == PhotoGroup.GROUP_REPRINT.getId()) {
					return InstaxUtil.getFolderPhotos(getApplicationContext(), PrinterSettings.isPrinterModelSp3(PhotoAlbumActivity.this));
				}
			} catch (Exception e) {
				InstaxUtil.logMessage(logTag, "アルバム情報の取得に失敗しました。", e, true);
			}
			return null;
		}
	}
	// フォルダリストを構築する
	private ArrayList<PhotoFolder> buildFolderList(int type) {
		// A null from queryImages (no cursor, or a query error) is passed straight through.
		ArrayList<Photo> entries = queryImages();
		if (entries ==  null) {
			return null;
		}
		ArrayList<FolderEntry> folders = new ArrayList<FolderEntry>();
		if (type == PhotoGroup.GROUP_SMART_PHONE.getId()
				|| type == InstaxUtil.PhotoGroup.GROUP_REPRINT.getId()) {
			SimpleDateFormat dateFormat =
					(SimpleDateFormat)InstaxUtil.getDateFormat(getApplicationContext());
			// 最新順でソートする
			Collections.sort(entries, new Comparator<Photo>() {
				public int compareEntries(final Photo photo, final Photo other) {
					return other.dateTaken.compareTo(photo.dateTaken);
				}

				@Override
				public int compare(Photo item, Photo to) {
					return compareEntries(item, to);
				}
			});
			// 写真のフォルダ名を取得する
			for (Photo entry : entries) {
				// The folder key is the path up to the last slash; for example,
				// /storage/DCIM/Camera/a.jpg gives /storage/DCIM/Camera. A path without a slash
				// makes substring throw outside the inner try, so doInBackground logs the error
				// and posts null.
				String path = entry.path.substring(0, entry.path.lastIndexOf("/"));
				if (folders.size() == 0) {
					folders.add(new FolderEntry(1, path));
				} else {
					// Labeled block: a match raises the count and leaves the block, skipping the
					// add, so each photo means a linear search over the folders found so far.
					searchPathIndex :
						{
							for (FolderEntry folder : folders) {
								if (folder.path.equals(path)) {
									folder.count += 1;
									break searchPathIndex;
								}
							}
							folders.add(new FolderEntry(1, path));
						}
				}
			}
			// フォルダ毎にPhotoFolderを作り、画像を追加する
			ArrayList<PhotoFolder> photoFolders = new ArrayList<PhotoFolder>();
			try {
				for (int i = 0; i < folders.size(); i++) {
					int imageCount = folders.get(i).count;
					String folderName = folders.get(i).path;
					PhotoFolder photoFolder = new PhotoFolder();
					// The display name is the last path segment, for example Camera; position
					// holds the photo count and thumbnailPath the full folder path.
					photoFolder.dateText = folderName.substring(folderName.lastIndexOf(("/")) + 1);
					photoFolder.position = imageCount;
					photoFolder.thumbnailPath = folderName;
					photoFolders.add(photoFolder);
					int addedCount = 0;
					// A second pass over all photos collects this folder's photos in sorted order,
					// with addedCount as the insertion index starting at 0.
					for (int j = 0; j < entries.size(); j++) {
						if (entries.get(j).path
								.substring(0, entries.get(j).path.lastIndexOf("/"))
								.equals(folderName)) {
							photoFolders.get(i).photos.add(addedCount, entries.get(j));
							addedCount++;
						}
					}
				}
			} catch (Exception e) {
				InstaxUtil.logDebug(logTag, e.getMessage());
			}
			return photoFolders;
		}
		return null;
	}
	private void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	// SNSのログアウトをリクエストする
	private void logout() {
		SnsLogoutTask snsLogout	= null;
		boolean sessionBegin    = false;
		SharedPreferences prefs = null;
		// Instagram and Weibo with a stored token: the revoke URL from resources has its host
		// prefix replaced by what FlickrApi.getServer returns for that host, and the token is
		// appended as access_token. The local token is cleared right after the task starts,
		// without waiting for its result.
		if (currentGroup == PhotoGroup.GROUP_INSTAGRAM_LOGOUT) {
			InstaSession session = new InstaSession(this);
			String token = session.getAccessToken();
			if (token != null) {
				sessionBegin = true;
				String accessToken = getResources().getString(R.string.core_instagram_revoke_url)
						.replace("https://api.instagram.com", FlickrApi.getServer(this, "https://api.instagram.com"))
						+ "?access_token=" + token;
				String[] param = {accessToken,
						InstaxUtil.shareAppNames[1]};
				snsLogout = new SnsLogoutTask(handler, currentGroup);
				snsLogout.execute(param);
				session.clearSession();
			}
		} else if (currentGroup == PhotoGroup.GROUP_WEIBO_LOGOUT) {
			WeiboTokenStore store = new WeiboTokenStore(this);
			String token = store.getAccessToken();
			if (token != null) {
				sessionBegin = true;
				String accessToken = getResources().getString(R.string.core_weibo_revoke_url)
						.replace("https://api.weibo.com", FlickrApi.getServer(this, "https://api.weibo.com"))
						+ "?access_token=" + token;
				String[] param = {accessToken,
						InstaxUtil.shareAppNames[2]};
				snsLogout = new SnsLogoutTask(handler, currentGroup);
				snsLogout.execute(param);
				store.clear();
			}
		} else if (currentGroup == PhotoGroup.GROUP_GOOGLEPHOTO_LOGOUT) {
			// Google sign-out and the Flickr logout screen leave sessionBegin false, so the notice
			// below also runs for them.
			Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback<Status>() {
						@Override
						public void onResult(Status status) {
						}
			});
		} else if (currentGroup == PhotoGroup.GROUP_FLICKR_LOGOUT) {
			Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
			intent.putExtra("isLogout", true);
			startActivity(intent);

		} else if (currentGroup == PhotoGroup.GROUP_DROPBOX_LOGOUT) {
			// Dropbox: the task gets a null URL and this activity, and the stored user-id is
			// removed whether or not a token existed.
			prefs = getSharedPreferences("dropbox-sample", MODE_PRIVATE);
			String token = prefs.getString("access-token", null);
			if (token != null) {
				sessionBegin = true;
				String[] param = {null, InstaxUtil.shareAppNames[4]};
				snsLogout = new SnsLogoutTask(handler, currentGroup);
				snsLogout.setActivity(this);
				snsLogout.execute(param);
			}
			token = prefs.getString("user-id", null);
			if (token != null) {
				prefs.edit().remove("user-id").apply();
			}
		}
		// If no revoke task started (no token, Google, Flickr, or a group with no branch here such
		// as Facebook logout), sNETWORK_ERROR clears the service's cached items and shows the
		// logout notice.
		if (!sessionBegin) {
			Message message = Message.obtain();
			message.what = sNETWORK_ERROR;
			handler.sendMessage(message);
		}
	}
	// 指定位置に応じたグリッドビューのスクロール量を算出する
	private int getScrollOffset(int index) {
		// Returns the number of cells to add to a selection so that index ends up higher on
		// screen; the value of getCellHeight is compared with the number of visible rows. With no
		// adapter, or with index MIN_VALUE, the result is 0.
		int first = gridView.getFirstVisiblePosition();
		int last = gridView.getLastVisiblePosition();
		if (gridAdapter != null) {
			int columnCount = gridAdapter.getColumnCount();
			int rowCount = gridAdapter.getCellHeight();
			int visibleCount = last - first + 1;
			// Rounds up; for example, first 0, last 11 and 3 columns give 12 cells in 4 rows. If
			// that matches, index 10 (last row, 9 to 11) returns 6 and index 7 (row 6 to 8)
			// returns 3.
			int displayingRowCount =
					visibleCount / columnCount + ((visibleCount % columnCount != 0) ? 1 : 0);
			if (rowCount == displayingRowCount) {
				if (last - columnCount + 1 <= index && index <= last) {
					return columnCount * 2;
				}
				if (last - columnCount * 2 + 1 <= index && index <= last - columnCount) {
					return columnCount;
				}
			} else {
				// When the row counts differ, only the last row shifts, by one row of cells; for
				// example, 3 columns give 3.
				if (last - columnCount + 1 <= index && index <= last) {
					return columnCount;
				}
			}
		}
		return 0;
	}
	// タブのタッチイベントを制御する
	private class GroupTabTouchListener implements View.OnTouchListener {
		/**
		 * Acts only on ACTION_UP and returns false, so the touch is not consumed and the button
		 * keeps its own touch handling.
		 */
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			boolean layout = false;
			int id = view.getId();
			if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
				if (id == R.id.smartPhoneButton) {
					currentGroup = PhotoGroup.GROUP_SMART_PHONE;
					albumManager.setSource(currentGroup);
					groupByDateGridPosition = Integer.MIN_VALUE;
					// The device tab shows the folder list when items are cached, and loads them
					// otherwise.
					if (albumManager.getItemsFor(currentGroup) != null) {
						gridView.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
						showThumbnailGrid();
					} else {
						loadGroup(currentGroup, sLOAD_IMAGES);
					}
				} else if (id == R.id.facebookButton) {
					layout = true;
					gridView.setVisibility(View.VISIBLE);
					emptyPanel.setVisibility(View.GONE);
					listView.setVisibility(View.GONE);
					currentGroup = InstaxUtil.PhotoGroup.GROUP_FACEBOOK;
					albumManager.setSource(currentGroup);
					groupByDateGridPosition = Integer.MIN_VALUE;
				} else if (id == R.id.instagramButton) {
					layout = true;
					gridView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
					emptyPanel.setVisibility(View.GONE);
					currentGroup = InstaxUtil.PhotoGroup.GROUP_INSTAGRAM;
					albumManager.setSource(currentGroup);
					groupByDateGridPosition = Integer.MIN_VALUE;
				} else if (id == R.id.SNS_group) {
					// The SNS button only opens the menu, and layout stays false, so nothing loads
					// here.
					createSnsMenu();
				}
				setTabSelected(id);
				Analytics.sendEvent(getApplicationContext(),null,null);
				// Facebook and Instagram show cached items at once, or else queue a first-attempt
				// remote load.
				if (layout) {
					if (albumManager.getItemsFor(currentGroup) != null) {
						refreshGrid();
					} else {
						Message message = Message.obtain();
						message.what = sLOAD_REMOTE_IMAGES;
						message.arg1 = 1;
						handler.sendMessage(message);
					}
				}
			}
			return false;
		}
	}
	// タブの選択状態を更新する
	private void setTabSelected(int id) {
		// Only ImageButton children of profileTabContainer change: the child whose id matches is
		// selected and the others are cleared.
		if (findViewById(R.id.profileTabContainer) != null
				&& findViewById(R.id.profileTabContainer) instanceof LinearLayout) {
			LinearLayout layout = (LinearLayout) findViewById(R.id.profileTabContainer);
			for (int i = 0; i < layout.getChildCount(); i++) {
				if (layout.getChildAt(i) != null && layout.getChildAt(i) instanceof ImageButton) {
					if (layout.getChildAt(i).getId() == id) {
						layout.getChildAt(i).setSelected(true);
					} else {
						layout.getChildAt(i).setSelected(false);
					}
				}
			}
		}
	}
	// 選択されたサムネイル画像を認識するイベント
	private class ThumbnailClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			InstaxUtil.logDebug(logTag, "画像選択 : " + String.valueOf(position));
			// Taps are ignored while InstaxUtil holds a locked view; onCreate, checkNetworkState
			// and finishActivity clear it.
			if (InstaxUtil.getLockedView() != null) {
				return;
			}
			GridViewHolder holder = (GridViewHolder)view.getTag();
			if (!selectionMode) {
				// A visible section icon outside the smartphone group means the tap toggles that
				// cell and does not open a picture.
				if (holder.overlayImage.getVisibility() == View.VISIBLE
						&& currentGroup != PhotoGroup.GROUP_SMART_PHONE) {
					gridAdapter.toggleItem(getApplicationContext(), holder);
					synchronized (gridAdapter) {
						if (gridAdapter.getItem(holder.section).photos.size() != 0) {
							gridAdapter.notifyDataSetChanged();
						}
					}
					return;
				}
				// A MIN_VALUE dataIndex marks a cell without a photo, which the tap ignores.
				if (holder.dataIndex == Integer.MIN_VALUE) {
					return;
				}
				boolean localPhoto = currentGroup == PhotoGroup.GROUP_SMART_PHONE;
				boolean localMode = myTemplateIndex == Integer.MIN_VALUE
						&& shareIndex == Integer.MIN_VALUE
						&& bunkatsuIndex == Integer.MIN_VALUE;
				// Picking modes get an empty intent that only carries the result back to the
				// caller.
				Intent intent = (!localMode) ? new Intent() : new Intent(getApplicationContext(), PreviewActivity.class);
				// Device photos in preview mode save the manager's previous index; online photos
				// reset the current index to -1 before it is saved.
				if (localPhoto) {
					if (localMode) {
						albumManager.savePreviousIndex();
					}
				} else {
					albumManager.setCurrentIndex(currentPosition);
				}
				albumManager.saveCurrentIndex();
				// Saved and passed to the next screen so that a relaunch can restore the grid
				// position.
				groupByDateGridPosition = gridView.getFirstVisiblePosition();
				intent.putExtra("GroupByDateGridPosition",
						groupByDateGridPosition);
				// currentGroup is re-read from the manager's source, which decides the extras
				// below.
				currentGroup = albumManager.getSource();
				intent.putExtra("selectedGroup", currentGroup);
				if (currentGroup != PhotoGroup.GROUP_SMART_PHONE) {
					switch (currentGroup) {
						case GROUP_FACEBOOK:
							intent.putExtra(groupKey, InstaxUtil.ScreenId.FACEBOOK.value);
							break;
						case GROUP_INSTAGRAM:
							intent.putExtra(groupKey, InstaxUtil.ScreenId.INSTAGRAM.value);
							break;
						case GROUP_WEIBO:
							intent.putExtra(groupKey, InstaxUtil.ScreenId.WEIBO.value);
							break;
						case GROUP_DROPBOX:
							intent.putExtra(groupKey, InstaxUtil.ScreenId.DROPBOX.value);
							break;
						case GROUP_GOOGLEPHOTO:
							intent.putExtra(groupKey, InstaxUtil.ScreenId.GOOGLEPHOTOS.value);
							break;
						case GROUP_FLICKR:
							intent.putExtra(groupKey, InstaxUtil.ScreenId.FLICKR.value);
							break;
						case GROUP_HASH_TAG:
							intent.putExtra(groupKey, InstaxUtil.ScreenId.HASH_TAG_PRINT.value);
							intent.putExtra("hashTag", hashTag);
							break;
						default:
							break;
					}
					// Online photos are identified by their dataIndex under hashTagKey and skip
					// the file check below.
					intent.putExtra(hashTagKey, holder.dataIndex);
					if (myTemplateIndex == Integer.MIN_VALUE
							&& shareIndex == Integer.MIN_VALUE) {
						if (bunkatsuIndex == Integer.MIN_VALUE) {
							// Preview: the request code is mode, which onActivityResult uses to
							// rebuild the grid, and the current selections are saved for
							// showGroupAt to apply again.
							startActivityForResult(intent, mode);
							albumManager.setSelections(gridAdapter.getSectionSelected());
						} else {
							// Frame-template pick: the photo path goes back to the caller, and the
							// source from launch is restored.
							intent.putExtra(hashTagKey, holder.dataIndex);
							intent.putExtra("BunkatsuTemplateIndex", bunkatsuIndex);
							intent.putExtra(
									getResources().getString(R.string.frame_template_image_path_key),
									albumManager.getPhotoName(holder.dataIndex));
							setResult(RESULT_OK, intent);
							albumManager.setSource(previousGroup);
							finishActivity();
						}
					} else {
						intent.putExtra(hashTagKey, holder.dataIndex);
						intent.putExtra(
								getResources().getString(R.string.frame_template_image_path_key),
								albumManager.getPhotoName(holder.dataIndex));
						setResult(RESULT_OK, intent);
						finishActivity();
					}
					return;
				} else if (!InstaxUtil.fileExists(albumManager.getPhotoName(holder.dataIndex))) {
					errorNotifier.showMessage(ErrorDialogManager.ErrorType.NOT_AVALABLE_PICTURE_ERROR);
					errorNotifier.showMessage(ErrorDialogManager.ErrorType.NOT_AVALABLE_PICTURE_ERROR);
				} else if (myTemplateIndex == Integer.MIN_VALUE
						&& shareIndex == Integer.MIN_VALUE) {
					if (bunkatsuIndex == Integer.MIN_VALUE) {
						intent.putExtra(groupKey, mode);
						intent.putExtra(hashTagKey, holder.dataIndex);
						startActivityForResult(intent,  mode);
						// Kept so refreshAdapter can offset the scroll when the grid is rebuilt
						// after preview; pendingRefresh makes onPause hide the grid in the
						// meantime.
						groupBySelectedPosition = position;
						albumManager.setPosition(holder.dataIndex);
						albumManager.setSelections(gridAdapter.getSectionSelected());
						pendingRefresh = true;
					} else {
						intent.putExtra("BunkatsuTemplateIndex", bunkatsuIndex);
						intent.putExtra(
								"BunkatsuImagePath",
								albumManager.getPhotoName(holder.dataIndex));
						setResult(RESULT_OK, intent);
						albumManager.setSource(previousGroup);
						albumManager.setSource(previousGroup);
						finishActivity();
					}
				} else {
					Bundle bundle = new Bundle();
					bundle.putString(
							getResources().getString(R.string.frame_template_image_path_key),
							albumManager.getPhotoName(holder.dataIndex));
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					albumManager.setPosition(holder.dataIndex);
					finishActivity();
				}
				// Only device photos reach this analytics call, because the online branch returned
				// earlier.
				if (mode ==  InstaxUtil.ScreenId.GALLERY.value) {
					Analytics.sendEvent(getApplicationContext(),"Album","Album_Thumbnail");
				} else if (mode == InstaxUtil.ScreenId.REPRINT.value) {
					Analytics.sendEvent(getApplicationContext(),"Reprint","Reprint_Thumbnail");
				}
				return;
			}
			// Selection mode toggles the check mark and the adapter's selection for this
			// dataIndex.
			if (holder.checkImage.getVisibility() == View.GONE) {
				holder.checkImage.setVisibility(View.VISIBLE);
				gridAdapter.addSelection(holder.dataIndex);
			} else {
				holder.checkImage.setVisibility(View.GONE);
				gridAdapter.removeSelection(holder.dataIndex);
			}
		}
	}
	private void finishActivity() {
		InstaxUtil.logDebug(logTag,"Start finishActivity.");
		// The finishing flag lets the many exits call this safely more than once; only the first
		// call tears down.
		if (finishing) {
			InstaxUtil.logDebug(logTag, "finishActivity Already Started.");
			return;
		}
		finishing = true;
		if (albumHelper != null) {
			if (albumHelper.isShowing()) {
				albumHelper.dismiss();
			}
			albumHelper = null;
		}
		// The views are recycled, and gridView and listView are set to null, so no view code may
		// run after this.
		InstaxUtil.recycleView(findViewById(R.id.photoAlbumActivityLayout));
		gridView.setOnItemClickListener(null);
		gridView = null;
		listView.setOnItemClickListener(null);
		listView = null;
		if (gridAdapter != null) {
			gridAdapter.clearSections();
			gridAdapter = null;
		}
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
		// The manager is reset only in preview mode; picking modes keep its state.
		if (bunkatsuIndex == Integer.MIN_VALUE
				&& myTemplateIndex == Integer.MIN_VALUE
				&& shareIndex == Integer.MIN_VALUE) {
			albumManager.reset();
		}
		// bunkatsuIndex is cleared so that a later tap cannot treat this screen as a
		// frame-template pick.
		if (bunkatsuIndex != Integer.MIN_VALUE) {
			bunkatsuIndex = Integer.MIN_VALUE;
		}
		InstaxUtil.setLockedView(null);
		System.gc();
		finish();
		InstaxUtil.logDebug(logTag, "finishActivity Already Finish.");
	}
	@Override
	public void finishScreen() {
		// Reprint finishes without closeAlbum. The other modes close the album, which clears the
		// cached groups, and my-template mode first resets the manager when it holds no position.
		if (mode == InstaxUtil.ScreenId.REPRINT.value) {
			Analytics.sendEvent(getApplicationContext(),"Reprint","Reprint_Back");
			finishActivity();
		} else if (mode == InstaxUtil.ScreenId.MY_TEMPLATE.value) {
			Analytics.sendEvent(getApplicationContext(),"Album","Album_Back");
			if (!albumManager.hasPosition()) {
				albumManager.reset();
			}
			closeAlbum();
		} else {
			Analytics.sendEvent(getApplicationContext(),"Album","Album_Back");
			closeAlbum();
		}
	}
	// Context情報からコンテントプロバイダにアクセスしてMediaStoreに含まれる画像データのListを作成する。
	private ArrayList<Photo> queryImages() {
		ArrayList<Photo> entries = null;
		Cursor cursor = null;
		try {
			// External images are queried with the newest added first, skipping any whose _data
			// contains the storage root plus the save directory from resources; each row becomes a
			// Photo with its id, path and the dates from loadFileDates.
			Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			String externalStorage = Environment.getExternalStorageDirectory().toString();
			String direcotry = getResources().getString(R.string.image_save_directory);
			String imagePath = "_data not like '%" + externalStorage + direcotry + "%'";
			String sortOrder = "date_added desc";
			cursor = getContentResolver().query(uri, null, imagePath, null, sortOrder);
			entries = null;
			// With no cursor, entries stays null; an empty cursor gives an empty list.
			if (cursor != null) {
				cursor.moveToFirst();
				entries = new ArrayList<>();
				for (int i = 0 ; i < cursor.getCount() ; i++) {
					long pictureId =
							cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
					String path =
							cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
					Photo entry = new Photo();
					entry.id = pictureId;
					entry.path = path;
					entry.name = null;
					entry.loadFileDates();
					entries.add(entry);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			// Any error discards the partial list and returns null.
			InstaxUtil.logMessage(logTag, "ContentsProvider からの情報の取得に失敗", e, true);
			if (entries != null) {
				entries.clear();
			}
			entries = null;
		} finally {
			// The cursor is closed on every path, including the error path.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return entries;
	}
	// ネットワークアダプタの状態を確認し、使用が可能かどうかを返す
	private boolean checkNetworkState(int auto) {
		// Returns true when the caller may go ahead, and always dismisses the progress dialog
		// first.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog2(PhotoAlbumActivity.this);
		}
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// If binding returns false, or enableWifi returns false, the request goes ahead.
		if (!WifiControl2.getInstance()
				.bindToConnectedNetwork((ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE))) {
			return true;
		}
		if (WifiControl.enableWifi(getApplicationContext())) {
			// A first request (auto equal to 1) connects to the stored external network when its
			// id is neither MIN_VALUE nor -1, and otherwise disconnects Wi-Fi. In both cases it
			// returns false and the result comes back through the handler.
			if (auto == 1) {
				if (WifiControl2.getInstance().getExternalNetworkId() != Integer.MIN_VALUE
						&& WifiControl2.getInstance().getExternalNetworkId() != -1) {
					InstaxUtil.logDebug(logTag, "外部ネットワークに接続を行う");
					WifiControl.connectExternalNetwork(this, handler, false);
				} else {
					InstaxUtil.logDebug(logTag, "接続済みのネットワークを切断する");
					WifiControl.disconnectWifi(this);
				}
				return false;
			}
			// A repeated request shows the network error, clears the locked view and stops.
			errorNotifier.showMessage(ErrorDialogManager.ErrorType.NETWORK_NOT_ENABLE_ERROR);
			InstaxUtil.setLockedView(null);
			return false;
		}
		return true;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		InstaxUtil.logDebug(logTag, "Gridの再描画を要求");
		InstaxUtil.logDebug(logTag, "メニュー画面での選択内容 : " + String.valueOf(requestCode));
		// Wi-Fi control is rebound to this handler after every returned screen.
		WifiControl.initWifiControl(this, handler);
		// Request code mode means the preview started from a photo tap has returned, so the grid
		// is rebuilt near the last scroll position.
		if (requestCode == mode) {
			refreshAdapter(false);
			pendingRefresh = false;
			gridView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else if ((requestCode == PhotoAlbumActivity.sINSTAGRAM_ACTIVITY)
				|| (requestCode == PhotoAlbumActivity.sWEIBO_ACTIVITY)
				|| (requestCode == PhotoAlbumActivity.sDROPBOX_ACTIVITY)
				|| (requestCode == PhotoAlbumActivity.sGOOGLE_ACTIVITY)
		 		|| (requestCode == PhotoAlbumActivity.sFLICKR_ACTIVITY)) {
			if(resultCode == RESULT_OK) {
				// The message is queued on the main looper, so the visibility changes below happen
				// first, and the sLOAD_IMAGES case sees the grid visible and calls refreshGrid.
				Message message = Message.obtain();
				message.what = sLOAD_IMAGES;
				message.obj = albumManager.getItems();
				handler.sendMessage(message);
				gridView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			}
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		InstaxUtil.logDebug(logTag, "onCreate start");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.photo_album_activity);
		// The keys come from resources and must be set before the extras are read.
		groupKey = getApplicationContext().getResources().getString(R.string.photo_album_grid_position);
		hashTagKey = getApplicationContext().getResources().getString(R.string.photo_album_hash_tag);
		// The handler must exist before WifiControl and ErrorDialogManager receive it.
		handler = new Handler(new MessageCallback());
		WifiControl.initWifiControl(this, handler);
		InstaxUtil.setLockedView(null);
		albumManager = PhotoAlbumManager.getInstance();
		errorNotifier = new ErrorDialogManager(this, handler);
		// getExtras must be non-null here. mode is the screen id under groupKey, 0 when absent,
		// and it also serves as the request code for the preview screen.
		mode = getIntent().getExtras().getInt(groupKey);
		bunkatsuIndex = getIntent().getExtras().getInt("BunkatsuTemplateIndex",
					Integer.MIN_VALUE);
		groupByDateGridPosition = getIntent().getExtras().getInt("GroupByDateGridPosition",
				Integer.MIN_VALUE);
		groupBySelectedPosition = getIntent().getExtras().getInt("GroupByDateSelectedPosition",
				Integer.MIN_VALUE);
		myTemplateIndex = getIntent().getExtras().getInt("selectedMyTemplateIndex",
				Integer.MIN_VALUE);
		shareIndex = getIntent().getExtras().getInt("selectedShareIndex",
				Integer.MIN_VALUE);
		// Any picking index marks a picking mode, which stores the manager's source as
		// previousGroup.
		if (bunkatsuIndex != Integer.MIN_VALUE || myTemplateIndex != Integer.MIN_VALUE
				|| shareIndex != Integer.MIN_VALUE) {
			previousGroup = albumManager.getSource();
		}
		InstaxUtil.logDebug(logTag, "選択されたメニュー : " + String.valueOf(mode));
		if (mode == InstaxUtil.ScreenId.HASH_TAG_PRINT.value) {
			currentGroup = InstaxUtil.PhotoGroup.GROUP_HASH_TAG;
		} else if (mode == InstaxUtil.ScreenId.INSTAGRAM.value) {
			currentGroup = InstaxUtil.PhotoGroup.GROUP_INSTAGRAM;
			findViewById(R.id.instagramButton).setSelected(true);
		} else if (mode == InstaxUtil.ScreenId.FACEBOOK.value) {
			currentGroup = InstaxUtil.PhotoGroup.GROUP_FACEBOOK;
			findViewById(R.id.facebookButton).setSelected(true);
		} else if (mode == InstaxUtil.ScreenId.WEIBO.value) {
			currentGroup = InstaxUtil.PhotoGroup.GROUP_WEIBO;
			findViewById(R.id.SNS_group).setSelected(true);
		} else if (mode == InstaxUtil.ScreenId.DROPBOX.value) {
			currentGroup = InstaxUtil.PhotoGroup.GROUP_DROPBOX;
			findViewById(R.id.SNS_group).setSelected(true);
		} else if (mode == InstaxUtil.ScreenId.GOOGLEPHOTOS.value) {
			currentGroup = InstaxUtil.PhotoGroup.GROUP_GOOGLEPHOTO;
			findViewById(R.id.SNS_group).setSelected(true);
		} else if (mode == InstaxUtil.ScreenId.FLICKR.value) {
			currentGroup = InstaxUtil.PhotoGroup.GROUP_FLICKR;
			findViewById(R.id.SNS_group).setSelected(true);
		} else {
			// All other modes, reprint among them, show device photos; a picking mode first
			// restores the saved folder index.
			currentGroup = InstaxUtil.PhotoGroup.GROUP_SMART_PHONE;
			findViewById(R.id.smartPhoneButton).setSelected(true);
			if (previousGroup != null) {
				albumManager.restoreSavedIndex();
			}
		}
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.build();
		// enableAutoManage ties the client to this activity's lifecycle and reports failures to
		// onConnectionFailed.
		googleApiClient = new GoogleApiClient.Builder(this)
				.enableAutoManage(this, this)
				.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
				.build();
		initTitle();
		// initState (through initViews) needs currentGroup and previousGroup from above, and it
		// must run before setListeners, which uses the views it finds.
		initState();
		setListeners();
		initSnsButton();
		hashTag = getIntent().getExtras().getString("hashTag");
		// A changed source shows cached items or loads them; an unchanged device source reopens
		// the remembered folder, and other unchanged sources redraw the grid.
		if (currentGroup != albumManager.getSource()) {
			if (albumManager.getItemsFor(currentGroup) != null) {
				albumManager.setSource(currentGroup);
				if (currentGroup == PhotoGroup.GROUP_SMART_PHONE) {
					// Manager index equal to -1 means no folder is open, so the folder list is
					// shown.
					if (albumManager.getCurrentIndex() == currentPosition) {
						showThumbnailGrid();
					} else {
						showGroupAt(albumManager.getCurrentIndex());
					}
				} else {
					refreshGrid();
				}
			} else {
				loadGroup(currentGroup, sLOAD_IMAGES);
			}
		} else if (currentGroup == PhotoGroup.GROUP_SMART_PHONE) {
			showGroupAt(albumManager.getCurrentIndex());
		} else {
			refreshGrid();
		}
		// Hash-tag mode hides the Wi-Fi group, makes the catch text close the screen, and shows
		// the tag in a search view whose buttons are disabled; the other modes hide the common
		// title group.
		if (mode == InstaxUtil.ScreenId.HASH_TAG_PRINT.value) {
			findViewById(R.id.sns_pokket_wifi_group).setVisibility(View.GONE);
			FontFitWithWidthTextView catchText =
					((FontFitWithWidthTextView)findViewById(R.id.title_main_catch));
			catchText.captureTextSize();
			catchText.setDispStrings(new String[] {
					getResources().getString(R.string.instaxshare_log_in_wifi),
					null
			});
			catchText.fitTextToWidth();
			catchText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finishScreen();
				}
			});

			CustomSearchView searchView =
					(CustomSearchView)findViewById(R.id.title_grp_search_view);
			searchView.setIconifiedByDefault(false);
			searchView.setFocusable(false);
			searchView.setIconified(false);
			searchView.clearFocus();
			searchView.disableButtons();
			searchView.setText(hashTag);
		} else {
			findViewById(R.id.common_title_group).setVisibility(View.GONE);
		}
		InstaxUtil.logDebug(logTag, "onCreate finish");
	}
	@Override
	protected void onStart() {
		super.onStart();
		InstaxUtil.logDebug(logTag, "onStart");
		if (mode == InstaxUtil.ScreenId.REPRINT.value) {
			Analytics.sendScreen(getApplicationContext(),"Reprint");
		} else {
			Analytics.sendScreen(getApplicationContext(),"ImageSelect");
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		// While a preview started from a device photo is open, the grid is hidden and recycled;
		// onActivityResult rebuilds it.
		if (pendingRefresh) {
			gridView.setVisibility(View.INVISIBLE);
			InstaxUtil.recycleView(gridView);
		}
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
	private void setListeners() {
		gridView.setOnItemClickListener(new ThumbnailClickListener());
		GroupTabTouchListener listener = new GroupTabTouchListener();
		findViewById(R.id.smartPhoneButton).setOnTouchListener(listener);
		findViewById(R.id.facebookButton).setOnTouchListener(listener);
		findViewById(R.id.instagramButton).setOnTouchListener(listener);
		findViewById(R.id.SNS_group).setOnTouchListener(listener);
		ImageButton setting_home_button = (ImageButton) findViewById(R.id.setting_home_button);
		setting_home_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finishScreen();
			}
		});
		// フォルダタップ時
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (gridView.getVisibility() != View.VISIBLE) {
					listView.setVisibility(View.GONE);
					gridView.setVisibility(View.VISIBLE);
					albumManager.setCurrentIndex(position);
					showGroupAt(position);
				}
			}
		});
		// Back returns to the folder list, builds it if it has no adapter yet, and sets the
		// manager index to -1, marking that no folder is open.
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				gridView.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				if (listView.getAdapter() == null) {
					showThumbnailGrid();
				}
				groupByDateGridPosition = Integer.MIN_VALUE;
				albumManager.setCurrentIndex(currentPosition);
			}
		});
	}
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

	}
}
