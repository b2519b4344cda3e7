/*
 * Stacks a template image under an inflated template layout and fills that layout's header, footer
 * and picker slots with title and comment text views and a print-count picker. setTemplateIndex
 * rebuilds all children for a layout, moving the same own views into the new slots, and refresh
 * pushes the stored image source, texts and view mode into them. A tap on the title or comment in
 * EDIT mode stores editFlg and opens the input screen; the caller hands the result to setEditText,
 * which routes it by editFlg, and commitEdit or stopEditing clears it afterwards. For realtime
 * layouts a main-looper handler registered with InstaxUtil redraws date, place, temperature and
 * humidity on each message until release unregisters it.
 */
package Component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsadex.instaxshare.InputActivity;

import app.editor.InstaxUtil;
import ui.DrawableIds;
import ui.Ids;
import ui.ViewIds;

/**
 * プレビュー画面のテンプレート表示（オーバーレイ）。
 * テンプレート画像の上に、ヘッダー（タイトル）、フッター（コメント・いいね数）、
 * 印刷枚数ピッカーを載せる。setTemplate() に渡したレイアウトの templateHeader /
 * templateFooter / templatePicker にそれぞれを置く。
 * 編集モード（ViewMode.EDIT）でタイトルかコメントをタップすると、文字入力画面
 * （InputActivity、requestCode 529）を開き、結果は setEditText() で受け取る。
 */
public class PickerSettings extends RelativeLayout {

	/** 表示状態 */
	public enum ViewMode {
		PREVIEW,
		EDIT,
		READONLY
	}

	/**
	 * プリンター機種ごとのテンプレート用アイコン。機種名は PrinterStatus の message と比べる。
	 */
	public enum WeatherIconMaps {
		TEMPLATE_RESOURCE_SP1("SP-1", new WeatherIconImageMapOne()),
		TEMPLATE_RESOURCE_SP2("SP-2", new WeatherIconImageMapTwo()),
		TEMPLATE_RESOURCE_SP3("SP-3", new WeatherIconImageMapThree());

		private final String modelName;
		private final java.util.HashMap<String, Integer> weatherIcons;

		WeatherIconMaps(String modelName, java.util.HashMap<String, Integer> weatherIcons) {
			this.modelName = modelName;
			this.weatherIcons = weatherIcons;
		}

		public String getModelName() {
			return modelName;
		}

		/** テンプレート説明名（白抜き画像のリソース名）に付ける接尾辞 */
		public String getSuffix() {
			return "";
		}

		public String getResourceSuffix() {
			return "";
		}

		public int getLimitedIcon() {
			return DrawableIds.templateLimitedIcon;
		}

		public int getLimitedFace() {
			return DrawableIds.templateLimitedFace;
		}

		public int getFacebookIcon() {
			return DrawableIds.templateFacebookIcon;
		}

		public int getInstagramIcon() {
			return DrawableIds.templateInstagramIcon;
		}

		public int getInstagramSmallIcon() {
			return DrawableIds.templateInstagramSmallIcon;
		}

		public int getWeiboIcon() {
			return DrawableIds.templateWeiboIcon;
		}

		public int getSnsSmallIcon() {
			return DrawableIds.templateSnsSmallIcon;
		}

		public int getCommonSnsIcon() {
			return DrawableIds.templateCommonSnsIcon;
		}

		public int getGooglePhotosIcon() {
			return DrawableIds.templateGooglePhotosIcon;
		}

		public int getDropboxIcon() {
			return DrawableIds.templateDropboxIcon;
		}

		public int getDottedLine() {
			return DrawableIds.templateDottedLine;
		}

		public int getRttInfoIcon() {
			return DrawableIds.rttInfoIcon;
		}

		public int getRttLogo() {
			return DrawableIds.rttLogo;
		}

