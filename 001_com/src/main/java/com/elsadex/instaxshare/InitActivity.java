/*
 * Runs app startup behind a splash image and then hands off to the main screen. onCreate shows the
 * splash and sets up logging. It subscribes to push topics for the device locale and may open a
 * URL carried by a notification. It then checks template folders on external storage; accepted
 * folders are sorted by group and order, capped per group, and copied into the app's data
 * directory with darkened thumbnails. Startup finishes through a handler message: it is posted
 * after data.zip is unpacked in the background, or after a fixed delay. MainScreenNavigator then
 * starts MainActivity, passing along the last invalid folder and file that validateTemplateFolders
 * recorded.
 */
package com.elsadex.instaxshare;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import app.editor.FileUtils;
import app.editor.InstaxUtil;
import app.language.LanguageSetup;
import app.ui.ArrayResources;
import app.ui.BaseActivity;
import app.ui.DrawableResources;
import app.ui.IdResources;
import app.ui.IntegerResources;
import app.ui.LayoutResources;
import app.ui.MenuResources;
import app.ui.StringResources;

public class InitActivity extends BaseActivity {
	private Handler handler;
	/**
	 * Minimum splash time. The extraction path waits only for whatever part of it the unzip did
	 * not use; the other path waits the full amount.
	 */
	private final long splashDelayMs = 1500;                  //スプラッシュ画像の表示時間(ミリ秒)
	/**
	 * Name of the last template folder found faulty. While it is empty, MainScreenNavigator adds
	 * no invalid-template extras.
	 */
	private String invalidFolderName = "";
	/**
	 * Name of the faulty file inside invalidFolderName. It is left empty when the folder failed
	 * because of an exception or error.
	 */
	private String invalidFileName = "";
	
	/**
	 * One accepted template folder. index is its position in the scanned File array, counting
	 * non-directories too. group and order come from parseFolderName.
	 */
	private class TemplateEntry {
		public int index;
		public int group;
		public int order;
		
		public TemplateEntry(){
			index = -1;
			group = -1;
			order = -1;
		}
	};
	
	/**
	 * テンプレートフォルダ名を正規表現で解析して必要な情報（グループ定義/編集順序/登録順序）を抽出する
	 * 
	 * @param fileName	テンプレートフォルダ名
	 * @param list		解析成功時に書き込むリストオブジェクト
	 * @param index		テンプレートフォルダのindex値
	 * @return			true:成功 false:失敗
	 */
	private boolean parseFolderName(String fileName, ArrayList list, int index){
		// Folders whose names do not match the pattern are still accepted, with group 101 and
		// order 101, so they sort after lower-numbered groups.
		boolean rtn = true;
		int group;
		int order;
		
		String match = InstaxUtil.findPattern("^[0-9]+[_].+\\.$*|^[0-9]+\\.$*", fileName);
		if(match != null){
			//グループ定義を抽出
			String match1 = InstaxUtil.findPattern("^[0-9]+", match);
			if(!InstaxUtil.isEmpty(match1)){
				group = Integer.parseInt(match1);
			} else {
				group = 101;
			}
			
			//編集順序を抽出
			String match2 = InstaxUtil.findPattern("[_].+\\.", match);
			if(!InstaxUtil.isEmpty(match2)){
				// Takes the text between the underscore and the first following dot. For a matched
				// text "3_2." this gives group 3 and orderNum "2".
				String orderNum = match2.substring(match2.indexOf("_") + 1, match2.indexOf("."));
				String match3 = InstaxUtil.findPattern("^[0-9]+", orderNum);
				// A non-numeric order such as "ab" sorts last as 101. A single non-digit character
				// such as "a" rejects the folder.
				if(InstaxUtil.isEmpty(match3)){
					order = 101;
					
					// 1文字で数字でない
					if(orderNum.length() == 1){
						order = -1;
						rtn = false;
					}
				} else {
					order = Integer.parseInt(match3);
					// Numeric orders must be 0 to 9 and are stored plus one. "2" becomes 3 and
					// "12" is rejected. This leaves 0 free for names with no underscore part, so
					// "3." sorts before "3_0." in group 3.
					if(0 > order || 9 < order){
						rtn = false;
					} else {
						order++;
					}
				}
			} else {
				// No underscore part, so the folder comes first within its group.
				order = 0;
			}
		} else {
			group = 101;
			order = 101;
			rtn = true;
		}
		
		// Only accepted names get an entry, so a rejected folder leaves a gap in the index values
		// that generateThumbnails matches against.
		if(rtn){
			TemplateEntry entry = new TemplateEntry();
			entry.index = index;
			entry.group = group;
			entry.order = order;
			list.add(entry);
		}
		
		return rtn;
	}
	
