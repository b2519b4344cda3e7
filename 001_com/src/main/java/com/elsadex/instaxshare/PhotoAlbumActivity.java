/*
 * Shows the device's photos in a grid in one of two modes, chosen by the menu index in the
 * launching intent: an album screen grouped by shot date or by folder, or a reprint screen with
 * delete controls. onCreate reads the intent extras, wires the views and listeners, restores the
 * saved grouping and calls loadAlbums, which shows a progress dialog and starts a LoadAlbumsTask.
 * getDateAlbums and getFolderAlbums group the rows that queryImages reads from MediaStore, with
 * EXIF shot dates, into Album arrays; getMediaAlbums builds one album through MediaStoreHelper.
 * refreshGrid rebuilds the adapter after another screen returns or delete mode ends, and tries to
 * keep the scroll position. finishActivity tears down dialogs, views and the adapter, and runs at
 * most once per instance.
 */
package com.elsadex.instaxshare;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsadex.instaxshare.album.AlbumGridAdapter;
import com.elsadex.instaxshare.album.AlbumSource;
import com.elsadex.instaxshare.album.model.Album;
import com.elsadex.instaxshare.album.model.Photo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * アルバム表示画面を提供します。
 *
 */
public class PhotoAlbumActivity extends Activity {

    /**
     * ログタグ
     */
	String tag = PhotoAlbumActivity.class.getSimpleName();

	/**
	 * Created in onCreate with a HandlerCallback bound to this activity.
	 */
	Handler handler;

    /** サムネイルグリッド **/
    GridView gridView = null;

    /** グリッドアダプター **/
    AlbumGridAdapter albumAdapter;

    /** 選択されたグローバルメニュー **/
    int selectedMenu = Integer.MIN_VALUE;

    /** 分割用に選択されたテンプレート **/
    int bunkatsuTemplateIndex = Integer.MIN_VALUE;

    /** 削除モード(true:有効化/false:無効化) **/
    boolean deleteMode = false;

    /** 日付別アルバム画面で選択された行の位置 **/
    int dateSelectedPosition = Integer.MIN_VALUE;

    /** 日付別アルバム画面でのサムネイル表示位置 **/
    int dateGridPosition = 0;

    /** Gridの表示/非表示を切り替えるフラグ **/
    boolean hideGridOnPause = false;

	/** プログレスダイアログ **/
	LoadingDialog2 progressDialog;

	/** プログレスダイアログ **/
	LoadingDialog loadingDialog;

	/** アルバム画面の表示状態(日付別/フォルダ別) **/
	AlbumGroup groupMode;

	/** フォルダ別アルバムのリスト **/
	ListView groupAlbumList;

    /** アクティビティ の コンテキストを保持する **/
    Activity activity;

	/** アルバムマネージャー **/
	AlbumManager albumManager;

	/**
	 * 日付別アルバムキャッシュ
	 */
	com.elsadex.instaxshare.album.model.Album[] dateAlbums;

	/** フォルダ別アルバム **/
	com.elsadex.instaxshare.album.model.Album[] folderAlbums;

	/** アルバムソース **/
	com.elsadex.instaxshare.album.AlbumSource albumSource;

	/** アルバムアイテム押下時に渡すIndex用Key **/
	String menuIndexExtraKey;
	/**
	 * Resolved from a string resource in onCreate, alongside menuIndexExtraKey.
	 */
	String gridIndexExtraKey;

	/**
	 * Set by the first finishActivity call so that later calls, such as repeated back presses,
	 * return at once; nothing in this class sets it back to false.
	 */
	private boolean finishing = false;

	/** フォルダ別アルバムの表示状態 **/
	boolean albumListVisible;

	/**
	 * Caller code that onCreate passes to loadAlbums for the first load.
	 */
	final static private int GETMENUSETTING_LAUNCH = 301;
	/**
	 * Caller code that refreshGrid passes to loadAlbums when the reprint album is reloaded.
	 */
	public final static int GETREPRINTALBUM_LAUNCH = 304;

	boolean animating = false;

	/**
	 * Index into albumSource.getAlbums() that refreshGrid shows in folder mode, so it must be in
	 * range whenever that mode refreshes.
	 */
	int albumIndex;
	int albumPosition = 0;
	int pendingPosition = 0;

	/**
	 * アルバム画面上部の削除メニュー キャンセルボタン
	 */
	Button deleteCancelButton;

	/**
	 * アルバム画面上部の削除メニュー 画像削除ボタン
	 */
	Button imageDeleteButton;

	/**
	 * Divider shown with the delete buttons; it is only looked up in reprint mode and is hidden
	 * again when back leaves delete mode.
	 */
	ImageView borderView;

	/**
	 * アルバム画面上部の削除メニュー ドロップダウン ボタン
	 */
	ImageButton selectDeleteImageButton;

	/**
	 * 削除モードボタン外枠Layout
	 */
	RelativeLayout deleteButtonLayout;

