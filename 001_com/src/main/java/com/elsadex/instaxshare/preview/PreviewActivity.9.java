package com.elsadex.instaxshare.preview;
import Component.FontFitWithWidthTextView;
import Component.MaskImageView;
import Component.TemplateSettings;

import firmware.PrinterStatus;

import app.model.SingleButtonDialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import analytics.Analytics;
import com.elsadex.instaxshare.PrintError;
import app.editor.EditState;
import app.editor.InstaxUtil;
import app.editor.WifiControl2;
import app.printer.PrinterInfoDialog;
import template.TemplateData;
import app.ui.BaseActivity;
import app.ui.InstaxControl;
import app.ui.LogViewDialog;
import app.ui.ProgressDialog2;
import app.ui.ResourceGroupC;
import app.ui.ResourceGroupD;
import app.ui.ResourceIdsE;
import app.ui.ResourceIdsG;
import app.ui.StringResources;
import java.util.ArrayList;
import java.util.Map;

/**
 * プリント用プレビュー画面
 * 
 */
@SuppressLint({ "SimpleDateFormat", "ClickableViewAccessibility" })
public class PreviewActivity extends BaseActivity implements Handler.Callback {
	// Being static, this value is shared by every instance of the activity.
	private static float screenScale;
	ImageButton firstOptionButton;
	private FontFitWithWidthTextView titleText;
	ImageButton secondOptionButton;
	ImageButton thirdOptionButton;
	private ImageView previewImage;
	private String imagePath;
	private ImageButton resetButton;
	private int selectedIndex;
	private PrinterStatus printerStatus;
	private FontFitWithWidthTextView subtitleText;
	private ImageButton deleteButton;
	private ImageButton editButton;
	private SharedPreferences preferences;
	private RelativeLayout headerLayout;
	private SharedPreferences settingsPreferences;
	private Button connectPrintButton;
	private TextView statusText;
	private Button printButton;
	private TextView messageText;
	private PrinterInfoDialog printerInfoDialog;
	private LinearLayout buttonLayout;
	private LogViewDialog logViewDialog;
	private ProgressDialog2 progressDialog;
	private SingleButtonDialog singleButtonDialog;
	private int previewWidth;
	private int previewHeight;
	private ImageView cropImage;
	private int frameWidth;
	private ImageButton templateEditButton;
	private int frameHeight;
	private float cellSize;
	private LinearLayout footerLayout;
	private RelativeLayout bottomBar;
	private float[] zoomScales;
	private int templateIndex;
	private ArrayList imageList;
	private ArrayList templateList;
	private RelativeLayout rootLayout;
	private TextView limitedCancelText;
	private boolean[] printedFlags;
	private float[] offsets;
	private String templateName;
	private int printCount;
	private int[] imageWidths;
	private int maxPrintCount;
	private int[] imageHeights;
	private int imageCount;
	private int pageIndex;
	private float scale;
	private String templateKey;
	private TemplateData templateData;
	private int screenMode;
	private Map imageMap;
	private InstaxUtil.LaunchType launchType;
	private int rotation;
	private RelativeLayout previewLayout;
	private boolean[] selectedFlags;
	private TextView titleLabel;
	private Bitmap previewBitmap;
	private ImageButton closeButton;
	private boolean initialized = false;
	private boolean firstLaunch = true;
	private Bitmap thumbnailBitmap = null;
	private int marginLeft = 0;
	private int marginTop = 0;
	private int marginRight = 0;
	private int marginBottom = 0;
	private MaskImageView maskImageView = null;
	private boolean overlayShown = false;
	private FrameLayout overlayFrame = null;