	/**
	 * テンプレートフォルダ、ファイル情報を確認する
	 * <p><br>・フォルダ名が正しい規約に基づいているか
	 * <p>・表示用画像ファイルが存在するか
	 * <p>・サムネイル画像ファイルが存在するか
	 * <p>・ブレーンxmlファイルが存在するか
	 * 
	 * @param data データフォルダ
	 * @param list テンプレートエントリリスト
	 * @return 異常検出時はfalse
	 */
	private boolean validateTemplateFolders(File[] data, ArrayList list){
		// Returns false at the first folder with a bad image or settings file, or one whose checks
		// threw. invalidFolderName and invalidFileName then hold the details.
		boolean rtn = true;
		
		if(null != data){
			InstaxUtil.logDebug("InitializeActivity", String.format("読み込み対象となる外部テンプレートの個数 : %d 個", data.length));
			
			//xmlに組み込みデフォルト値が記されている事と、必要タグが全て記載されている事を確認
			int listIndex = 0;
			
			// listIndex advances for every array element, directory or not, so it stays equal to
			// the element's position.
			for(File file : data){
				if(file.isDirectory()){
					try {
						//---------------- 対象はディレクトリ ----------------//
						
						InstaxUtil.logDebug("InitializeActivity", String.format("チェック対象のディレクトリ名 : %s", file.getName()));
						
						//フォルダ名が所定のルールに則っているか
						if(false == parseFolderName(file.getName(), list, listIndex)){
							listIndex++;
							continue;
						}

						//ファイルが存在するか
						boolean[] checkFlags = new boolean[3];	//チェック対象：表示用画像ファイル・サムネイル画像ファイル・ブレーンxmlファイル
						String[] fileNames = file.list();
						if(null != fileNames){
							//ディレクトリ内部のファイルをチェック
							for(String fileName : fileNames){
								if(fileName.equals(getString(StringResources.template_image))){
									//表示用画像ファイル存在チェック

									int decodeWidth, decodeHeight;
									BitmapFactory.Options options = new BitmapFactory.Options();
									// Reads only the image size, without decoding pixels. The
									// display image must be exactly 480x640 or 600x800.
									options.inJustDecodeBounds = true;
									InstaxUtil.decodeFileSafe(file.getPath() + File.separator + fileName, options);
									decodeWidth = options.outWidth;
									decodeHeight = options.outHeight;
									
									if(	(480 == decodeWidth && 640 == decodeHeight) ||
											(600 == decodeWidth && 800 == decodeHeight)
											){
										checkFlags[0] = true;
									} else {
										checkFlags[0] = false;
									}
								} else if(fileName.equals(getString(StringResources.list_image))){
									//サムネイル画像ファイル存在チェック
									int decodeWidth, decodeHeight;
									BitmapFactory.Options options = new BitmapFactory.Options();
									options.inJustDecodeBounds = true;
									InstaxUtil.decodeFileSafe(file.getPath() + File.separator + fileName, options);
									decodeWidth = options.outWidth;
									decodeHeight = options.outHeight;
									
									// The list thumbnail must be exactly 64x98, the same size
									// generateThumbnails draws its darkened copy into.
									if(	(64 == decodeWidth && 98 == decodeHeight)
											){
										checkFlags[1] = true;
									} else {
										checkFlags[1] = false;
									}
								} else if(fileName.equals(getString(StringResources.setting_file))){
									//ブレーンxmlファイル存在チェック
									File xmlFile = new File(file.getPath() + File.separator + fileName);
									// An empty settings file fails at once. Otherwise every tag in
									// the required_tags array must appear among the parsed tags.
									if(0 != xmlFile.length()){
										String[] requisiteTags = getResources().getStringArray(ArrayResources.required_tags);
										
										HashMap<String, String> tagsAndDefaultValues = InstaxUtil.parseXmlFile(xmlFile, requisiteTags);
										boolean[] requisiteTagCheckResult = new boolean [requisiteTags.length];
										
										if(null != tagsAndDefaultValues && !tagsAndDefaultValues.isEmpty()){
											//必須タグと比較
											for(String tempTag : tagsAndDefaultValues.keySet()){
												for(int i = 0; i < requisiteTags.length; i++){
													if(requisiteTags[i].equals(tempTag)){
														// The second required tag must also have the value
														// "0", "1" or "2". Any other value breaks out before
														// its result is set, so it reports as missing.
														if(requisiteTags[1].equals(tempTag)){
															if("0".equals(tagsAndDefaultValues.get(tempTag))
																	|| "1".equals(tagsAndDefaultValues.get(tempTag))
																	|| "2".equals(tagsAndDefaultValues.get(tempTag)))
															{
																requisiteTagCheckResult[i] = true;
															} else {
																break;
															}
														} else {
															requisiteTagCheckResult[i] = true;
														}																
														break;
													}
												}
											}
										}
											
										//一致しなかった必須タグを表示
										boolean tagCheckResult = true;
										// Logs every missing required tag, and fails the settings
										// file if any is missing.
										for(int i = 0; i < requisiteTagCheckResult.length; i++){
											if(!requisiteTagCheckResult[i]){
												InstaxUtil.logDebug("InitializeActivity",
														String.format("[%s]フォルダに格納されている設定ファイルに必要なタグ情報が記載されていない", file.getName()));
												InstaxUtil.logDebug("InitializeActivity", String.format("不足しているタグ情報 : %s", requisiteTags[i]));
												tagCheckResult = false;
											}
										}
										if(tagCheckResult){
											checkFlags[2] = true;
										} else {
											checkFlags[2] = false;
										}
									} else {
										//ファイルサイズが0byte
										checkFlags[2] = false;
									}
								}
							}

							// The three checks run in order and each failure overwrites the
							// recorded names. If several fail, the settings file is the one
							// reported.
							if(!checkFlags[0]){
								InstaxUtil.logDebug("InitializeActivity",
										String.format("[%s]フォルダに格納されているテンプレート表示画像(%s)が不正", file.getName(), getString(StringResources.template_image)));
								
								invalidFolderName = file.getName();
								invalidFileName = getString(StringResources.template_image);
								rtn = false;
							}
							
							if(!checkFlags[1]){
								InstaxUtil.logDebug("InitializeActivity",
										String.format("[%s]フォルダに格納されているリスト一覧表示画像(%s)が不正", file.getName(), getString(StringResources.list_image)));
								
								invalidFolderName = file.getName();
								invalidFileName = getString(StringResources.list_image);
								rtn = false;
							}
							
							if(!checkFlags[2]){
								InstaxUtil.logDebug("InitializeActivity",
										String.format("[%s]フォルダに格納されている設定ファイル(%s)が不正", file.getName(), getString(StringResources.setting_file)));
								
								invalidFolderName = file.getName();
								invalidFileName = getString(StringResources.setting_file);
								rtn = false;
							}
						}
					} catch (Exception ex){
						//---------------- 例外処理 ----------------//
						InstaxUtil.logMessage("InitializeActivity", String.format("外部テンプレート読み込み中に例外発生 [%s]フォルダの読み込みに失敗",
								file.getName()), ex, true);
						// A folder whose checks threw is recorded with an empty file name.
						invalidFolderName = file.getName();
						invalidFileName = "";
						rtn = false;
					} catch (Error err){
						//---------------- エラー処理 ----------------//
						InstaxUtil.logMessage("InitializeActivity", String.format("外部テンプレート読み込み中にError発生 [%s]フォルダの読み込みに失敗",
								file.getName()), err, true);
						invalidFolderName = file.getName();
						invalidFileName = "";
						rtn = false;
					}
				}
				// The first fault ends the scan. The caller then skips sorting and copying, so no
				// template from this run is installed.
				if(!rtn){
					InstaxUtil.logDebug("InitializeActivity",
							"不正ファイルが存在するため、外部テンプレートのチェック処理を中断");
					break;
				}

				listIndex++;
			}
			
			InstaxUtil.logDebug("InitializeActivity", "設定された外部テンプレートを読み完了");
		}
		return rtn;
	}
	