	/**
	 * 画像削除処理
	 * @param roop 選択ListのIndex
	 */
	private void deleteImage(int roop){
		// Reads paths from the adapter's first album only, so roop must be a valid position in
		// that album's photo array; a bad index throws before the try block and nothing is
		// deleted.
		AppUtil.log(this.tag , String.valueOf(roop)+"番地の画像を削除開始");
		// 選択したリストのフルパスを取得
		String fileName = albumAdapter.getAlbum(0).getPhotos()[roop].getPath();
		String thumbFileName = albumAdapter.getAlbum(0).getPhotos()[roop].getThumbnailPath();
		try{
			AppUtil.log(this.tag , "削除サムネイルのパス        : " + thumbFileName);
			AppUtil.log(this.tag , "削除オリジナル画像のパス : " + fileName);
			File df = new File(thumbFileName);
			File orgf = new File(fileName);
			// File.delete reports failure by returning false rather than throwing, and the result
			// is ignored, so a missing thumbnail does not stop the original from being deleted.
			df.delete();
			// A path that contains one of the three pair-template names has a companion file whose
			// name has every "No1" replaced by "No2", and that companion is deleted too.
			if(thumbFileName.contains(Component.TemplateType.TEMPLATE_PAIR01.toString()) ||
					thumbFileName.contains(Component.TemplateType.TEMPLATE_PAIR02.toString()) ||
					thumbFileName.contains(Component.TemplateType.TEMPLATE_PAIR03.toString())){
				if(new File(thumbFileName.replace("No1", "No2")).delete()){}
			}
			// The original is removed after the thumbnail; its pair companion is handled the same
			// way as the thumbnail's.
			orgf.delete();
			if(fileName.contains(Component.TemplateType.TEMPLATE_PAIR01.toString()) ||
					fileName.contains(Component.TemplateType.TEMPLATE_PAIR02.toString()) ||
					fileName.contains(Component.TemplateType.TEMPLATE_PAIR03.toString())){
				if(new File(fileName.replace("No1", "No2")).delete()){}
			}
		} catch (Exception e) {
			AppUtil.logError(this.tag , "ファイル削除処理中に例外発生", e, true);
		} finally {
			// Runs even if a deletion threw, so the MediaStore rows for the original path are
			// always removed and later queries no longer return the photo; only the original path
			// is passed, not the thumbnail or the No2 companion.
			removeMediaEntries(fileName);
			AppUtil.log(this.tag , String.valueOf(roop)+"番地の画像を削除終了");
		}
	}

	/**
	 * アルバム一覧を読み込みます。
	 * @param pGroupMode グループ区分
	 * @param caller 結果取得時の呼び出しもと
	 */
	final void loadAlbums(final AlbumGroup pGroupMode, int caller){
		// Created lazily and reused for later loads; finishActivity dismisses it and sets it to
		// null.
		if(this.progressDialog == null){
			this.progressDialog = new LoadingDialog2(this);
		}
		this.progressDialog.showProgress();
		// The group value and the caller code go to the task, which handles the result; nothing in
		// this method hides the dialog.
		new LoadAlbumsTask(this).execute(pGroupMode.getValue(), caller);
	}

	/**
	 * 指定したパスの画像を MediaStore から削除します。
	 */
	private void removeMediaEntries(String pathName){
		// The returned count of removed rows is only printed.
		int delCnt = MediaStoreHelper.getInstance(getApplicationContext()).deleteByPath(pathName);
		System.out.println("削除対象件数 : " + String.valueOf(delCnt));
	}

	/**
	 * グリッドを再取得し、表示します。
	 * @param top スクロール位置を先頭に移動する場合は <c>true</c>
	 */
	private void refreshGrid(boolean top){

		// Integer.MIN_VALUE marks that no scroll position is restored at the end.
		int firstItem = Integer.MIN_VALUE;
		int scrollOffset = 0;

		if(!top){
			// Captured before the adapter is released, because setAdapter(null) resets the grid's
			// position.
			firstItem = this.gridView.getFirstVisiblePosition();
			// Must run before release(), because computeScrollOffset reads the column and row
			// counts from the current adapter.
			scrollOffset = this.computeScrollOffset(this.dateSelectedPosition);
		}

		albumAdapter.release();
		albumAdapter = null;
		gridView.setAdapter(null);
		// Folder mode shows only the album at albumIndex, wrapped in a one-element array.
		if(groupMode == AlbumGroup.GROUP_BYALBUM){
			Album[] tmpAlbums = new Album[1];
			tmpAlbums[0] = albumSource.getAlbums()[this.albumIndex];
			albumAdapter = new AlbumGridAdapter(getApplicationContext() , false);
			gridView.setAdapter(albumAdapter);
			albumAdapter.setAlbums(tmpAlbums);
			albumAdapter.setFolderMode(true);
			albumAdapter.notifyDataSetChanged();
		}else if(groupMode == AlbumGroup.GROUP_BYDATE){
			albumAdapter = new AlbumGridAdapter(getApplicationContext() , false);
			gridView.setAdapter(albumAdapter);
			albumAdapter.setAlbums(this.albumManager.getDateAlbums());
			albumAdapter.setFolderMode(false);
			albumAdapter.notifyDataSetChanged();
		}else if( groupMode == AlbumGroup.GROUP_REPRINT){
			this.loadAlbums(AlbumGroup.GROUP_REPRINT , GETREPRINTALBUM_LAUNCH);
		}

		// Scrolls past the first visible item by the offset; for example firstItem 12 with an
		// offset of 6 selects item 18.
		if(firstItem != Integer.MIN_VALUE){
			this.gridView.setSelection(scrollOffset + firstItem);
		}
	}