		/** 天気アイコン。index は WEATHER_CODES の位置（範囲外は快晴・昼） */
		public int getRttIcon(int index) {
			// indexOf in showRealtimeData yields -1 for an unknown code, which is clamped here to
			// the first code; a code missing from this model's map falls back to weatherClearDay.
			Integer icon = weatherIcons.get(WEATHER_CODES[index >= 0 && index < WEATHER_CODES.length ? index : 0]);
			return icon != null ? icon : DrawableIds.weatherClearDay;
		}

		public int getRttSmallIcon(int index) {
			return getRttIcon(index);
		}
	}

	/** OpenWeatherMap のアイコンコード（昼 d / 夜 n） */
	static final String[] WEATHER_CODES = {"01d", "02d", "03d", "04d", "09d", "10d", "11d", "13d", "50d",
			"01n", "02n", "03n", "04n", "09n", "10n", "11n", "13n", "50n"};

	/** 文字入力画面の requestCode（PreviewActivity.onActivityResult の 529） */
	public static final int REQUEST_EDIT_TEXT = 529;
	/** 日付選択（PreviewActivity.handleMessage の 1107、obj は今の日付 IntTriple） */
	public static final int EVENT_EDIT_CALENDAR = 1107;
	/** 編集中の欄：日付（setEditText が日付欄に入れる） */
	private static final int EDIT_FLG_CALENDAR = 3;

	/** setTemplate に渡したレイアウトID（templateIndex と offsetMode も同じ値） */
	public int layoutId;
	public int templateIndex;
	public int offsetMode;
	public int orientation;
	/** 天気アイコンの位置（WEATHER_CODES） */
	public int iconIndex;
	/**
	 * Read only by addEditItems, and only when it is a TemplateSettings.Template with elements;
	 * any other value places no items.
	 */
	public Object templateData;
	/** 印刷枚数ボタンの位置補正（RadialNumberSelectPicker.bindButtons が読む） */
	public int buttonOffsetX;
	public int buttonOffsetY;

	/**
	 * Starts in PREVIEW, so taps open no editor until setViewMode(EDIT).
	 */
	private ViewMode viewMode = ViewMode.PREVIEW;
	private TemplateSettings.TemplateGroup templateGroup = TemplateSettings.TemplateGroup.TEMPLATE_GROUP_NONE;
	private TemplateSettings.TemplateType templateType;
	private String templateFilePath;
	private int templateImgResourceID;
	/**
	 * Title, comment and like count never hold null: their setters turn null into an empty string,
	 * so refresh can pass them straight to setText.
	 */
	private String titleText = "";
	private String commentText = "";
	private String likeCntText = "";
	private int editFlg;
	private boolean touching;
	private Handler handler;
	/**
	 * Last frame passed to setFrame, kept so resetPosition can restore it; all zero before the
	 * first call.
	 */
	private int frameLeft;
	private int frameTop;
	private int frameRight;
	private int frameBottom;

	/**
	 * Created once and moved between layouts on every setTemplateIndex, so each must be detached
	 * before it is added again.
	 */
	private final ImageView templateImage;
	private final RadialNumberSelectPicker numberPicker;
	private final TextView ownTitleView;
	private final TextView ownCommentView;
	/**
	 * Either a text view found in the inflated layout or one of the own views above; null only
	 * before the first template is set.
	 */
	private TextView titleView;
	private TextView commentView;
	private TextView dateView;
	private final Handler rttHandler;
	private ViewGroup frame;
	private FrameLayout header;
	private FrameLayout footer;
	private FrameLayout picker;