	/**
	 * サムネイル画像の生成
	 * 
	 * @param data	データフォルダ
	 * @param list	テンプレート情報リスト
	 */
	private void generateThumbnails(File[] data, ArrayList list){
		// Copies each template folder that still has an entry into the app's data directory and
		// adds a darkened thumbnail. A failure in one folder is logged and the loop moves on.
		if(null != data){
			InstaxUtil.logDebug("InitializeActivity", String.format("読み込み対象となる外部テンプレートの個数 : %d 個", data.length));
			
			int listIndex = 0;
			
			for(File file : data){
				if(file.isDirectory()){
					try {
						//---------------- 対象はディレクトリ ----------------
						//テンプレートファイル格納先ディレクトリの取得
						
						// ファイル検索の対象となっていないディレクトリは除外
						boolean isTarget = false;  // 処置対象(仕分け対象)ディレクトリかどうか
						// Entries dropped by filterTemplates, or never added because of a bad
						// name, leave their folder without a matching index, so it is not copied.
						for(TemplateEntry entry : (ArrayList<TemplateEntry>)list){
							if(entry.index == listIndex){
								isTarget = true;
								break;
							}
						}
						// 対象外は処置スキップ
						if( !isTarget ){
							listIndex++;
							continue;
						}
						
						// Destination is the data directory under the app files directory, with
						// one subfolder per template named like the source folder.
						File sourceDir = new File(InstaxUtil.getAppFilesDir(getApplicationContext()).getPath() + File.separator + getResources().getString(StringResources.dir_data));
						File destDir = new File(sourceDir.getPath() + File.separator + file.getName());
						
						if (!destDir.exists()) {
							// If a destination folder cannot be created, the whole loop stops and
							// later folders are not copied.
							if(!destDir.mkdirs()){
								break;
							}
						}
						
						//新規ディレクトリにフォルダとファイルをコピー
						FileUtils.copyDirectory(getApplicationContext(), file, destDir);
						
						//サムネイル画像の作成・保存
						Bitmap thumbnailBitmap = Bitmap.createBitmap(64, 98, Bitmap.Config.ARGB_8888); 
						// The canvas draws into the 64x98 thumbnail bitmap, so the copied list
						// image is drawn at its own size from the top-left corner.
						Canvas canvas = new Canvas(thumbnailBitmap);
						Paint paint = new Paint();
						ColorMatrix cm = new ColorMatrix();
						
						// Halves red, green and blue and keeps alpha. A pixel of 200,100,50
						// becomes 100,50,25. The result is saved as a PNG named by
						// list_image_dark.
						cm.setScale(1f/2f, 1f/2f, 1f/2f, 1f);                                                         //RGB各要素を1/2に
						paint.setColorFilter(new ColorMatrixColorFilter(cm));
						
						Bitmap sourceBitmap = InstaxUtil.decodeFile(destDir.getPath() + File.separator + getString(StringResources.list_image));
						canvas.drawBitmap(sourceBitmap, 0f, 0f, paint);
						InstaxUtil.saveBitmap(destDir.getPath(), null, thumbnailBitmap, getString(StringResources.list_image_dark), Bitmap.CompressFormat.PNG);
						InstaxUtil.recycleBitmap(thumbnailBitmap);
					} catch (Exception ex){
						//---------------- 例外処理 ----------------
						InstaxUtil.logMessage("InitializeActivity", String.format("外部テンプレート読み込み中に例外発生 [%s]フォルダの読み込みに失敗", 
								file.getName()), ex, true);
					} catch (Error err){
						//---------------- エラー処理 ----------------
						InstaxUtil.logMessage("InitializeActivity", String.format("外部テンプレート読み込み中にError発生 [%s]フォルダの読み込みに失敗",
								file.getName()), err, true);
					}
				}
				
				listIndex++;
			}
			InstaxUtil.logDebug("InitializeActivity", "設定された外部テンプレートを読み完了");
		}
	}
	
