/*
 * Shows the images of the reprint photo group as a grid, and lets the user open one or, in reprint
 * mode, select several and delete them. A LoadTask reads the folders off the main thread and posts
 * them as an MSG_SET_SECTION message to handleMessage. handleMessage stores them in the shared
 * PhotoAlbumManager and rebuilds the grid adapter through setupAdapter. In edit mode, taps toggle
 * selections in the adapter, and confirming the delete dialog removes the selected files, then
 * reloadList discards the adapter and starts a new LoadTask. finishScreen first leaves edit mode
 * and only on a later call clears the manager and closes the screen.
 */
package com.elsadex.instaxshare.thumbnaillist;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsadex.instaxshare.ErrorDialogManager;
import com.elsadex.instaxshare.preview.PreviewActivity;
import com.elsadex.instaxshare.share.ShareBGSelectActivity;

import java.io.File;
import java.util.ArrayList;

import app.ui.BaseActivity;
import ui.ColorResources;
import ui.ViewIds;
import ui.LayoutResources;
import app.ui.StringResources;

import app.editor.InstaxUtil;
import app.editor.PrinterSettings;

import app.album.Photo;
import app.album.PhotoAlbumManager;
import app.album.PhotoFolder;

import app.adapter.GridViewHolder;
import app.adapter.PhotoAlbumGridAdapter;

import Component.TemplateSettings;

import analytics.Analytics;

/**
 * Acts as the Handler.Callback for its own handler, so loaded folders reach the grid on the thread
 * that created that handler in initViews.
 */
public class ReprintListActivity extends BaseActivity implements Handler.Callback {

	public final String logTag = ReprintListActivity.class.getSimpleName();


	private GridView gridView = null;

	private PhotoAlbumManager dataManager;

	private Handler handler;

	private ImageButton editButton;

	private Button deleteButton;

	/**
	 * True while taps toggle selection checks instead of opening an image; the edit button is
	 * hidden in share mode, so this can only become true in reprint mode.
	 */
	private boolean editMode = false;

	private PhotoAlbumGridAdapter adapter;

	private boolean reprintMode;

	/**
	 * Screen mode read from the launching intent; compared with the REPRINT and SHARE screen ids
	 * to choose titles, visible controls and the next activity.
	 */
	private int mode;

	private ErrorDialogManager notifier;

	/**
	 * The only message what value handleMessage acts on; LoadTask carries it back in the message
	 * it sends.
	 */
	private static final int MSG_SET_SECTION = 0x133;

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.setContentView(LayoutResources.activityReprintList);

		this.initViews();

		this.setupLayout();

		this.setupListeners();