	public PickerSettings(Context context) {
		super(context);
		templateImage = new ImageView(context);
		templateImage.setScaleType(ImageView.ScaleType.FIT_XY);
		numberPicker = new RadialNumberSelectPicker(context, null);
		// Flags 1 and 2 mark title and comment; startTextEdit and setEditText use the same values.
		ownTitleView = createTextView(context, 1);
		ownCommentView = createTextView(context, 2);
		// Bound to the main Looper, so showRealtimeData runs on the UI thread whichever thread
		// sends; the message content is ignored.
		rttHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message message) {
				showRealtimeData();
				return true;
			}
		});
	}

	private TextView createTextView(Context context, final int flag) {
		TextView view = new TextView(context);
		listenForEdit(view, flag);
		return view;
	}

	private void listenForEdit(TextView view, final int flag) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The mode is read at tap time, so a later setViewMode takes effect without
				// re-registering the listener.
				if (viewMode == ViewMode.EDIT) {
					startTextEdit(flag);
				}
			}
		});
	}

	/**
	 * テンプレートのレイアウトを表示し、レイアウト名からテンプレートグループを決める。
	 */
	public void setTemplate(int layoutId) {
		// setTemplateIndex inflates first, so the group below is derived from the same layout;
		// calling setTemplateIndex alone keeps the old group.
		setTemplateIndex(layoutId);
		this.offsetMode = layoutId;
		this.templateGroup = groupOfLayout(getResources().getResourceEntryName(layoutId));
		if (templateGroup == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_RTT) {
			InstaxUtil.setUiHandler(rttHandler);
			// Draws once now rather than waiting for the first weather or location result.
			showRealtimeData();
		}
	}

	/**
	 * リアルタイムテンプレート：日時（タイトル）、位置（住所2行）、気温（摂氏/華氏）、湿度と天気アイコンを表示する。
	 * 印刷（PreviewActivity.renderPreviewBitmap）はタイトルを最初の空白で、気温を「°C」「/」「°F」で、
	 * 湿度を「%」で区切って描く。LocationWeatherTask の結果が InstaxUtil に届くたび（1001〜1004）に呼ばれる。
	 */
	private void showRealtimeData() {
		// Each part is drawn only when its data has arrived, so earlier values stay on screen
		// until replaced.
		java.util.Date date = InstaxUtil.getClockDate();
		if (date != null) {
			setText(Ids.rtt_title_txt, new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm", java.util.Locale.US).format(date));
		}
		LocationWeatherTask.LocationInfo location = InstaxUtil.getCurrentPrinter();
		// frame is null before a template is inflated or when the layout root is not a ViewGroup;
		// then nothing is drawn.
		View place = frame == null ? null : frame.findViewById(Ids.rtt_subtitle_txt);
		if (location != null && place instanceof FontFitWithWidthTextView) {
			((FontFitWithWidthTextView) place).setDispStrings(InstaxUtil.formatAddress(location, getResources().getConfiguration().locale));
			place.requestLayout();
		}
		LocationWeatherTask.WeatherInfo weather = InstaxUtil.getCurrentDevice();
		if (weather != null) {
			iconIndex = java.util.Arrays.asList(WEATHER_CODES).indexOf(weather.getIcon());
			// LocationWeatherTask は気温を摂氏（metric）で取得する
			double celsius = Double.parseDouble(weather.getTemperature());
			// Math.round returns a long, so 21.6 degrees shows as 22; the Fahrenheit part is the
			// rounded result of InstaxUtil.convertTemperature.
			setText(Ids.rtt_date_txt, Math.round(celsius) + "\u00b0C/" + Math.round(InstaxUtil.convertTemperature(celsius, true)) + "\u00b0F");
			setText(Ids.rtt_info_txt, weather.getHumidity() + "%");
		}
	}

	private void setText(int viewId, String text) {
		View view = frame == null ? null : frame.findViewById(viewId);
		if (view instanceof TextView) {
			((TextView) view).setText(text == null ? "" : text);
		}
	}

	/**
	 * レイアウト名の語でグループを決める（template_text → TEXT など）。該当なしは STANDARD。
	 */
	static TemplateSettings.TemplateGroup groupOfLayout(String name) {
		// Checked in order with contains, so the first word found wins: a name holding both "rtt"
		// and "text" is RTT, and one holding "text" and "color" is TEXT. The second entries must
		// be exact constant names, or valueOf throws IllegalArgumentException.
		String[][] words = {{"realtime", "TEMPLATE_GROUP_RTT"}, {"rtt", "TEMPLATE_GROUP_RTT"},
				{"facebook", "TEMPLATE_GROUP_FACEBOOK"}, {"instagram", "TEMPLATE_GROUP_INSTAGRAM"},
				{"weibo", "TEMPLATE_GROUP_WEIBO"}, {"cloud", "TEMPLATE_GROUP_COMMON_SNS"},
				{"photo_service", "TEMPLATE_GROUP_COMMON_SNS"}, {"text", "TEMPLATE_GROUP_TEXT"},
				{"color", "TEMPLATE_GROUP_ONLY_PHOTO"}, {"overlay", "TEMPLATE_GROUP_LIMITED"},
				{"resource", "TEMPLATE_GROUP_OTHER"}, {"file", "TEMPLATE_GROUP_OTHER"}};
		for (String[] word : words) {
			if (name.contains(word[0])) {
				return TemplateSettings.TemplateGroup.valueOf(word[1]);
			}
		}
		return TemplateSettings.TemplateGroup.TEMPLATE_GROUP_STANDARD;
	}

	/** レイアウトを差し替える（グループは変えない） */
	public void setTemplateIndex(int layoutId) {
		this.layoutId = layoutId;
		this.templateIndex = layoutId;
		// The own views may sit in the old layout's header, footer or picker, which removeAllViews
		// does not reach because they are not direct children; without detaching, adding them to
		// the new slots would throw IllegalStateException for a view that already has a parent.
		detach(templateImage);
		detach(numberPicker);
		detach(ownTitleView);
		detach(ownCommentView);
		removeAllViews();
		// Added first so the image draws beneath the inflated layout.
		addView(templateImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Inflated with this as parent only to build its LayoutParams, then added explicitly.
		View root = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
		addView(root);
		frame = root instanceof ViewGroup ? (ViewGroup) root : null;
		// A layout without one of these slots gives null, and the matching view is simply not
		// placed.
		header = (FrameLayout) root.findViewById(ViewIds.templateHeader);
		footer = (FrameLayout) root.findViewById(ViewIds.templateFooter);
		picker = (FrameLayout) root.findViewById(ViewIds.templatePicker);
		// タイトルとコメントは、テンプレートの文字欄（タイトル: header_text1_period_text か
		// account_txt、コメント: text01_body_txt）に出す。欄のないレイアウトでは自前の欄を置く。
		titleView = findText(root, Ids.header_text1_period_text, Ids.account_txt);
		commentView = findText(root, Ids.text01_body_txt, Ids.text01_body_txt);
		if (titleView == null) {
			titleView = ownTitleView;
			if (header != null) {
				header.addView(titleView);
			}
		} else {
			// Template text views get the same tap-to-edit listener as the own views.
			listenForEdit(titleView, 1);
		}
		if (commentView == null) {
			commentView = ownCommentView;
			if (footer != null) {
				footer.addView(commentView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
			}
		} else {
			listenForEdit(commentView, 2);
		}
		if (picker != null) {
			picker.addView(numberPicker);
		}
		addEditItems();
		// Writes the stored image, texts and mode into the freshly found views.
		refresh();
	}

	/**
	 * templateData のテンプレートの文字項目（季節テンプレートのタイトルと日付）を枠に置く。
	 * 位置は SP-1 の印刷幅 480 での座標。日付は TemplateSettings の日付（なければ今日）を出し、
	 * 編集モードでタップすると日付選択（1107）を開く。印刷時は枠の FontFitTextView が項目順に描かれる。
	 */
	private void addEditItems() {
		// Cleared first so a layout without a date item never takes a date result in setEditText.
		dateView = null;
		// The scale needs the width from setFrame, so setFrame and setTemplateData must come
		// before setTemplateIndex for items to appear.
		if (!(templateData instanceof TemplateSettings.Template) || ((TemplateSettings.Template) templateData).elements == null
				|| !(frame instanceof FrameLayout) || getLayoutParams() == null) {
			return;
		}
		// Example: a 720 px wide frame with no padding gives 720 / 480 = 1.5.
		float scale = (getLayoutParams().width - getPaddingLeft() - getPaddingRight()) / 480f;
		for (TemplateSettings.TemplateEditItem item : ((TemplateSettings.Template) templateData).elements) {
			FontFitTextView view = new FontFitTextView(getContext());
			view.setTextColor(item.index);
			// Text fills 70 % of the box height: a 40 high item at scale 1.5 gets a 60 px box and
			// 42 px text.
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, item.bounds.height() * scale * 0.7f);
			view.setPrintTextSize(view.getTextSize());
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (item.bounds.width() * scale), (int) (item.bounds.height() * scale));
			params.leftMargin = (int) (item.bounds.left * scale);
			params.topMargin = (int) (item.bounds.top * scale);
			if (item.editType == TemplateSettings.EditType.TEMPLATE_EDIT_CALENDAR) {
				dateView = view;
				// Today's date is stored in the shared TemplateSettings, so the 1107 message and
				// later rebuilds read the same value.
				if (TemplateSettings.get(TemplateSettings.EditType.TEMPLATE_EDIT_CALENDAR) == null) {
					java.util.Calendar today = java.util.Calendar.getInstance();
					// The month is Calendar's zero-based MONTH, which calendar.set below expects,
					// so the triple round-trips without shifting.
					TemplateSettings.put(TemplateSettings.EditType.TEMPLATE_EDIT_CALENDAR, new TemplateSettings.IntTriple(
							today.get(java.util.Calendar.YEAR), today.get(java.util.Calendar.MONTH), today.get(java.util.Calendar.DAY_OF_MONTH)));
				}
				TemplateSettings.IntTriple date = (TemplateSettings.IntTriple) TemplateSettings.get(TemplateSettings.EditType.TEMPLATE_EDIT_CALENDAR);
				java.util.Calendar calendar = java.util.Calendar.getInstance();
				// Only the date fields are set; the time of day from getInstance stays, and only
				// the formatted date is shown.
				calendar.set(date.first, date.second, date.third);
				view.setText(InstaxUtil.getDateFormat(getContext()).format(calendar.getTime()));
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (viewMode == ViewMode.EDIT && handler != null) {
							// Set before sending so that the picked date, passed back through
							// setEditText, lands in dateView.
							editFlg = EDIT_FLG_CALENDAR;
							handler.sendMessage(handler.obtainMessage(EVENT_EDIT_CALENDAR,
									TemplateSettings.get(TemplateSettings.EditType.TEMPLATE_EDIT_CALENDAR)));
						}
					}
				});
			} else {
				view.setText(item.text);
			}
			frame.addView(view, params);
		}
	}

	/**
	 * Falls back to secondId when firstId is missing or not a TextView; null when neither is.
	 */
	private static TextView findText(View root, int firstId, int secondId) {
		View view = root.findViewById(firstId);
		if (!(view instanceof TextView)) {
			view = root.findViewById(secondId);
		}
		return view instanceof TextView ? (TextView) view : null;
	}

	private static void detach(View view) {
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	/** 画像と文字を表示し直す */
	public void refresh() {
		// A file path takes precedence over a resource ID; a file that fails to decode gives a
		// null bitmap and an empty image. The file is decoded again on each call.
		if (templateFilePath != null) {
			Bitmap bitmap = BitmapFactory.decodeFile(templateFilePath);
			templateImage.setImageBitmap(bitmap);
		} else if (templateImgResourceID != 0) {
			templateImage.setImageResource(templateImgResourceID);
		} else {
			templateImage.setImageDrawable(null);
		}
		// titleView and commentView are set together in setTemplateIndex, so checking one covers
		// both.
		if (titleView != null) {
			titleView.setText(titleText);
			commentView.setText(commentText);
		}
		numberPicker.setViewMode(viewMode);
	}

	public void release() {
		// Only a realtime template registered rttHandler, so only it unregisters.
		if (templateGroup == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_RTT) {
			InstaxUtil.setUiHandler(null);
		}
		numberPicker.setParentHandler(null);
		templateImage.setImageDrawable(null);
		removeAllViews();
	}

	private void startTextEdit(int flag) {
		// Stored before the null check, so a start that returns early still leaves the flag for
		// setEditText.
		editFlg = flag;
		TextView target = flag == 1 ? titleView : commentView;
		if (target == null) {
			return;
		}
		Intent intent = new Intent(getContext(), InputActivity.class);
		// The title opens with multiline 1 and bold, the comment with 2 and normal, each with its
		// current stored text.
		intent.putExtra("contents", flag == 1 ? titleText : commentText);
		intent.putExtra("multiline", flag == 1 ? 1 : 2);
		// Clamped to at least 1, so an unmeasured view sends 1 instead of 0.
		intent.putExtra("width", Math.max(target.getWidth(), 1));
		intent.putExtra("height", Math.max(target.getHeight(), 1));
		intent.putExtra("fontSize", target.getTextSize());
		intent.putExtra("typeFace", flag == 1 ? "bold" : "normal");
		((Activity) getContext()).startActivityForResult(intent, REQUEST_EDIT_TEXT);
	}

	/** 文字入力の結果を、編集中の欄（1: タイトル, 2: コメント, 3: 日付）に入れる */
	public void setEditText(String text) {
		// With editFlg 0, after commitEdit or stopEditing, the text is dropped.
		if (editFlg == 1) {
			setTitleText(text);
		} else if (editFlg == 2) {
			setCommentText(text);
		} else if (editFlg == EDIT_FLG_CALENDAR && dateView != null) {
			// The date text is shown as given; the stored TemplateSettings date is not changed
			// here.
			dateView.setText(text);
		}
	}

	public int getEditFlg() {
		return editFlg;
	}

	public void commitEdit() {
		editFlg = 0;
	}

	/**
	 * Unlike commitEdit, also hides the picker's plus and minus buttons.
	 */
	public void stopEditing() {
		editFlg = 0;
		numberPicker.hideButtons();
	}

	/** setFrame で決めた位置に戻す */
	public void resetPosition() {
		// Before any setFrame call this lays the view out as 0 x 0 at the origin.
		setFrame(frameLeft, frameTop, frameRight, frameBottom, false);
	}

	/** 表示枠（親の座標）。customRuler は 6.0 未満の端末で true */
	public void setFrame(int left, int top, int right, int bottom, boolean customRuler) {
		frameLeft = left;
		frameTop = top;
		frameRight = right;
		frameBottom = bottom;
		// Example: left 40 and right 760 give a width of 720, which addEditItems later reads for
		// its scale.
		LayoutParams params = new LayoutParams(right - left, bottom - top);
		params.leftMargin = left;
		params.topMargin = top;
		setLayoutParams(params);
	}

	public void setFrameRect(int left, int top, int right, int bottom, boolean customRuler) {
		setFrame(left, top, right, bottom, customRuler);
	}

	/** 枠の内側の余白（テンプレート画像と写真のずれ） */
	public void setOffset(float paddingX, float paddingY) {
		// Each value is floored and used on both opposite sides: 12.7 becomes 12 on the left and
		// on the right.
		setPadding((int) Math.floor(paddingX), (int) Math.floor(paddingY), (int) Math.floor(paddingX), (int) Math.floor(paddingY));
	}

	public void setFramePadding(float paddingX, float paddingY) {
		setOffset(paddingX, paddingY);
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public void setTemplateData(Object templateData) {
		this.templateData = templateData;
	}

	public ViewGroup getFrame() {
		return frame;
	}

	public FrameLayout getHeader() {
		return header;
	}

	public FrameLayout getFooter() {
		return footer;
	}

	public FrameLayout getPicker() {
		return picker;
	}

	public void setViewMode(ViewMode viewMode) {
		this.viewMode = viewMode;
		numberPicker.setViewMode(viewMode);
	}

	public ViewMode getViewMode() {
		return viewMode;
	}

	/** 印刷枚数の＋／－ボタン */
	public void setEditButtons(ImageButton up, ImageButton down, int offsetY) {
		numberPicker.bindButtons(up, down, offsetY, this);
	}

	/** 限定テンプレートのタイトル／コメント編集ボタン */
	public void setLimitedButtons(ImageButton titleButton, ImageButton commentButton, int offsetY) {
		// Unlike the tap listeners on the text views, these buttons start editing in any view
		// mode.
		titleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startTextEdit(1);
			}
		});
		commentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startTextEdit(2);
			}
		});
	}

	/** 送信中（0 以外）は枚数を変えられない */
	public void setProgressState(int state) {
		// Any nonzero state also hides the buttons at once.
		numberPicker.setEnabled(state == 0);
		if (state != 0) {
			numberPicker.hideButtons();
		}
	}

	public void setOverlayVisibility(int visibility) {
		templateImage.setVisibility(visibility);
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/** 印刷枚数の変化（8100 / 8200）を受けるハンドラ */
	public void setParentHandler(Handler parentHandler) {
		numberPicker.setParentHandler(parentHandler);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		// True from ACTION_DOWN through moves until ACTION_UP or ACTION_CANCEL; set before
		// dispatch so code run during dispatch already sees the new value.
		touching = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
		return super.dispatchTouchEvent(event);
	}

	public boolean isTouching() {
		return touching;
	}

	public void setTemplateGroup(TemplateSettings.TemplateGroup templateGroup) {
		this.templateGroup = templateGroup;
	}

	public TemplateSettings.TemplateGroup getTemplateGroup() {
		return templateGroup;
	}

	/** 文字テンプレートの種類（色）。グループは種類の値から決まる */
	public void setTemplateColor(TemplateSettings.TemplateType templateType) {
		this.templateType = templateType;
		if (templateType == null) {
			return;
		}
		for (TemplateSettings.TemplateGroup group : TemplateSettings.TemplateGroup.values()) {
			// The group value is the type value with its low 12 bits cleared, e.g. 0x2003 gives
			// 0x2000. Without a match the group is unchanged; with several, the last one wins.
			if (group.getValue() == (templateType.getValue() & ~0xFFF)) {
				templateGroup = group;
			}
		}
	}

	public TemplateSettings.TemplateType getTemplateType() {
		return templateType;
	}

	public void setTemplateFilePath(String templateFilePath) {
		this.templateFilePath = templateFilePath;
		refresh();
	}

	public String getTemplateFilePath() {
		return templateFilePath;
	}

	public void setTemplateImgResourceID(int templateImgResourceID) {
		this.templateImgResourceID = templateImgResourceID;
		refresh();
	}

	public int getTemplateImgResourceID() {
		return templateImgResourceID;
	}

	public void setTitleText(String titleText) {
		this.titleText = titleText == null ? "" : titleText;
		if (titleView != null) {
			titleView.setText(this.titleText);
		}
	}

	public String getTitleText() {
		return titleText;
	}

	public void setCommentText(String commentText) {
		this.commentText = commentText == null ? "" : commentText;
		if (commentView != null) {
			commentView.setText(this.commentText);
		}
	}

	public String getCommentText() {
		return commentText;
	}

	public void setLikeCntText(String likeCntText) {
		// Only stored; no view in this class shows the like count.
		this.likeCntText = likeCntText == null ? "" : likeCntText;
	}

	public String getLikeCntText() {
		return likeCntText;
	}

	/** "これまで,次回" 形式の枚数 */
	public void setCountText(String countText) {
		numberPicker.setCountString(countText);
	}

	public String getCountText() {
		return numberPicker.getCountString();
	}

	public void setNowPrintCount(int count) {
		numberPicker.setNowPrintCount(count);
	}

	public int getNowPrintCount() {
		return numberPicker.getNowPrintCount();
	}

	public void setPrintCount(int count) {
		numberPicker.setPrintCount(count);
	}

	public int getPrintCount() {
		return numberPicker.getPrintCount();
	}
}