	/**
	 * スプラッシュ画像を表示
	 */
	private void showSplashImage(){
		//スプラッシュ画像を生成
		ImageView splash = new ImageView(this);
		// CENTER_INSIDE scales the splash down only as much as needed to fit the screen, keeping
		// its aspect ratio.
		splash.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		splash.setImageBitmap(BitmapFactory.decodeResource(getResources(), DrawableResources.splash));
		
		//画面いっぱいに配置
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		splash.setLayoutParams(params);
		
		//スプラッシュ画像表示用画面に配置
		RelativeLayout splashScreen = (RelativeLayout) findViewById(IdResources.splash_layout);
		splashScreen.addView(splash);
	}
	
	/**
	 * Runs on the handler's thread once the finish message arrives, and always ends this activity
	 * through finishInit, even if starting MainActivity fails.
	 */
	private class MainScreenNavigator implements Runnable{
		@Override
		public void run(){
			try{
				//スプラッシュを解除し、メイン画面へ遷移
				InstaxUtil.logDebug("InitializeActivity", "メイン画面へ遷移");
				Intent intent = new Intent(getApplication(), MainActivity.class);
				// Launches from a push notification carry google.message_id. Their extras are
				// copied so MainActivity receives the notification data.
				if(getIntent().getExtras() != null && getIntent().hasExtra("google.message_id")){
					intent.putExtras(getIntent().getExtras());
				}
				
				//不正なテンプレートが存在した場合、フォルダ名とファイル名を受け渡す
				if(!InstaxUtil.isEmpty(invalidFolderName)){
					intent.putExtra(getResources().getString(StringResources.extra_invalid_folder), invalidFolderName);
					intent.putExtra(getResources().getString(StringResources.extra_invalid_file), invalidFileName);
				}
				
				// CLEAR_TOP removes any activities above an existing MainActivity in the task.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} catch(Exception e){
				InstaxUtil.logException("スプラッシュ", e);
			}
			
			//このActivityを終了
			finishInit();		
		}
	}
	