	// Wires the buttons according to the screen mode. Reprint hides the edit and template-edit
	// areas and sets only the delete button. Other modes set the edit, close, reset and three
	// option buttons, plus template edit except in RTT mode. The print, connect-and-print,
	// printer-info and limited-cancel listeners are set in every mode. The button fields must
	// already be bound before this runs.
	private void setupButtonListeners() {
		if (screenMode == InstaxUtil.ScreenId.REPRINT.value) {
			findViewById(ResourceIdsE.editArea).setVisibility(View.INVISIBLE);
			findViewById(ResourceIdsE.templateEditArea).setVisibility(View.INVISIBLE);

			// 再プリント時の削除ボタン
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(PreviewActivity.this));
					dialog.setMessage(getApplicationContext().getString(StringResources.reprintDeleteMessage))
							.setPositiveButton(
									getActivity(PreviewActivity.this).getResources().getString(StringResources.ok),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											Analytics.logEvent(getApplicationContext(),
											"ReprintDeleteConfirm",
											"ReprintDeleteConfirm_OK");
											refreshEditor(PreviewActivity.this);
											// After refreshing, the screen closes when no prints
											// remain. Otherwise the template offset is reset and
											// the screen stays open.
											if (getPrinterInfo(PreviewActivity.this).getRemainingPrints() == 0) {
												invokeFinish(PreviewActivity.this);
											} else {
												resetTemplateOffset(PreviewActivity.this);
											}
										}
									})
							.setNegativeButton(
									getActivity(PreviewActivity.this).getResources().getString(StringResources.cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {
											Analytics.logEvent(getApplicationContext(),
											"ReprintDeleteConfirm",
											"ReprintDeleteConfirm_Cancel");
											dialog.dismiss();
										}
									})
							.setOnKeyListener(new DialogInterface.OnKeyListener() {
								// Only the key code is checked, so both the down and the up event
								// of one back press reach this block. Returning false leaves the
								// key to the dialog's default handling.
								public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
									if (keyCode == KeyEvent.KEYCODE_BACK) {
										Analytics.logEvent(getApplicationContext(),
												"ReprintDeleteConfirm",
												"ReprintDeleteConfirm_Back");
										dialog.dismiss();
									}
									return false;
								}
							}).show();
				}
			});
		} else {
			// 通常プリント
			// 編集ボタン
			editButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						ImageView value = (ImageView) findViewById(ResourceIdsE.editIcon);
						value.setImageResource(ResourceGroupD.editIconPressed);
						TextView value2 = (TextView) findViewById(ResourceIdsE.editLabel);
						int color = getResources().getColor(ResourceGroupC.textPressed);
						value2.setTextColor(color);
					} else if (event.getAction() == MotionEvent.ACTION_UP
							|| event.getAction() == MotionEvent.ACTION_CANCEL) {
						ImageView value = (ImageView) findViewById(ResourceIdsE.editIcon);
						value.setImageResource(ResourceGroupD.editIconNormal);
						FontFitWithWidthTextView value2 = (FontFitWithWidthTextView) findViewById(ResourceIdsE.editLabel);
						int color = getResources().getColor(ResourceGroupC.textNormal);
						value2.setTextColor(color);

						// Up and cancel both restore the normal icon and label, but only up opens
						// the editor. A cancelled touch therefore only resets the look.
						if (event.getAction() == MotionEvent.ACTION_UP) {
							//編集ボタンを押下
							InstaxUtil.logDebug(getLogTag(PreviewActivity.this), "編集ボタンを押下");
							Analytics.logEvent(getApplicationContext(),
									"ImagePreview", "ImagePreview_Edit");
							Analytics.logScreen(getApplicationContext(), "ImageEdit");

							refreshPreview(PreviewActivity.this);
							if (getPrintMode(PreviewActivity.this) == InstaxUtil.ScreenId.RTT.value) {
								// テンプレートモードの場合
								findViewById(ResourceIdsE.templateHint)
										.setVisibility(View.INVISIBLE);
							}
						}
					}
					// Every touch listener here returns false, so the event is not consumed and
					// the view's own handling still runs.
					return false;
				}
			});

			// In RTT mode the template-edit area is hidden and its button gets no listener.
			if (screenMode == InstaxUtil.ScreenId.RTT.value) {
				findViewById(ResourceIdsE.templateEditArea).setVisibility(View.INVISIBLE);
			} else {
				// テンプレート編集ボタン
				templateEditButton.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							ImageView value = (ImageView) findViewById(ResourceIdsE.templateEditIcon);
							value.setImageResource(ResourceGroupD.templateEditIconPressed);
							TextView value2 = (TextView) findViewById(ResourceIdsE.templateEditLabel);
							int color = getResources().getColor(ResourceGroupC.textPressed);
							value2.setTextColor(color);
						} else if (event.getAction() == MotionEvent.ACTION_UP
								|| event.getAction() == MotionEvent.ACTION_CANCEL) {
							ImageView value = (ImageView) findViewById(ResourceIdsE.templateEditIcon);
							value.setImageResource(ResourceGroupD.templateEditIconNormal);
							TextView value2 = (TextView) findViewById(ResourceIdsE.templateEditLabel);
							int color = getResources().getColor(ResourceGroupC.textNormal);
							value2.setTextColor(color);
							if (event.getAction() == MotionEvent.ACTION_UP) {
								InstaxUtil.logDebug(getLogTag(PreviewActivity.this), "テンプレート編集ボタンを押下");
								Analytics.logEvent(getApplicationContext(),
										"ImagePreview", "ImagePreview_TemplateEdit");
								Analytics.logScreen(getApplication(), "TemplateEdit");

								updateFilmState(PreviewActivity.this);
							}
						}
						return false;
					}
				});
			}

			closeButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						TextView value2 = (TextView) findViewById(ResourceIdsE.closeLabel);
						int color = getResources().getColor(ResourceGroupC.textPressed);
						value2.setTextColor(color);
					} else if (event.getAction() == MotionEvent.ACTION_UP
							|| event.getAction() == MotionEvent.ACTION_CANCEL) {
						TextView value2 = (TextView) findViewById(ResourceIdsE.closeLabel);
						int color = getResources().getColor(ResourceGroupC.textNormal);
						value2.setTextColor(color);
						if (event.getAction() == MotionEvent.ACTION_UP) {
							hideTemplateOverlay(PreviewActivity.this);
						}
					}
					return false;
				}
			});

			resetButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						TextView value2 = (TextView) findViewById(ResourceIdsE.resetLabel);
						int color = getResources().getColor(ResourceGroupC.textPressed);
						value2.setTextColor(color);
					} else if (event.getAction() == MotionEvent.ACTION_UP
							|| event.getAction() == MotionEvent.ACTION_CANCEL) {
						TextView value2 = (TextView) findViewById(ResourceIdsE.resetLabel);
						int color = getResources().getColor(ResourceGroupC.textNormal);
						value2.setTextColor(color);
						if (event.getAction() == MotionEvent.ACTION_UP) {
							// Reset refreshes the preview state first, then the general state,
							// then the arrows with no target view.
							refreshPreviewState(PreviewActivity.this);
							refreshState(PreviewActivity.this);
							updateArrowState(PreviewActivity.this, null, false);
						}
					}

					return false;
				}
			});

			firstOptionButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					ImageButton imageButton = (ImageButton) v;
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						TextView value2 = (TextView) findViewById(ResourceIdsE.firstOptionLabel);
						int color = getResources().getColor(ResourceGroupC.textPressed);
						value2.setTextColor(color);
					} else if (event.getAction() == MotionEvent.ACTION_UP
							|| event.getAction() == MotionEvent.ACTION_CANCEL) {
						// On release or cancel, the other two option labels go back to the option
						// colour. This button's label keeps the pressed colour unless the button
						// was already selected before updateButtonState runs. Selection is updated
						// on cancel as well as on up.
						TextView value2 = (TextView) findViewById(ResourceIdsE.secondOptionLabel);
						int color = getResources().getColor(ResourceGroupC.textOption);
						value2.setTextColor(color);
						TextView value21 = (TextView) findViewById(ResourceIdsE.thirdOptionLabel);
						int color21 = getResources().getColor(ResourceGroupC.textOption);
						value21.setTextColor(color21);
						if (imageButton.isSelected()) {
							TextView value22 = (TextView) findViewById(ResourceIdsE.firstOptionLabel);
							int color22 = getResources().getColor(ResourceGroupC.textOption);
							value22.setTextColor(color22);
						}
						updateButtonState(PreviewActivity.this, imageButton);
					}

					return false;
				}
			});

			secondOptionButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					ImageButton imageButton = (ImageButton) v;
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						TextView value2 = (TextView) findViewById(ResourceIdsE.secondOptionLabel);
						int color = getResources().getColor(ResourceGroupC.textPressed);
						value2.setTextColor(color);
					} else if (event.getAction() == MotionEvent.ACTION_UP
							|| event.getAction() == MotionEvent.ACTION_CANCEL) {
						TextView value2 = (TextView) findViewById(ResourceIdsE.firstOptionLabel);
						int color = getResources().getColor(ResourceGroupC.textOption);
						value2.setTextColor(color);
						TextView value21 = (TextView) findViewById(ResourceIdsE.thirdOptionLabel);
						int color21 = getResources().getColor(ResourceGroupC.textOption);
						value21.setTextColor(color21);
						if (imageButton.isSelected()) {
							TextView value22 = (TextView) findViewById(ResourceIdsE.secondOptionLabel);
							int color22 = getResources().getColor(ResourceGroupC.textOption);
							value22.setTextColor(color22);
						}
						updateButtonState(PreviewActivity.this, imageButton);
					}

					return false;
				}
			});

			thirdOptionButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					ImageButton imageButton = (ImageButton) v;
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						TextView value2 = (TextView) findViewById(ResourceIdsE.thirdOptionLabel);
						int color = getResources().getColor(ResourceGroupC.textPressed);
						value2.setTextColor(color);
					} else if (event.getAction() == MotionEvent.ACTION_UP
							|| event.getAction() == MotionEvent.ACTION_CANCEL) {
						TextView value2 = (TextView) findViewById(ResourceIdsE.firstOptionLabel);
						int color = getResources().getColor(ResourceGroupC.textOption);
						value2.setTextColor(color);
						TextView value21 = (TextView) findViewById(ResourceIdsE.secondOptionLabel);
						int color21 = getResources().getColor(ResourceGroupC.textOption);
						value21.setTextColor(color21);
						if (imageButton.isSelected()) {
							TextView value22 = (TextView) findViewById(ResourceIdsE.thirdOptionLabel);
							int color22 = getResources().getColor(ResourceGroupC.textOption);
							value22.setTextColor(color22);
						}
						updateButtonState(PreviewActivity.this, imageButton);
					}

					return false;
				}
			});

		}
		// 接続してプリントするボタン
		connectPrintButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ImageView imageView = (ImageView) findViewById(ResourceIdsE.printIcon);
					imageView.setImageResource(ResourceGroupD.printIconPressed);
					TextView textView = (TextView) findViewById(ResourceIdsE.printLabel);
					int color = getResources().getColor(ResourceGroupC.textPressed);
					textView.setTextColor(color);
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					ImageView imageView = (ImageView) findViewById(ResourceIdsE.printIcon);
					imageView.setImageResource(ResourceGroupD.printIconNormal);
					TextView textView = (TextView) findViewById(ResourceIdsE.printLabel);
					int color = getResources().getColor(ResourceGroupC.textNormal);
					textView.setTextColor(color);
					// onExclusiveTouchWithFlag comes first in the condition, so it is called on
					// every up and cancel. The print path is entered only for an up event while
					// the panel is ready.
					if (InstaxUtil.onExclusiveTouchWithFlag(v, event, false) && isPanelReady(PreviewActivity.this)
							&& event.getAction() == MotionEvent.ACTION_UP) {
						Analytics.logEvent(getApplicationContext(),
								"ImagePreview",
								"ImagePreview_ConnectAndPrint");
						PreviewActivity activity = PreviewActivity.this;
						// Nothing else happens here unless the location-permission check returns
						// true; the handler is passed to that check.
						if (InstaxUtil.checkLocationPermission(activity, getHandler(activity))) {
							// The printing state and the sent and finished flags are cleared
							// before the print starts, so a new job does not begin with values
							// left from the previous one.
							setPrinting(PreviewActivity.this, false);
							// 印刷用データ送信フラグをクリアする
							InstaxControl.getInstance().setImageSent(
									false);
							InstaxControl.getInstance().setPrintFinished(false);
							setEditingEnabled(PreviewActivity.this, true);
							if (canEditTemplate(PreviewActivity.this)) {
								if (canEditTemplate(PreviewActivity.this)
										&& getTemplateView(PreviewActivity.this) != null
										&& getTemplateView(PreviewActivity.this)
												.getNowPrintCount() == 1) {
									// This branch runs only when the current count is 1, so the
									// value passed is printCount - 1 + 1, which is the full print
									// count. For example, a count of 4 shows 4. The listener then
									// returns before startPrint, so no print is started here.
									getPrintCountDialog(PreviewActivity.this)
											.showPrintCount(
													getTemplateView(PreviewActivity.this)
															.getPrintCount()
															- getTemplateView(PreviewActivity.this)
																	.getNowPrintCount()
															+ 1, false);
									getPrintCountDialog(PreviewActivity.this).show();
									return false;
								}
							}
							getEditorController(PreviewActivity.this).startPrint();
							Message message = Message.obtain();
							message.what = 600;
							getHandler(PreviewActivity.this).sendMessage(message);
						}
					}
					// This is called a second time after the branch on every up or cancel, except
					// when the print-count dialog path has already returned.
					InstaxUtil.onExclusiveTouchWithFlag(v, event, false);
				}
				return false;
			}
		});

		// プリントボタン
		printButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ImageView imageView = (ImageView) findViewById(ResourceIdsE.printIcon);
					imageView.setImageResource(ResourceGroupD.printIconPressed);
					TextView textView = (TextView) findViewById(ResourceIdsE.printLabel);
					int color = getResources().getColor(ResourceGroupC.textPressed);
					textView.setTextColor(color);
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					ImageView imageView = (ImageView) findViewById(ResourceIdsE.printIcon);
					imageView.setImageResource(ResourceGroupD.printIconNormal);
					TextView textView = (TextView) findViewById(ResourceIdsE.printLabel);
					int color = getResources().getColor(ResourceGroupC.textNormal);
					textView.setTextColor(color);
					if (InstaxUtil.onExclusiveTouchWithFlag(v, event, false) && isPanelReady(PreviewActivity.this)
							&& event.getAction() == MotionEvent.ACTION_UP) {
						Analytics.logEvent(getApplicationContext(),
								"ImagePreview", "ImagePreview_Print");
						setPrinting(PreviewActivity.this, false);
						// 印刷用データ送信フラグをクリアする
						InstaxControl.getInstance().setImageSent(false);
						InstaxControl.getInstance().setPrintFinished(false);
						setEditingEnabled(PreviewActivity.this, true);
						// 選択中のプリンタと現在の接続先が異なる場合
						if (!WifiControl2.getInstance().getSelectedSsid().equals(
								WifiControl2.getInstance().getCurrentSsid())) {
							getPrintSettings(PreviewActivity.this).showMessage(
									PrintError.ErrorType.FAILED_CONNECT_TO_PRINTER);
							setConnected(PreviewActivity.this, false);
							refreshOverlay(PreviewActivity.this);
							getPrintState(PreviewActivity.this);
							// Outside resume mode, with no template view or a template outside the
							// limited group, the template view is refreshed. In resume mode, or
							// with a limited template, the resume state is shown with false
							// instead.
							if (EditState.getMode() != EditState.EditorMode.RESUME_MODE
									&& (getTemplateView(PreviewActivity.this) == null
									|| getTemplateView(PreviewActivity.this)
											.getTemplateGroup() != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_LIMITED)) {
								refreshTemplateView(PreviewActivity.this);
							} else {
								showResumeState(PreviewActivity.this, false);
							}
						} else {
							if (canEditTemplate(PreviewActivity.this)) {
								getPrintState(PreviewActivity.this);
								// Connect-and-print always passes false here. This path instead
								// passes whether the editor is outside resume mode.
								boolean isNotResumeMode = EditState.getMode() != EditState.EditorMode.RESUME_MODE;
								if (canEditTemplate(PreviewActivity.this)
										&& getTemplateView(PreviewActivity.this) != null
										&& getTemplateView(PreviewActivity.this)
												.getNowPrintCount() == 1) {
									getPrintCountDialog(PreviewActivity.this)
											.showPrintCount(
													getTemplateView(PreviewActivity.this)
															.getPrintCount()
															- getTemplateView(PreviewActivity.this)
																	.getNowPrintCount()
															+ 1,
													isNotResumeMode);
									getPrintCountDialog(PreviewActivity.this).show();
									return false;
								}
							}
							getEditorController(PreviewActivity.this).startPrint();
							// This path starts the print and calls runMode(2) and resetPreview
							// directly. Connect-and-print instead posts message 600 to the
							// handler.
							InstaxControl.getInstance().runMode(2);
							resetPreview(PreviewActivity.this);
						}
					}
					InstaxUtil.onExclusiveTouchWithFlag(v, event, false);
				}
				return false;
			}
		});

		// プリンタ情報ボタン
		findViewById(ResourceIdsE.printerInfoButton).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Printer info acts on the down event, not on release like the print buttons.
					// Up and cancel only pass through the exclusive-touch call.
					if (InstaxUtil.onExclusiveTouchWithFlag(v, event, false) && isPanelReady(PreviewActivity.this)
							&& isPrintAllowed(PreviewActivity.this)) {
						// 送信中か印刷中かで記録するイベントを分ける
						if (isDataSending(PreviewActivity.this) && !InstaxControl.getInstance().isImageSent()
								&& !isBackBtnEnabled(PreviewActivity.this)) {
							Analytics.logEvent(getApplicationContext(),
									"DataSending",
									"DataSending_PrinterInfo");
						} else if (isDataSending(PreviewActivity.this) && InstaxControl.getInstance().isImageSent()
								&& !isBackBtnEnabled(PreviewActivity.this)) {
							Analytics.logEvent(getApplicationContext(),
									"Printing",
									"Printing_PrinterInfo");
						} else {
							Analytics.logEvent(getApplicationContext(),
									"ImagePreview",
									"ImagePreview_PrinterInfo");
						}
						// The dialog is created, initialised and given the handler only on first
						// use, and reused after that.
						if (getPreviewHelper(PreviewActivity.this) == null) {
							setPageListener(PreviewActivity.this,
									new PrinterInfoDialog(getActivity(PreviewActivity.this)));
							getPreviewHelper(PreviewActivity.this).initContent();
							getPreviewHelper(PreviewActivity.this).setHandler(getHandler(PreviewActivity.this));
						}
						getPreviewHelper(PreviewActivity.this).showPrinterInfo(
								getEditHelper(PreviewActivity.this),
								getTemplateKey(PreviewActivity.this));
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					InstaxUtil.onExclusiveTouchWithFlag(v, event, false);
				}
				return false;
			}
		});

		// デバッグログボタン
		if (InstaxUtil.isDebugEnabled()) {
			View view = (View) findViewById(ResourceIdsE.debugLogButton);
			view.setVisibility(View.VISIBLE);
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (getCanvasHelper(PreviewActivity.this) == null) {
							setCanvasHelper(PreviewActivity.this,
									new LogViewDialog(getActivity(PreviewActivity.this)));
							getCanvasHelper(PreviewActivity.this).setupViews();
						} else {
							getCanvasHelper(PreviewActivity.this).refreshLog();
						}
						getCanvasHelper(PreviewActivity.this).showAtBottom();
					}
					return false;
				}
			});
		}

		limitedCancelText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// There is no action filter here. Each event for which onExclusiveTouchWithFlag
				// returns true logs the cancel, sets loading and disables the done text.
				if (InstaxUtil.onExclusiveTouchWithFlag(v, event, false)) {
					Analytics.logEvent(getApplicationContext(),
							"LimitedEditionPrinting",
							"LimitedEditionPrinting_Cancel");
					setLoading(PreviewActivity.this, true);
					getDoneText(PreviewActivity.this).setEnabled(false);
				}
				return false;
			}
		});

		// テンプレートモードの場合は、向きの切り替えボタンを設定します。
		if (screenMode == InstaxUtil.ScreenId.RTT.value) {
			findViewById(ResourceIdsE.horizontalButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					findViewById(ResourceIdsE.horizontalButton).setSelected(true);
					findViewById(ResourceIdsE.verticalButton).setSelected(false);

					setTemplateViewMode(PreviewActivity.this, ResourceIdsG.horizontal, false);
				}
			});
			findViewById(ResourceIdsE.verticalButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					findViewById(ResourceIdsE.horizontalButton).setSelected(false);
					findViewById(ResourceIdsE.verticalButton).setSelected(true);

					setTemplateViewMode(PreviewActivity.this, ResourceIdsG.vertical, false);
				}
			});
		}
	}

	// Hides the zoom frame while the animation runs. When it ends, it applies the zoom with the
	// scale and group captured at construction, then shows the thumbnails, selects the photo and
	// shows the zoom frame again.
	private class PreviewAnimationListener implements Animation.AnimationListener {
		TemplateSettings.TemplateGroupInfo item;
		float scale;

		public PreviewAnimationListener(TemplateSettings.TemplateGroupInfo i, float s) {
			item = i;
			scale = s;
		}

		@Override
		public void onAnimationEnd(Animation arg0) {
			// The zoom is applied before the frame is shown again, so the frame reappears already
			// at the new scale.
			applyZoom(PreviewActivity.this, scale, item.group.getValue());
			getThumbnailScroll(PreviewActivity.this).setVisibility(View.VISIBLE);
			selectPhoto(PreviewActivity.this, item.group.getValue());
			getPreviewContainer(PreviewActivity.this).findViewById(ResourceIdsE.zoomFrame).setVisibility(View.VISIBLE);
		}

		@Override
		public void onAnimationRepeat(Animation arg0) {
		}

		@Override
		public void onAnimationStart(Animation arg0) {
			getPreviewContainer(PreviewActivity.this).findViewById(ResourceIdsE.zoomFrame).setVisibility(View.INVISIBLE);
		}
	}
}