	/**
	 * 選択行が画面下端付近にある場合に、表示位置を補正する行数分のアイテム数を返します。
	 * @param dateIndex 選択された行の位置
	 * @return 補正するアイテム数
	 */
	final int computeScrollOffset(int dateIndex){
		// The grid's visible range is compared with the adapter's layout to decide how far to push
		// the view down so the selected row is not left at the bottom edge.
		int firstItem = this.gridView.getFirstVisiblePosition();
		int lastItem = this.gridView.getLastVisiblePosition();
		int cols = this.albumAdapter.getColumnCount();
		int rows = this.albumAdapter.getRowCount();

		// Integer division followed by the remainder check gives a ceiling: with items 0..13
		// visible and 3 columns, 14 items give 4 rows plus 1, so 5 rows.
		int sumRows = (int)((lastItem - firstItem + 1) / cols);
		if((lastItem - firstItem + 1) % cols != 0){
			sumRows++;
		}
		// When the visible rows equal the adapter's row count: with last item 14 and 3 columns, an
		// index in 12..14 returns 6 (two rows) and an index in 9..11 returns 3 (one row).
		if(sumRows == rows){
			if(lastItem - cols + 1 <= dateIndex && dateIndex <= lastItem){
				return cols * 2;
			}else if((lastItem - cols * 2) + 1 <= dateIndex && dateIndex <= lastItem - cols){
				return cols;
			}else{
				return 0;
			}
		}else{
			 // Otherwise only an index in the last visible row is pushed down, by one row of
			 // items.
			 if(lastItem - cols + 1 <= dateIndex && dateIndex <= lastItem){
				return cols;
		    }else{
				return 0;
			}
		}

	}

	/**
	 * 日付別アルバムを取得して返します。
	 * @return 日付別アルバム一覧
	 */
	final Album[] getDateAlbums(){

		Album[] newDateAlbums = null;

		// A non-null dateAlbums field is returned as it is, without querying again.
		if(dateAlbums != null){
			newDateAlbums = dateAlbums;

		}else{
			// A null result from the query, meaning it failed, makes this method return null.
			final Photo[] photoList = queryImages();
			if (photoList != null) {
				final ArrayList<AlbumSection> sectionList = new ArrayList<AlbumSection>();
				//日付を設定(日付別の場合)
				final SimpleDateFormat f = (SimpleDateFormat)AppUtil.getDateFormat(this.getApplicationContext());

				//設定における「日付別」の有効無効を判定（表示する場合）
				if (getResources().getBoolean(R.bool.SELECT_ALBUM_DATE_ENABLE)){
					// Sorted first, because the loop below opens a new section each time the
					// formatted date changes, so photos with the same date must be adjacent.
					Arrays.sort(photoList, new DateComparator(this));

					String baseDateStr = null;
					int picInAlbumCnt = 0;
					for (final Photo photo : photoList) {
						if (baseDateStr == null) {
							baseDateStr = f.format(photo.getDate());
						}
						if (!baseDateStr.equals(f.format(photo.getDate()))) {
							// The closed section's label is the first 10 characters of the
							// formatted date; the section that is open when the loop ends is added
							// at the end with the full string.
							sectionList.add(new AlbumSection(this , picInAlbumCnt , baseDateStr.substring(0, 10)));
							baseDateStr = f.format(photo.getDate());
							picInAlbumCnt = 0;
						}
						picInAlbumCnt++;
					}
					sectionList.add(new AlbumSection(this , picInAlbumCnt , baseDateStr));
				} else{
					// With date grouping off, every photo forms one section labelled from the
					// first photo's date; queryImages has fixed every date to the same moment in
					// that case.
					sectionList.add(new AlbumSection(this , photoList.length , f.format(photoList[0].getDate()).substring(0, 10)));
				}

	           //アルバムの構築
				newDateAlbums = new Album[sectionList.size()];

				String baseDateStr = null;
				int picInAlbumCnt = 0;
				int startPosition = 0;
				int sectionCnt = 0;
				// Any exception while the albums are filled is logged with the loop state, and the
				// partly filled array is still returned.
				try{
		           for (int n = 0; n < sectionList.size(); n++) {
		        	   // sectionCnt moves forward together with n, so each pass creates the album
		        	   // for section n, sized by that section's count.
		        	   if(newDateAlbums[sectionCnt] == null){
		        		   picInAlbumCnt = sectionList.get(n).count;
		        		   baseDateStr = sectionList.get(n).label;
			        	   newDateAlbums[sectionCnt] = new Album();
			        	   newDateAlbums[sectionCnt].setName(baseDateStr);
			        	   newDateAlbums[sectionCnt].setPhotos(new Photo[picInAlbumCnt]);
			        	   picInAlbumCnt = 0;
		        	   }
		        	   // Copies photos from startPosition while their formatted date equals the
		        	   // label; at the first mismatch startPosition moves on by the number copied,
		        	   // so the next section starts where this one stopped.
		        	   for (int i = startPosition; i < photoList.length; i++) {
		        		   if(!f.format(photoList[i].getDate()).equals(baseDateStr)){
		        			   startPosition += picInAlbumCnt;
		        			   picInAlbumCnt = 0;
		        			   break;
		        		   }
		        		   newDateAlbums[sectionCnt].getPhotos()[picInAlbumCnt] = photoList[i];
		        		   ++picInAlbumCnt;
					   }
		        	   ++sectionCnt;
			       }
				}catch(Exception ex){
					AppUtil.logError(tag, String.format("アルバム情報の取得に失敗[baseDateStr:%s, sectionCnt:%d, picInAlbumCnt:%d, startPosition:%d,]" ,baseDateStr ,sectionCnt ,picInAlbumCnt ,startPosition), ex, true);
				}
			}
		}
		return newDateAlbums;
	}