	/**
	 * グループごとに上限数を超えたテンプレートをリストから除外する
	 * 
	 * @param list	グループ定義でソート済みのテンプレート情報リスト
	 */
	private void filterTemplates(ArrayList list){
		// Expects the list sorted by group, because it counts runs of equal adjacent group values.
		// With a limit of 3 and five entries in group 2, the first three stay and the fourth and
		// fifth are removed.
		int limitGroupNo = getResources().getInteger(IntegerResources.template_group_limit);
		
		@SuppressWarnings("unchecked")
		ArrayList<TemplateEntry> cloneList = (ArrayList<TemplateEntry>)list.clone();
		// -1 matches no parsed group, because groups come from digit strings or 101, so the first
		// entry always starts a new run.
		int lastGroupCode = -1;
		int curGroupCount = 1;
		for(TemplateEntry entry : cloneList){
			if(entry.group == lastGroupCode){
				curGroupCount++;
				if(limitGroupNo < curGroupCount){
					list.remove(entry);
				}
			} else {
				curGroupCount = 1;
				lastGroupCode = entry.group;
			}
		}
		cloneList.clear();
	}
	
	/**
	 * Releases the splash layout's views before finishing this activity.
	 */
	private void finishInit(){
		InstaxUtil.logDebug("InitializeActivity", "finish");
		
		//スプラッシュスクリーンをクリア
		InstaxUtil.recycleView(findViewById(IdResources.splash_layout));
		
		//このActivityを完了
		finish();
	}
	