		new LoadTask(MSG_SET_SECTION).execute();
	}



	private void initViews() {

		this.handler = new Handler(this);

		this.editButton = (ImageButton) findViewById(ViewIds.editButton);

		this.deleteButton = (Button) findViewById(ViewIds.deleteButton);

		this.gridView = (GridView)findViewById(ViewIds.gridView);

		// Five columns on tablets, three otherwise.
		this.gridView.setNumColumns(InstaxUtil.isTablet(this.getApplicationContext()) ? 5 : 3);

		// Spacing of 12 dp converted to pixels and rounded down, e.g. density 2.625 gives
		// floor(31.5) = 31 px.
		int margin = (int) Math.floor(12.0 * this.getResources().getDisplayMetrics().density);

		this.gridView.setHorizontalSpacing(margin);

		// The launching intent must carry extras holding the screen mode, since args is read
		// without a null check.
		Bundle args = this.getIntent().getExtras();

		String key = getResources().getString(StringResources.screenModeKey);

		this.mode = args.getInt(key);

		this.reprintMode = (this.mode == InstaxUtil.ScreenId.REPRINT.value);

		this.editMode = false;

		this.dataManager = PhotoAlbumManager.getInstance();

		// The previously open group is cleared before the reprint group is selected.
		//今まで開いていたグループをクリア
		this.dataManager.removeCurrentSource();

		this.dataManager.setSource(InstaxUtil.PhotoGroup.GROUP_REPRINT);

		this.adapter = null;

		this.notifier = new ErrorDialogManager(this, this.handler);
	}





	private void reloadList(boolean clear) {

		// Requires an existing adapter; after clearing its sections it is dropped so setupAdapter
		// builds a new one once the next load finishes.
		this.adapter.clearSections();

		this.adapter = null;

		this.gridView.setAdapter(null);

		new LoadTask(MSG_SET_SECTION).execute();
	}


	private void setupLayout() {

		// The bottom bar takes a tenth of the height left after system bars, e.g. 2000 px minus a
		// 100 px inset gives floor(190.0) = 190 px.
		int screenHeight = this.getResources().getDisplayMetrics().heightPixels - this.getSystemBarsVerticalInset();

		int screenWidth = this.getResources().getDisplayMetrics().widthPixels;

		LinearLayout bottomLayout = ((LinearLayout)findViewById(ViewIds.bottomBar));

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)bottomLayout.getLayoutParams();

		params.height = (int)Math.floor(screenHeight * 0.1);

		params.width = screenWidth;

		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		bottomLayout.setLayoutParams(params);


		if(this.mode == InstaxUtil.ScreenId.REPRINT.value){

			this.setTitleText(InstaxUtil.getStringRes(this.getApplicationContext(), StringResources.reprintTitle));
		}

		if(this.mode == InstaxUtil.ScreenId.SHARE.value){

			this.setTitleText(InstaxUtil.getStringRes(this.getApplicationContext(), StringResources.shareTitle));
		}



	}





	private void setupListeners() {

		this.gridView.setOnItemClickListener(new ItemClickListener());

		this.findViewById(ViewIds.editButton).setOnClickListener(new ButtonClickListener());

		this.findViewById(ViewIds.cancelButton).setOnClickListener(new ButtonClickListener());

		this.findViewById(ViewIds.deleteButton).setOnClickListener(new ButtonClickListener());

		// Share mode only opens images, so the reprint menu, the edit button and the divider are
		// removed from the layout.
		if(this.mode == InstaxUtil.ScreenId.SHARE.value){

			this.findViewById(ViewIds.reprintMenuArea).setVisibility(View.GONE);

			this.findViewById(ViewIds.editButton).setVisibility(View.GONE);

			this.findViewById(ViewIds.reprintMenuDivider).setVisibility(View.GONE);
		}

	}
	
	
	private void setEditModeUi(boolean edit){
		
		if(edit){
			
			this.setTitleText(InstaxUtil.getStringRes(this.getApplicationContext(), StringResources.editTitle));
			
			// INVISIBLE rather than GONE keeps the edit button's space in the title bar while the
			// bottom delete bar is shown.
			this.findViewById(ViewIds.editButton).setVisibility(View.INVISIBLE);
			
			this.findViewById(ViewIds.bottomBar).setVisibility(View.VISIBLE);
			
		}else{
			
			// Leaving edit mode always restores the reprint title, which holds because edit mode
			// is reachable only in reprint mode.
			this.setTitleText(InstaxUtil.getStringRes(this.getApplicationContext(), StringResources.reprintTitle));
			
			this.findViewById(ViewIds.editButton).setVisibility(View.VISIBLE);
			
			this.findViewById(ViewIds.bottomBar).setVisibility(View.GONE);
		}
	}


	private void setupAdapter(){

		//アダプターを外してから現在の一覧で設定し直す
		this.gridView.setAdapter(null);

		if(this.adapter != null){

			this.adapter.clearSections();
		}
		else{

			this.adapter = new PhotoAlbumGridAdapter(this.getApplicationContext(), true);
		}

		// These four settings are applied to both a reused and a freshly built adapter, so both
		// paths show the same list.
		this.adapter.setHideItems(true);

		this.adapter.setSections(this.dataManager.getItems());

		this.adapter.remoteLoading = false;

		this.gridView.setAdapter(this.adapter);

		this.adapter.notifyDataSetChanged();
	}



	private void setTitleText(String text) {

		TextView title = (TextView)findViewById(ViewIds.titleText);

		title.setText(text);
	}


	private void showDeleteConfirmDialog(){

		new AlertDialog.Builder(this)
		.setMessage(getApplicationContext().getString(StringResources.deleteConfirmMessage))
		.setPositiveButton(this.getResources().getString(StringResources.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {

				Analytics.sendEvent(getApplicationContext(), "ReprintDeleteConfirm", "ReprintDeleteConfirm_OK");

				//選択された項目を削除
				for(int i = 0; i < ((PhotoFolder) dataManager.getItems().get(0)).photos.size(); i++){

					if(adapter.isSelected(i)){

						deleteImage(i);

						adapter.removeSelection(i);

						if(adapter.getSelectionCount() == 0){

							break;
						}
					}
				}

				//一覧更新
				reloadList(false);
			}
		})
		.setNegativeButton(this.getResources().getString(StringResources.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {

				Analytics.sendEvent(getApplicationContext(), "ReprintDeleteConfirm", "ReprintDeleteConfirm_Cancel");

				arg0.dismiss();
			}
		})
		.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_BACK) {

					Analytics.sendEvent(getApplicationContext(), "ReprintDeleteConfirm", "ReprintDeleteConfirm_Back");

					dialog.dismiss();
				}
				// Returning false leaves the back key to the dialog's default handling after the
				// analytics event is sent.
				return false;
			}
		})
		.show();
	}





	private void deleteImage(int position){

		InstaxUtil.logDebug(this.logTag, String.valueOf(position) + "番地の画像を削除開始");

		Photo photo = (Photo) ((PhotoFolder) dataManager.getItems().get(0)).photos.get(position);

		try{

			InstaxUtil.logDebug(this.logTag, "削除サムネイルのパス        : " + photo.name);
			InstaxUtil.logDebug(this.logTag, "削除オリジナル画像のパス : " + photo.path);

			File nail = new File(photo.name);

			File original = new File(photo.path);

			// The thumbnail is deleted before the original; each delete just returns false if the
			// file is already gone.
			nail.delete();

			if(photo.name.contains(TemplateSettings.TemplateType.TEMPLATE_PAIR01.toString())

					|| photo.name.contains(TemplateSettings.TemplateType.TEMPLATE_PAIR02.toString())

					|| photo.name.contains(TemplateSettings.TemplateType.TEMPLATE_PAIR03.toString())){

				// For pair templates the partner file is found by swapping every "No1" for "No2",
				// e.g. dir/a_No1.jpg becomes dir/a_No2.jpg.
				String second = photo.name.replace("No1", "No2");

				File nailPair = new File(second);

				nailPair.delete();
			}

			original.delete();

			// The same pair rule is applied separately to the original path, since thumbnail and
			// original names are checked on their own.
			if(photo.path.contains(TemplateSettings.TemplateType.TEMPLATE_PAIR01.toString())

					|| photo.path.contains(TemplateSettings.TemplateType.TEMPLATE_PAIR02.toString())

					|| photo.path.contains(TemplateSettings.TemplateType.TEMPLATE_PAIR03.toString())){

				String second = photo.path.replace("No1", "No2");

				File originalPair = new File(second);

				originalPair.delete();
			}

		}
		catch (Exception exc) {

			InstaxUtil.logMessage(this.logTag, "ファイル削除処理中に例外発生", exc, true);

			return;
		}
		finally {

			// The finally block runs even when the catch returns, so cached thumbnails for the
			// original path are cleared on failure as well.
			InstaxUtil.deleteThumbnails(this.getApplicationContext(), photo.path);

			InstaxUtil.logDebug(this.logTag, String.valueOf(position) + "番地の画像を削除終了");
		}
	}



	@Override
	public boolean handleMessage(Message message) {

		switch(message.what){

			case MSG_SET_SECTION:

				// The reprint group is selected again before the loaded folders are stored,
				// matching the group chosen in initViews.
				this.dataManager.setSource(InstaxUtil.PhotoGroup.GROUP_REPRINT);

				// message.obj is null when loading threw, and that value is stored as is.
				this.dataManager.setItems((ArrayList<PhotoFolder>)message.obj);

				this.setupAdapter();

				break;
			default:

				break;
		}


		// Returning false reports the message as not consumed.
		return false;
	}





	/* (非 Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}
	


	private class ItemClickListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView adapterview, View view, int position, long arg3) {

			InstaxUtil.logDebug(logTag, "画像選択 : " + String.valueOf(position));

			GridViewHolder holder = (GridViewHolder)view.getTag();

			if(!editMode){

				// Cells whose holder index is Integer.MIN_VALUE are ignored.
				if(holder.dataIndex == Integer.MIN_VALUE){

					return;
				}

				String path = dataManager.getPhotoName(holder.dataIndex);

				// The file is checked before opening, so an image removed from storage shows an
				// error dialog instead of a preview.
				if(InstaxUtil.fileExists(path)){

					// Reprint mode opens the preview and share mode opens background selection;
					// both receive the mode and the image index.
					Intent moveIntent = new Intent(getApplicationContext(),
							mode == InstaxUtil.ScreenId.REPRINT.value ? PreviewActivity.class : ShareBGSelectActivity.class);

					String key = getApplicationContext().getResources().getString(StringResources.screenModeKey);

					String imageKey = getApplicationContext().getResources().getString(StringResources.imageIndexKey);

					moveIntent.putExtra(key, mode);

					moveIntent.putExtra(imageKey, holder.dataIndex);

					startActivityForResult(moveIntent, 999);

				} else{

					notifier.showMessage(ErrorDialogManager.ErrorType.NOT_AVALABLE_PICTURE_ERROR);
				}





			} else{

				// The check mark's visibility is the cell's selection state, so the adapter's
				// selection set and the marks change together.
				if(holder.checkImage.getVisibility() == View.GONE){

					holder.checkImage.setVisibility(View.VISIBLE);

					adapter.addSelection(holder.dataIndex);
				} else{

					holder.checkImage.setVisibility(View.GONE);

					adapter.removeSelection(holder.dataIndex);
				}

				// Delete is only enabled while at least one image is selected, which keeps the
				// confirm dialog from running on an empty selection.
				if(adapter.getSelectionCount() > 0){

					deleteButton.setEnabled(true);
					deleteButton.setTextColor(getResources().getColor(ColorResources.enabledText));
				} else{

					deleteButton.setEnabled(false);
					deleteButton.setTextColor(getResources().getColor(ColorResources.disabledText));

				}
			}
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Every return from the opened screen reloads the list, whatever the request or result
		// code.
		this.gridView.setVisibility(View.VISIBLE);
		this.reloadList(false);
	}



	private class ButtonClickListener implements View.OnClickListener{

		/* (非 Javadoc)
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		@Override
		public void onClick(View v) {

			int id = v.getId();

			if(id == ViewIds.editButton){

				editMode = true;
				setEditModeUi(true);
			}

			else if(id == ViewIds.cancelButton){

				editMode = false;
				setEditModeUi(false);
				// The adapter is null while a load is pending, and reloadList needs it, so the
				// reload is skipped then.
				if(adapter != null){
					adapter.clearSelection();
					reloadList(false);
				}

			}

			else if(id == ViewIds.deleteButton){

				showDeleteConfirmDialog();
			}

		}
	}

	@Override
	public void finishScreen() {

		// Outside edit mode the shared manager's source and groups are cleared before the screen
		// closes, so the next screen starts without the reprint group.
		if(!this.editMode){

			this.dataManager.setSource(null);

			this.dataManager.clearGroups();
			
			super.finishScreen();

			this.finish();
		}
		else{
			
			// In edit mode the exit request only cancels editing and clears selections; a second
			// request closes the screen.
			this.editMode = false;
			
			this.setEditModeUi(false);
			
			if(this.adapter != null){

				this.adapter.clearSelection();

				this.reloadList(false);
			}
		}
	}

	private class LoadTask extends AsyncTask<Integer, Object, ArrayList<PhotoFolder>>{

		private int messageWhat;

		LoadTask(int messageWhat){

			this.messageWhat = messageWhat;
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Both buttons stay disabled during loading; showResult re-enables only the edit
			// button, and delete waits for a selection.
			editButton.setEnabled(false);
			deleteButton.setEnabled(false);
			deleteButton.setTextColor(getResources().getColor(ColorResources.disabledText));

		}


		@Override
		protected ArrayList<PhotoFolder> doInBackground(Integer... param) {
			return this.loadReprintGroups(param);
		}


		@Override
		protected void onPostExecute(ArrayList<PhotoFolder> src) {
			this.showResult(src);
		}


		private ArrayList<PhotoFolder> loadReprintGroups(Integer... values) {


			ArrayList<PhotoFolder> ret = null;

			try {

				// The printer model from PrinterSettings is passed to the folder query along with
				// the context.
				ret = InstaxUtil.getFolderPhotos(getApplicationContext(), PrinterSettings.isPrinterModelSp3(ReprintListActivity.this));

			}
			catch (Exception exc) {

				// On failure null is returned, which showResult treats like an empty list.
				InstaxUtil.logMessage(logTag, "アルバム情報の取得に失敗しました。", exc, true);
			}
			
			

			return ret;
		}

		protected void showResult(ArrayList<PhotoFolder> src) {

			super.onPostExecute(src);

			// Editing is allowed only when the first folder holds at least one photo; null, no
			// folders or an empty first folder disable both buttons.
			if(null != src && src.size() > 0 && src.get(0).photos.size() > 0){

				editButton.setEnabled(true);
			}
			else{

				editButton.setEnabled(false);
				deleteButton.setEnabled(false);
				deleteButton.setTextColor(getResources().getColor(ColorResources.disabledText));
			}

			Message message = Message.obtain();

			message.what = this.messageWhat;

			message.obj = src;

			// The result goes through the handler, so the manager and adapter are updated in
			// handleMessage, not directly here.
			handler.sendMessage(message);
		}

	}




}