	/**
	 * フォルダ別アルバムを取得して返します。
	 * @return フォルダ別アルバム一覧
	 */
	final Album[] getFolderAlbums(){

		Album[] newFolderAlbums;

		if(folderAlbums != null){
			newFolderAlbums = folderAlbums;
		}else{
			// A failed query is treated as no photos, so this method returns an empty array rather
			// than null.
			Photo[] photoList = queryImages();
			if(photoList == null){
				photoList = new Photo[0];
			}
			Arrays.sort(photoList, new FolderPathComparator(this));
			final ArrayList<AlbumSection> sectionList = new ArrayList<AlbumSection>();
			for (final Photo photo : photoList) {
				final String absolutePath = photo.getPath();
				// The parent directory is everything before the last "/", for example "/a/b/c.jpg"
				// gives "/a/b".
				String rtPath = absolutePath.substring(0, absolutePath.lastIndexOf("/"));

				//同一リスト名の存在判定処理
				if(sectionList.size() != 0){		//候補が1つ以上存在する場合
					// Linear search for a section with the same directory; counter reaching the
					// list size means none matched.
					int counter = 0;
					for(AlbumSection tmp : sectionList){
						if(tmp.label.equals(rtPath)){	//同一リスト名が存在した場合true
							tmp.count++;
							sectionList.set(counter, tmp);
							break;
						}
						counter++;
					}
					if(sectionList.size() <= counter){						//候補内に存在しない場合
						sectionList.add(new AlbumSection(this , 1 , rtPath));
					}
				}else{							//候補が存在しない場合
					sectionList.add(new AlbumSection(this , 1 , rtPath));		//候補に新規で追加
				}
			}
           //アルバムの構築
			newFolderAlbums = new Album[sectionList.size()];

            String rtPath = null;
            int picInAlbumCnt = 0;
            int sectionCnt = 0;
	           for (int n = 0; n < sectionList.size(); n++) {
	        	   if(newFolderAlbums[sectionCnt] == null){
	        		   picInAlbumCnt = sectionList.get(n).count;
	        		   rtPath = sectionList.get(n).label;
		        	   newFolderAlbums[sectionCnt] = new Album();
		        	   // The album is named after the last path segment, for example "/a/b" gives
		        	   // "b"; its date is the directory's last-modified time, and it is set only
		        	   // if the directory exists.
		        	   newFolderAlbums[sectionCnt].setName(rtPath.substring(rtPath.lastIndexOf("/") + 1));
		        	   newFolderAlbums[sectionCnt].setPhotos(new Photo[picInAlbumCnt]);

		        	   //フォルダに対応するファイル情報
		        	   File dummyPathFile = new File(rtPath);
		        	   if(dummyPathFile.exists()){
		        		   newFolderAlbums[sectionCnt].setDate(new Date(dummyPathFile.lastModified()));
		        	   }

		        	   picInAlbumCnt = 0;
	        	   }
	        	   // Scans the whole sorted list from the start for each section, and stops at the
	        	   // first non-matching photo once the album's array is full.
	        	   for (final Photo photo : photoList) {
	        		   final String absolutePath = photo.getPath();
	        		   String tmpRtPath = absolutePath.substring(0, absolutePath.lastIndexOf("/"));
	        		   if (rtPath.equals(tmpRtPath)) {
	        			   newFolderAlbums[sectionCnt].getPhotos()[picInAlbumCnt] = photo;
	        			   ++picInAlbumCnt;
	           		   }else{
	           		 	  if(newFolderAlbums[sectionCnt].getPhotoCount() == picInAlbumCnt){
		           			   break;
	           		 	  }
	           		   }
	        	   }
	        	   ++sectionCnt;
	           }
	         //アルバムの表示順のリスト
	           Arrays.sort(newFolderAlbums, new AlbumNameComparator(this));
	         //画像の表示順のリスト
	           PhotoNameComparator comparator = new PhotoNameComparator(this);
	           for(int n = 0;n < newFolderAlbums.length; ++n){
	        	   Arrays.sort(newFolderAlbums[n].getPhotos() , comparator);
	           }
		}
		return newFolderAlbums;
	}