	/**
	 * 起動ロケールの確認を行い、起動ロケールから端末の現在言語設定に対応するFCM通知チャンネル名を取得
	 * @return 取得したFCM通知チャンネル名
	 */
	public static String getChannelForLocale(Locale locale){
		// Picks the push topic for a locale. It uses the first Language whose code equals the
		// locale's language, and falls back to the English name.
		String localeString = locale.toString();
		
		InstaxUtil.logDebug("InitializeActivity", String.format("Locale : %s", localeString));
		
		//どのケースにも属さない場合は、FCM通知チャンネル名をENGLISHに設定する
		String channel = LanguageSetup.Language.ENGLISH.getDisplayName();
		
		for(LanguageSetup.Language language : LanguageSetup.Language.values()){
			if(language.getCode().equals(locale.getLanguage())){
				// Chinese is resolved further, first by country against each Channel locale and
				// then by script. For example, zh with no matching country and script Hant gives
				// CHINESE_TR. With no match and no script, the English fallback stays.
				if(LanguageSetup.Language.CHINESE.getCode().equals(language.getCode())){
					boolean isChinaChannel = false;
					InstaxUtil.logDebug("InitializeActivity", String.format("Country : %s", locale.getCountry()));
					//ロケールチェック
					for(LanguageSetup.Channel chinaChannel : LanguageSetup.Channel.values()){
						InstaxUtil.logDebug("InitializeActivity", String.format("Channel [Country : %s]", chinaChannel.getLocale().getCountry()));
						if(chinaChannel.getLocale().getCountry().equals(locale.getCountry())){
							channel = chinaChannel.getDisplayName();
							isChinaChannel = true;
							break;
						}
					}
					if(!isChinaChannel){
						if(locale.getScript().equals("Hans")){
							channel = LanguageSetup.Channel.CHINESE_SIM.getDisplayName();
						} else if(locale.getScript().equals("Hant")){
							channel = LanguageSetup.Channel.CHINESE_TR.getDisplayName();
						}
					}
					break;
				} else {
					channel = language.getDisplayName();
					break;
				}
			}
		}
		return channel;
	}
	
	/**
	 * Rebuilds the Param and data folders under the private "temp" directory from the bundled
	 * data.zip, off the main thread, then posts the finish message.
	 */
	private void extractDataInBackground(){
		/* データフォルダのzipを解凍する処理をサブスレッドで実施 */
		new AsyncTask<Void, Void, Boolean>(){
			File dataFolder;
			long intervalTime;
			@Override
			protected Boolean doInBackground(Void... params) {
				long startTime = System.currentTimeMillis();

				
				InputStream dataStream = null;
				boolean result = true;
				try{
					//フォルダを作成
					File tempFolder = getDir("temp", Context.MODE_PRIVATE);
					
					//Paramフォルダをクリアする
					File paramDir = new File(tempFolder, "Param");
					// Param and data are deleted on every launch, so their contents always come
					// fresh from data.zip.
					if(paramDir.exists()){
						FileUtils.deleteRecursively(paramDir);
					}
					
					//dataフォルダが存在する場合は削除し、data.zipから生成
					dataFolder = new File(tempFolder, "data");
					if(dataFolder.exists()){
						InstaxUtil.logDebug("InitializeActivity", String.format("Delete Folder [%s] Start", dataFolder.getAbsolutePath()));
						FileUtils.deleteRecursively(dataFolder);
						InstaxUtil.logDebug("InitializeActivity", "Delete Folder Finish");
					}
					
					if(! dataFolder.exists()){
						/* data.zipストリーム生成 */
						dataStream = getApplicationContext().getResources().getAssets().open("data.zip", AssetManager.ACCESS_STREAMING);
						//data.zipに対して解凍を実行
						FileUtils.unzip(dataStream, tempFolder);
					}//data not exists
					
				} catch(Exception e){
					result = false;
					InstaxUtil.logMessage("InitializeActivity", "Zipファイル解凍中に例外発生", e, true);
				}
				
				// Time spent deleting and unzipping, which is subtracted from the splash delay in
				// onPostExecute.
				intervalTime = System.currentTimeMillis() - startTime;

				return result;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// onPostExecute runs on the main thread, after doInBackground has set dataFolder
				// and intervalTime.
				super.onPostExecute(result);
				//zipファイルの解凍に失敗した場合は、生成中のフォルダを消去
				try{
					// A failed unzip may leave a partial data folder, so it is removed.
					if(!result && dataFolder.exists()){
						FileUtils.deleteRecursively(dataFolder);
					}
				} catch(Exception e){
					InstaxUtil.logMessage("InitializeActivity", "Paramフォルダの削除に失敗", e, true);
				}
				
				//メッセージをメインスレッドに送る
				Message finishInitMsg = Message.obtain();
				finishInitMsg.what = MESSAGE_INIT_FINISH;
				// Keeps the total splash time at 1500 ms or more. An unzip of 400 ms gives a delay
				// of 1100 ms, and one of 2000 ms sends the message at once.
				if(intervalTime < splashDelayMs){
					//スプラッシュ画像表示時に、intervalTimeがsplashDelayより短いので、差分をディレイさせてメッセージを送る
					InstaxUtil.logDebug("InitializeActivity", String.format("Send Message With Delay %d", splashDelayMs - intervalTime));
					handler.sendMessageDelayed(finishInitMsg, splashDelayMs - intervalTime);
				} else{
					//スプラッシュ画像表示時をチェックして、intervalが指定時間より大きい端末はディレイせずメッセージを送る
					InstaxUtil.logDebug("InitializeActivity", "Send Message With No Delay");
					handler.sendMessage(finishInitMsg);
				}
			}
			
		}.execute();
	}
	
	/**
	 * URLのスキームがhttpまたはhttpsであるかを確認する
	 * @param url 確認するURL
	 * @return http/httpsの場合true
	 */
	private static boolean isWebUrl(String url){
		// A string with no scheme gives null here, and both comparisons then return false.
		String scheme = Uri.parse(url).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}
	
	/** このクラスで定義される終了メッセージ */
	private final static int MESSAGE_INIT_FINISH = 121;
	
	/**
	 * Handles the finish message on the main thread, where the handler was created in onCreate.
	 * The message code is not shared with any other sender.
	 */
	private class MessageCallback implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what){
			case MESSAGE_INIT_FINISH:
				(new MainScreenNavigator()).run();
				break;
			default:
			}
			
			return false;
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		// requestWindowFeature must come before setContentView, or Android throws once content has
		// been set.
		super.onCreate(savedInstanceState);
		//タイトルバーを非表示にする
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutResources.activity_init);
		
		try	{
			showSplashImage();
			
			//バージョン名をフィールドに読み込み
			InstaxUtil.loadVersionName(getApplicationContext());
			
			//アプリケーション基本設定を読み込み
			InstaxUtil.initLogging(getApplicationContext());
			
			Thread.sleep(100);
			
			//ログモードの設定を反映
			if(InstaxUtil.isDebugBuild()){
				InstaxUtil.logDebug("InitializeActivity", "ログモードとして起動");
			}else{
				InstaxUtil.logDebug("InitializeActivity", "通常モードとして起動");
			}
			
			
		
			InstaxUtil.logDebug("InitializeActivity", "単独起動");
			
			//FCM
			FirebaseMessaging.getInstance().subscribeToTopic("Common");
			SharedPreferences settings = getSharedPreferences("PushSettings", MODE_PRIVATE);
			String oldChannel = settings.getString("channel", null);
			String newChannel = getChannelForLocale(getApplicationContext().getResources().getConfiguration().locale);
			// When the locale's channel differs from the saved one, or none is saved, the old
			// topic is unsubscribed and the new channel saved. commit writes it at once. Otherwise
			// the same topic is subscribed again.
			if (oldChannel == null || !newChannel.equals(oldChannel)) {
				// チャンネルが未保存の場合、
				// または、言語ロケールが変更された場合
				if (oldChannel != null) {
					// 古いTopicの登録を抹消
					FirebaseMessaging.getInstance().unsubscribeFromTopic(oldChannel);
				}
				FirebaseMessaging.getInstance().subscribeToTopic(newChannel);
				// 新しいチャンネルの保存
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("channel", newChannel);
				editor.commit();
			} else {
				FirebaseMessaging.getInstance().subscribeToTopic(newChannel);
			}
			
			 //プッシュ通知で起動された場合に外部ブラウザを起動する
			 if(getIntent().getExtras() != null){
				 String messageId = (String) getIntent().getExtras().get("google.message_id");
				 if(messageId != null){
					 String url = (String) getIntent().getExtras().get("url");
					 // Opens only http or https URLs, and only when
					 // InstaxShareAppication.isFirstRun() reports true.
					 if (url != null && isWebUrl(url) && InstaxShareAppication.isFirstRun()){
						 Intent startIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://"));
		    			 PackageManager pm = getPackageManager();
		    			 // Finds which app handles a plain https view. The notification URL is
		    			 // then sent straight to that package, and a missing activity is ignored.
		    			 ResolveInfo resolveInfo = pm.resolveActivity(startIntent, PackageManager.MATCH_DEFAULT_ONLY);
		    			 if(resolveInfo != null){
		    				 startIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		    				 startIntent.setPackage(resolveInfo.activityInfo.packageName);
		    				 try{
		    					 startActivity(startIntent);
		    				 } catch(ActivityNotFoundException e){
		    					 /*no operation*/
		    				 }
		    			 }
					 }
					 
					 // In this case the activity ends right away, with no splash, template work or
					 // move to MainActivity.
					 if(InstaxShareAppication.isFirstRun()){
						 finish();
						 return;
					 }
				 }
			 }
	
			/* Handlerインスタンスを生成 */
			handler = new Handler(new MessageCallback());
			
			//外部テンプレートの確認をして情報を集める
			if(InstaxUtil.isExternalStorageMounted() ){
				InstaxUtil.logDebug("InitializeActivity", "外部テンプレートの確認を行う");
				
				//毎回Dataフォルダを削除する
				File sourceDir = new File(InstaxUtil.getAppFilesDir(getApplicationContext()).getPath() + File.separator + getResources().getString(StringResources.dir_data));
				// The copied data directory is cleared on every launch, so only templates accepted
				// in this run remain.
				FileUtils.deleteRecursively(sourceDir);
				
				ArrayList<TemplateEntry> templateList = new ArrayList<TemplateEntry>();
				File[] dataDir = InstaxUtil.listFilesSorted(InstaxUtil.getLogDir() + getResources().getString(StringResources.template_dir));
				
				//フォルダ名などの情報収集
				boolean validFolderResult = validateTemplateFolders(dataDir, templateList);
				
				// If validation failed, nothing is sorted or copied, but the invalid folder still
				// reaches MainActivity through the extras.
				if(validFolderResult){
					//有効なテンプレートがある場合、そのエントリリストをソートし、サムネイル生成などを行う
					//まずグループ定義でソートし、次に同一グループ内を編集順序でソート
					
					//グループ定義でソート
					Collections.sort(templateList, new Comparator() {
						@Override
						public int compare(Object obj1, Object obj2) {
							return ((TemplateEntry)obj1).group - ((TemplateEntry)obj2).group;
						}
					});
					
					//同一グループ内を編集順序でソート
					Collections.sort(templateList, new Comparator() {
						@Override
						public int compare(Object obj1, Object obj2) {
							if (((TemplateEntry)obj1).group == ((TemplateEntry)obj2).group)
								return ((TemplateEntry)obj1).order - ((TemplateEntry)obj2).order;
							else
								return 0;
						}
					});
					
					// グループごとの上限数を超えたテンプレートを除外
					filterTemplates(templateList);
					
					//サムネイルの生成
					generateThumbnails(dataDir, templateList);
				}
			}
			
			// Only modern devices unpack data.zip. The others wait the full splash delay before
			// finishing.
			if (InstaxUtil.isModernDevice()){
				/* data.zipを解凍してparam, dataフォルダを構築 */
				extractDataInBackground();
			}
			else{
				Message finishInitMsg = Message.obtain();
				finishInitMsg.what = MESSAGE_INIT_FINISH;
				handler.sendMessageDelayed(finishInitMsg, splashDelayMs);
			}
			
			// Set only after the whole setup has run.
			InstaxShareAppication.setFirstRun(true);
		} catch (Exception e) {
			// Any failure above ends this activity without opening MainActivity.
			InstaxUtil.logMessage("InitializeActivity", "起動に失敗しました。", e, true);
			finishInit();
		}
	}

	/**
	 * オプションメニュー生成処理
	 * @param menu メニュー
	 * @return 常にtrue
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(MenuResources.menu_init, menu);
		// Returning true lets the inflated menu be shown.
		return true;
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