	/**
	 * MediaStore から取得したアルバムを返します。
	 * @return MediaStore から取得したアルバム
	 */
	final Album[] getMediaAlbums(){

		Album[] albums = null;
		// Builds one album from the helper's cursor: columns 0 and 1 become the Photo's two
		// strings, the id is Long.MIN_VALUE and the date is null; a null cursor makes this method
		// return null.
		Cursor cursor = MediaStoreHelper.getInstance(this.getApplicationContext()).query(null);
		if(cursor != null){
			albums = new Album[] { new Album() };
			Photo[] photos = new Photo[cursor.getCount()];
			cursor.moveToFirst();
			for(int i = 0; i < cursor.getCount(); i++){
				photos[i] = new Photo(Long.MIN_VALUE,cursor.getString(0),cursor.getString(1), null);
				cursor.moveToNext();
			}
			cursor.close();
			albums[0].setPhotos(photos);
		}
		return albums;
	}

	/**
	 * ContentsProviderから作成または更新された日付・撮影日(exif)を含むDB情報を取得します。
	 * @return DB情報
	 */
	private Photo[] queryImages(){
		Photo[] photoList = null;
        Cursor cursor = null;
        try {
	        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	        // The LIKE pattern has % on both sides, so every row whose _data contains the
	        // external-storage path followed by the OTHER_TEMPLATE_FOLDER string is excluded.
	        String whereArgs ="_data not like '%" + Environment.getExternalStorageDirectory().toString() + getResources().getString(R.string.OTHER_TEMPLATE_FOLDER) + "%'";

			// Rows come newest-added first, which is the order of photoList before any caller
			// sorts it.
			cursor = getContentResolver().query(uri, null, whereArgs, null, MediaStore.Images.Media.DATE_ADDED + " desc");

			Date fixDate = null;
			//設定における「日付別」の有効無効を判定（表示しない場合）
			if (!getResources().getBoolean(R.bool.SELECT_ALBUM_DATE_ENABLE)){
				// The current time is formatted and parsed back with the EXIF pattern, so the
				// fixed date has the same whole-second precision as dates read from EXIF.
				final SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd kk:mm:ss" , getResources().getConfiguration().locale);
				final String nowStr = sdf.format(Calendar.getInstance().getTime());
				fixDate = AppUtil.parseDate(nowStr , "yyyy:MM:dd kk:mm:ss" , getResources().getConfiguration().locale);
			}

			if (cursor != null) {
				cursor.moveToFirst();
				photoList = new Photo[cursor.getCount()];

				for (int i = 0; i < cursor.getCount(); i++) {
					long id   = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
					String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));

					// 撮影日を取得
					String date = null;
					// A file that cannot be read for EXIF only logs; date stays null and is still
					// passed to parseDate.
					try {
						ExifInterface exif = new ExifInterface(path);
						date = exif.getAttribute(ExifInterface.TAG_DATETIME);
					} catch (Exception exifEx) {
						AppUtil.log(this.tag , "撮影日の取得に失敗 : " + path);
					}
					Date shotDate = AppUtil.parseDate(date,"yyyy:MM:dd kk:mm:ss" , getResources().getConfiguration().locale);

					//日付別が無効な場合は、日付を現在日付に固定
					if(fixDate != null){
						shotDate = fixDate;
					}
					photoList[i] = new Photo(id , path ,null , shotDate);
					cursor.moveToNext();
				}
				// Returns from inside try; the finally block below still closes the cursor.
				return photoList;
			}
        } catch (Exception e) {
			AppUtil.logError(this.tag , "ContentsProvider からの情報の取得に失敗" , e, true);
        } finally{
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
				cursor = null;
			}
		}
		return null;

	}

	/**
	 * フォルダ別アルバムとの表示／非表示を切り替えます。
	 */
	private void onGroupBack(){
		// In folder mode with albumListVisible set, back runs the slide animation and clears the
		// manager's selection instead of leaving; in every other case the activity finishes.
		if(groupMode == AlbumGroup.GROUP_BYALBUM && albumListVisible){
			this.animateGroupSwitch();
			this.albumManager.clearSelection();
			((TextView)this.findViewById(R.id.selectThumbnailMsg)).setText(getResources().getString(R.string.MENU_LISTS_MSG));
		}else{
			this.finishActivity();
		}
	}

	/**
	 * アルバム一覧の切り替えアニメーションを実行します。
	 */
	final void animateGroupSwitch(){

		// Both views move by the grid's width over 300 ms, and only the grid's animation gets the
		// SlideAnimationListener; if the list is already VISIBLE, nothing moves.
		if(this.albumListVisible){
			if(groupAlbumList.getVisibility() != View.VISIBLE){
				TranslateAnimation anim = new TranslateAnimation(-gridView.getWidth(), 0, 0, 0);
				anim.setDuration(300);
				anim.setRepeatCount(0);
				groupAlbumList.startAnimation(anim);

				anim = new TranslateAnimation(0, gridView.getWidth(), 0, 0);
				anim.setDuration(300);
				anim.setRepeatCount(0);
				anim.setAnimationListener(new SlideAnimationListener(this));
				gridView.startAnimation(anim);
			}
		}else{
			// Reverse slide: the list leaves to the left while the grid comes in from the right.
			TranslateAnimation anim = new TranslateAnimation(0, -gridView.getWidth(), 0, 0);
			anim.setDuration(300);
			anim.setRepeatCount(0);
			groupAlbumList.startAnimation(anim);

			anim = new TranslateAnimation(gridView.getWidth(), 0, 0, 0);
			anim.setDuration(300);
			anim.setRepeatCount(0);
			anim.setAnimationListener(new SlideAnimationListener(this));
			gridView.startAnimation(anim);
		}
	}

	/**
	 * アルバムを終了し、前の画面へ遷移します。
	 */
	final void finishActivity(){

		AppUtil.log(this.tag, "Start finishActivity.");
		// Guards against repeated calls, for example a second back press while the first teardown
		// runs.
		if(finishing){
			AppUtil.log(this.tag, "finishActivity Already Started.");
			return;
		}else{
			finishing = true;
		}

		if(loadingDialog != null){
			if(loadingDialog.isShowing()){
				loadingDialog.dismiss();
			}
			loadingDialog = null;
		}
		// Views are released and the adapter is dropped before finish(), so the grid's bitmaps are
		// not held until the activity is destroyed.
		AppUtil.releaseView(findViewById(R.id.gridRootLayout));
		gridView = null;
		if(albumAdapter != null){
			albumAdapter.release();
			albumAdapter = null;
		}
		if(this.progressDialog != null){
			if(this.progressDialog.isShowing()){
				this.progressDialog.dismiss();
			}
			this.progressDialog = null;
		}
		// Launched with a BunkatsuTemplateIndex, the album manager is kept for the caller and only
		// the index is reset; otherwise the manager is released.
		if(bunkatsuTemplateIndex != Integer.MIN_VALUE){
			bunkatsuTemplateIndex = Integer.MIN_VALUE;
		}else{//分割用作成画像以外は後片付け
			this.albumManager.release();
		}

		AppUtil.setCurrentView(null);
		System.gc();
		this.finish();
		AppUtil.log(this.tag, "finishActivity Already Finish.");
	}

	/**
	 * 保存されているグループ区分を取得します。
	 * @return 保存されているグループ区分
	 */
	private AlbumGroup loadGroupMode(){

		final SharedPreferences sharedPrefs = this.getSharedPreferences(this.getResources().getString(R.string.SHARED_FILE_NAME),MODE_PRIVATE);
		// Defaults to date grouping, and any stored value other than the folder value maps to
		// date, so reprint mode is never restored from here.
		int mode = sharedPrefs.getInt(getResources().getString(R.string.SELECTED_ALBUM_GROUP), AlbumGroup.GROUP_BYDATE.getValue());
		return mode == AlbumGroup.GROUP_BYALBUM.getValue() ? AlbumGroup.GROUP_BYALBUM : AlbumGroup.GROUP_BYDATE;
	}

	/**
	 * 現在のグループ区分を保存します。
	 */
	final void saveGroupMode(){

		final SharedPreferences sharedPrefs = this.getSharedPreferences(this.getResources().getString(R.string.SHARED_FILE_NAME),MODE_PRIVATE);
		final SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt(this.getResources().getString(R.string.SELECTED_ALBUM_GROUP), this.groupMode.getValue());
		// commit writes at once; groupMode must be non-null at this point.
		editor.commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		AppUtil.log(tag , "Gridの再描画を要求");
		AppUtil.log(tag , "メニュー画面での選択内容 : " + String.valueOf(requestCode));
		// Every request and result code leads to the same refresh; the grid is made visible
		// because onPause may have hidden it, and false keeps the scroll position.
		gridView.setVisibility(View.VISIBLE);
		this.refreshGrid(false);

		this.hideGridOnPause = false;
	}

	@Override
	public void onBackPressed() {
		// Leaving delete mode restores the dropdown button and hides the cancel, delete and
		// divider views; these are only assigned in reprint mode, so deleteMode must only be set
		// there.
		if (deleteMode){	// 削除モード時は、モードを戻す
			// モード切替
			deleteMode = !deleteMode;

			selectDeleteImageButton.setVisibility(View.VISIBLE);
			deleteButtonLayout.setVisibility(View.VISIBLE);
			deleteCancelButton.setVisibility(View.GONE);
			imageDeleteButton.setVisibility(View.GONE);
			borderView.setVisibility(View.GONE);
			// リストの再取得
			this.refreshGrid(false);
		}else if(selectedMenu == AppUtil.menuIndexes[2]){		//アルバム画面

			com.elsadex.instaxshare.analytics.Analytics.sendEvent(getApplicationContext(), "Album", "Album_Back");

			this.onGroupBack();
		}else if(selectedMenu == AppUtil.menuIndexes[5]){		//もう一度プリント画面
			com.elsadex.instaxshare.analytics.Analytics.sendEvent(getApplicationContext(), "Reprint", "Reprint_Back");
			this.finishActivity();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppUtil.log(tag , "onCreate start");

		this.requestWindowFeature(Window.FEATURE_NO_TITLE); //タイトル消す
		setContentView(R.layout.activity_photoalbum);

		menuIndexExtraKey = getResources().getString(R.string.EXTRA_MENU_SELECTED_INDEX);
		gridIndexExtraKey = getResources().getString(R.string.EXTRA_GRID_SELECTED_INDEX);

		this.activity = this;
		this.handler = new Handler(new HandlerCallback(this));

		AppUtil.setCurrentView(null);

		//アルバムマネージャーのシングルトンインスタンスを取得
		this.albumManager = AlbumManager.getInstance();

		// getExtras() must be non-null; a missing menu extra reads as 0.
		this.selectedMenu = this.getIntent().getExtras().getInt(menuIndexExtraKey);
		// Integer.MIN_VALUE means no split-template caller, which finishActivity checks to decide
		// whether to release the album manager.
		bunkatsuTemplateIndex = this.getIntent().getExtras().getInt("BunkatsuTemplateIndex" , Integer.MIN_VALUE);

		this.dateGridPosition = this.getIntent().getExtras().getInt("GroupByDateGridPosition" , Integer.MIN_VALUE);
		this.dateSelectedPosition = this.getIntent().getExtras().getInt("GroupByDateSelectedPosition" , Integer.MIN_VALUE);

		AppUtil.log(tag , "選択されたメニュー : " + String.valueOf(this.selectedMenu));
		// Album screen: the folder list, the two grouping buttons and the saved grouping are set
		// up only here.
		if(this.selectedMenu == AppUtil.menuIndexes[2]){
			this.gridView = (GridView)findViewById(R.id.gridView);

			this.groupAlbumList = (ListView) findViewById(R.id.groupAlbumList);
			this.groupAlbumList.setScrollingCacheEnabled(false);

			OnItemClickListener listener = new GroupAlbumItemClickListener(this);
			this.groupAlbumList.setOnItemClickListener(listener);

			this.groupMode = this.loadGroupMode();

			((TextView)this.findViewById(R.id.selectThumbnailMsg)).setText(getResources().getString(R.string.MENU_LISTS_MSG));

			this.findViewById(R.id.bottomControllerLayout).setVisibility(View.GONE);

			CustomImageButton groupDateButton = (CustomImageButton) findViewById(R.id.selectGroupDateBtn);
			OnTouchListener groupDateButtonListener = new SelectGroupDateTouchListener(this);
			groupDateButton.setOnTouchListener(groupDateButtonListener);
			CustomImageButton groupAlbumButton = (CustomImageButton) findViewById(R.id.selectGroupAlbumBtn);
			OnTouchListener groupAlbumButtonListener = new SelectGroupAlbumTouchListener(this);
			groupAlbumButton.setOnTouchListener(groupAlbumButtonListener);

			//選択状態を復元
			if(this.groupMode == AlbumGroup.GROUP_BYDATE){
				groupDateButton.setSelected(true);
			}else if(this.groupMode == AlbumGroup.GROUP_BYALBUM){
				groupAlbumButton.setSelected(true);
			}

		}else if(this.selectedMenu == AppUtil.menuIndexes[5]){
			this.gridView = (GridView)findViewById(R.id.gridView);

	    	// Reprint mode always uses its own grouping and never reads the saved one.
	    	this.groupMode = AlbumGroup.GROUP_REPRINT;
		}

		// The load starts before the column count and the item click listener are set below.
		this.loadAlbums(this.groupMode , GETMENUSETTING_LAUNCH);

		//表示デバイス依存_start
		if(!AppUtil.isTablet(getApplicationContext())){
        	// 3 columns on phones and 5 on tablets; computeScrollOffset reads the column count
        	// back from the adapter.
        	gridView.setNumColumns(3);
		}else{
			gridView.setNumColumns(5);
		}
		//表示デバイス依存_end

	  if(this.selectedMenu == AppUtil.menuIndexes[5]){
		//12dp相当の横間隔
		int sp = (int)Math.floor(this.getResources().getDisplayMetrics().density * 12.0);
		// 12dp converted to pixels and rounded down; a density of 2.0 gives 24px.
		gridView.setHorizontalSpacing(sp);
	  }

	  gridView.setOnItemClickListener(new GridItemClickListener(this));

		if(this.selectedMenu == AppUtil.menuIndexes[5]){

			this.findViewById(R.id.deleteMenuLayout).setVisibility(View.VISIBLE);

			//キャンセルボタン、削除ボタンを初期化
			deleteCancelButton = (Button)this.findViewById(R.id.imageDeleteCancelButton);
			//キャンセルボタンリスナーを定義してセット
			OnTouchListener deleteCancelTouchListener = new DeleteCancelTouchListener(this);
			deleteCancelButton.setOnTouchListener(deleteCancelTouchListener);

			borderView = (ImageView)findViewById(R.id.border_v);

			//削除実行ボタンを初期化
			imageDeleteButton = (Button)this.findViewById(R.id.imageDeleteButton);
			//削除実行ボタンリスナーを定義してセット
			OnTouchListener deleteTouchListener = new DeleteTouchListener(this);
			imageDeleteButton.setOnTouchListener(deleteTouchListener);

			//「ここをタップ」ボタン周辺のレイアウトを取得
			deleteButtonLayout = (RelativeLayout)findViewById(R.id.deleteButtonLayout);

			//現在の画面サイズ情報を取得
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// The top and bottom margin is 1.5% of the screen height; 1920px gives 28 after
			// truncating 28.8.
			RelativeLayout.LayoutParams params =
            		new RelativeLayout.LayoutParams(
            				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT
            			);

            //画面高さに対して15%を計算（10%の15%数値）
            int topMargin = (int) (metrics.heightPixels * 0.1 * 0.15);

            //画像の上下にマージンを設ける（ボタンを少し押しやすく）
            params.setMargins(4, topMargin, 4, topMargin);

            //削除ボタンの初期化
            selectDeleteImageButton = (ImageButton)findViewById(R.id.selectDeleteImageButton);
            //上で生成したレイアウトの情報をボタンに適用
            selectDeleteImageButton.setLayoutParams(params);

			//削除ボタンの挙動（切り替え挙動）をListenerとして定義
            OnTouchListener selectDeleteTouchListener = new SelectDeleteTouchListener(this);
      		//削除ボタンが押された場合の動作を登録
            selectDeleteImageButton.setOnTouchListener(selectDeleteTouchListener);

		  }else{					//アルバム画面
			// The date/folder switch is shown only when date grouping is enabled in resources.
			if(getResources().getBoolean(R.bool.SELECT_ALBUM_DATE_ENABLE)){
	            //アルバム表示の切り替えが可能な場合,表示する
	            findViewById(R.id.groupControlLayout).setVisibility(View.VISIBLE);
			}else{
	            //アルバム表示の切り替えが不可能な場合,非表示にする
	            findViewById(R.id.groupControlLayout).setVisibility(View.GONE);
			}
		  }

		  // The touch log view is shown and wired only in debug mode.
		  if(AppUtil.isDebugMode()){
			View touchLogView = this.findViewById(R.id.touchGridLogView);
			touchLogView.setVisibility(View.VISIBLE);

		 	touchLogView.setOnClickListener(new TouchLogClickListener(this));
		  }

	      if(this.selectedMenu == AppUtil.menuIndexes[5]){
	        // Only the reprint grid gets a context menu.
	        this.registerForContextMenu(this.gridView);
	      }

	    AppUtil.log(tag , "onCreate finish");

	}

	@Override
	protected void onPause() {
		super.onPause();

		// The grid is hidden and released only when the flag is set; onActivityResult makes it
		// visible, rebuilds it and clears the flag.
		if(this.hideGridOnPause){
			this.gridView.setVisibility(View.INVISIBLE);
			AppUtil.releaseView(this.gridView);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		AppUtil.log(this.tag , "onStart");


		// Sends a screen name that matches the mode chosen in onCreate; any other menu value sends
		// nothing.
		if(this.selectedMenu == AppUtil.menuIndexes[2]){
			com.elsadex.instaxshare.analytics.Analytics.sendScreen(getApplicationContext(), "Album");
		}else if(this.selectedMenu == AppUtil.menuIndexes[5]){
			com.elsadex.instaxshare.analytics.Analytics.sendScreen(getApplicationContext(), "Reprint");
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

}
