/*
 * Turns an ImageButton into a menu button that builds its own background and per-state image once,
 * sized from the display width and from a menu type and second type read from XML attributes or
 * set in code. Setters only store the normal, press and disabled drawables. applyMenuLayout turns
 * them into StateListDrawables on the first changed layout, or at once from setImageResource and
 * setImageResourceDrawable, and layoutApplied stops onLayout from rebuilding after that. Menu type
 * 2 gets an explicit width, colours that follow selection, and images shrunk by scaleDrawable.
 * Every other type gets colours keyed on enabled and selected and images scaled to two thirds.
 * getButtonWidth repeats the width arithmetic.
 */
package com.elsadex.instaxshare;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

public class CustomImageButton extends ImageButton {
	
	/** クラス識別用文字列定数 */
	private final String logTag = "CustomImageButton";
	
	/** このボタンを表示するContext */
	private Context context;
	
	/** 通常時の画像イメージ */
	private Drawable normalDrawable;
	
	/** 押下時の画像イメージ */
	private Drawable pressDrawable;
	
	/** 無効時の画像イメージ */
	private Drawable disableDrawable;
	
	/** スケール率 */
	private final double scaleRatio = 4.8;

	/** 幅率 */
	private final double widthRatio = 4.8;
	
	/** 階層2ボタンの種別 */
	private int[] menuTypes = new int[] {
			1,
			2,
			3,
	};
	
	/** 画面を3分割した際の除算項 */
	private int fullColumnDivisor = 3;
	
	/** 画面を2分割した際の除算項 */
	private int halfColumnDivisor = 2;
	
	/** 階層3ボタンの種別 */
	private int[] secondMenuTypes = new int[] {
			0,
			1,
			2,
			3,
	};
	
	/** 階層2ボタンの種別 */
	private int menuType = Integer.MIN_VALUE;
	
	/** 階層3ボタンの種別 */
	private int secondMenuType = Integer.MIN_VALUE;
	
	/** ボタンの背景配置済みフラグ */
	private boolean layoutApplied = false;
	
	
	/**
	 * コンストラクタ
	 * @param context Activityコンテキスト
	 */
	public CustomImageButton(Context context) {
		super(context);
		this.context = context;
	}
	
	
	/**
	 * コンストラクタ
	 * @param context Activityコンテキスト
	 * @param attrs 構成属性
	 */
	public CustomImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context  = context;
		// Attributes are read by position in the CustomImageButton styleable: 0 is the menu type
		// (default 1), 1 the second type, and 2 to 4 the normal, press and disabled drawables.
		TypedArray a = this.context.obtainStyledAttributes(attrs, com.elsadex.instaxshare.R.styleable.CustomImageButton);
		// XMLからボタンの属性を取得
		menuType = a.getInt(0, 1);
		// The second type is read only for menu type 2 (menuTypes[1]). For any other menu type it
		// stays Integer.MIN_VALUE, which none of the sizing branches match.
		if (menuType == menuTypes[1]) {
			secondMenuType = a.getInt(1, 1);
		}
		// An attribute missing from the XML yields null here; a setter must supply the drawable
		// before layout, or applyMenuLayout fails and logs.
		normalDrawable = a.getDrawable(2);
		pressDrawable = a.getDrawable(3);
		disableDrawable = a.getDrawable(4);
		a.recycle();
	}
	
	
	/**
	 * フッターボタンにかかるDrawable表示を縮小する
	 * @param baseDrawable 調整前のDrawable
	 * @return 調整後のDrawable
	 */
	private Drawable scaleDrawable(Drawable baseDrawable) {
		
		Drawable resultDrawable = null;
		Bitmap scaleBitmap = null;
		// The cast requires a BitmapDrawable; any other type throws ClassCastException, which
		// applyMenuLayout catches and logs.
		BitmapDrawable baseBitmap = (BitmapDrawable) baseDrawable;
		Bitmap referBitmap = baseBitmap.getBitmap();
		
		// Second type 1 keeps the image at its own size. Types 2 and 3 only ever shrink an image,
		// never enlarge it.
		if(secondMenuType == secondMenuTypes[1]) { }
		else{
			
			// 横幅を基準にScaleレートを計算する
			Resources res = this.context.getResources();
			
			if(secondMenuType == secondMenuTypes[2]) {
				
				/** 作成後のBitmapの幅 */
				int targetWidth = (int)Math.floor(res.getDisplayMetrics().widthPixels / widthRatio);
				
				// On a 1080px wide screen the target is floor(1080 / 4.8) = 225, so a bitmap up to
				// 191 px wide (225 * 0.85 = 191.25) is returned as it is.
				if(targetWidth * 0.85 >= referBitmap.getWidth()) return baseDrawable;
				
				// A 300x200 bitmap gives a rate of 191.25 / 300 = 0.6375 and becomes 191x127,
				// keeping its aspect ratio.
				double rateWidth = (targetWidth * 0.85) / referBitmap.getWidth();
				int afterWidth = (int)Math.floor(referBitmap.getWidth() * rateWidth);
				int afterHeight = (int)Math.floor(referBitmap.getHeight() * rateWidth);
				// The filter flag is false, so scaling is done without bilinear filtering.
				scaleBitmap = Bitmap.createScaledBitmap(referBitmap, afterWidth, afterHeight, false);
				resultDrawable = new BitmapDrawable(getResources(), scaleBitmap);
			
			}
			else if(secondMenuType == secondMenuTypes[3]) {
				
				/** 作成後のBitmapの幅 */
				int targetWidth = (int)Math.floor(res.getDisplayMetrics().widthPixels * 0.24);
				
				// Here the limit is 81% of 24% of the width. On 1080px that is floor(259.2) = 259
				// and 259 * 0.81 = 209.79, so a 300x200 bitmap becomes 209x139.
				if(targetWidth * 0.81 >= referBitmap.getWidth()) return baseDrawable;
				
				double rateHeight = (targetWidth * 0.81) / referBitmap.getWidth();
				int afterWidth = (int)Math.floor(referBitmap.getWidth() * rateHeight);
				int afterHeight = (int)Math.floor(referBitmap.getHeight() * rateHeight);
				scaleBitmap = Bitmap.createScaledBitmap(referBitmap, afterWidth, afterHeight, false);
				resultDrawable = new BitmapDrawable(getResources(), scaleBitmap);
			
			}
			
		}
		
		// Reached with a null result for second type 1 and for any unmatched type such as 0 or
		// Integer.MIN_VALUE, so the input comes back unchanged.
		if(resultDrawable != null) {
			
			return resultDrawable;
			
		}
		else return baseDrawable;
		
	}	
	
	
	/**
	 * メニュー配置のバックグランドを自動配置する
	 */
	@SuppressWarnings("deprecation")
	private void applyMenuLayout() {
		RelativeLayout.LayoutParams lp = null;
		Bitmap baseNormalBitmap = null;
		Bitmap basePressBitmap = null;
		Resources res = this.context.getResources();
		try {
			// Menu type 2 sets an explicit width. Every other value, including an unset
			// Integer.MIN_VALUE, takes the column branch below.
			if(menuType == menuTypes[1]) {
				
				/** スケーリングしたBitmapの幅 */
				int bitmapWidth = Integer.MIN_VALUE;
				
				// ボタン幅を計算
				if(secondMenuType == secondMenuTypes[2]) {
					bitmapWidth = (int)Math.floor(res.getDisplayMetrics().widthPixels / widthRatio);
				}
				else if(secondMenuType == secondMenuTypes[3]) {
					// This width is wider than the image limit in scaleDrawable. On 1080px it is
					// floor(1080 * 0.26 - 1) = 279, while images stop at 209.
					bitmapWidth = (int)Math.floor(res.getDisplayMetrics().widthPixels * 0.26 - 1);
				}
				else bitmapWidth = (int)Math.floor(res.getDisplayMetrics().widthPixels / widthRatio);
				
				// The computed width and a parent-filling height replace the view's current layout
				// params at the end of this branch.
				lp = new RelativeLayout.LayoutParams(bitmapWidth, RelativeLayout.LayoutParams.FILL_PARENT);

				// The background colour switches on the selected state, not on pressed.
				StateListDrawable sDraw = new StateListDrawable();
				// 通常時、押下時で背景色を設定する
				sDraw.addState(new int[] {-android.R.attr.state_selected},
						new ColorDrawable(res.getColor(R.color.preview_second_normal)));
				sDraw.addState(new int[] {android.R.attr.state_selected},
						new ColorDrawable(res.getColor(R.color.preview_second_press)));
				setBackgroundDrawable(sDraw);
				
				// 画像イメージのスケーリング、ステート処理
				StateListDrawable sForDraw = new StateListDrawable();
				// Both images pass through scaleDrawable, so both must be BitmapDrawables. The
				// press image is the one shown while the button is selected.
				sForDraw.addState(new int[] { - android.R.attr.state_selected}, scaleDrawable(normalDrawable));
				sForDraw.addState(new int[] { android.R.attr.state_selected}, scaleDrawable(pressDrawable));
				setImageDrawable(sForDraw);
				
				setLayoutParams(lp);
				
			} else {
				
				/** 作成する画像の幅 */
				int dividerWidth = Integer.MIN_VALUE;
				
				/** ネイティブな端末の幅 */
				int displayWidth = res.getDisplayMetrics().widthPixels;
				
				/** ネイティブ端末の幅に合わせたバックグランド */
				Bitmap lowerNativeNormal = null;
				
				/** ネイティブ端末の幅に合わせたバックグランド */
				Bitmap lowerNativePress = null;
				
				/** 指定場所の描画領域 */
				Canvas noCanvas = null;
				
				/** 指定場所の描画領域 */
				Canvas okCanvas = null;
				
				// ネイティブの端末サイズに従い、背景イメージをリサイズする
				if(menuType == menuTypes[2]) dividerWidth = (int)Math.floor(displayWidth / halfColumnDivisor);
				else dividerWidth = (int)Math.floor(displayWidth / fullColumnDivisor);				
				// 背景リソースを取得
				baseNormalBitmap = BitmapFactory.decodeResource(res, R.drawable.lower_base_normal);
				basePressBitmap = BitmapFactory.decodeResource(res, R.drawable.lower_base_press);
				
				lowerNativeNormal = Bitmap.createBitmap(dividerWidth, baseNormalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
				lowerNativePress = Bitmap.createBitmap(dividerWidth, basePressBitmap.getHeight(), Bitmap.Config.ARGB_8888);
				noCanvas = new Canvas(lowerNativeNormal);
				okCanvas = new Canvas(lowerNativePress);
				Matrix matrix = new Matrix();
				matrix.postScale((float)dividerWidth / (float)baseNormalBitmap.getWidth(), 1);

				// 大空間の場合は拡大背景に合わせ、小空間は黒で補完
				if(menuType == menuTypes[2]) {
					
					// 拡大背景に合わせて、背景を変更する
					noCanvas.drawBitmap(baseNormalBitmap, matrix, null);
					okCanvas.drawBitmap(basePressBitmap, matrix, null);
					
				}
				else {
					
					// 背景の空白等を黒で穴うめ
					noCanvas.drawColor(getResources().getColor(R.color.black));
					okCanvas.drawColor(getResources().getColor(R.color.black));					
				}
				
				// 画像自体は拡大率を補正する
				Bitmap baseDrawNormal = ((BitmapDrawable)normalDrawable).getBitmap();
				// All three images, including the disabled one, must be BitmapDrawables here. The
				// menu type 2 branch never reads disableDrawable.
				Bitmap baseDrawPress = ((BitmapDrawable)pressDrawable).getBitmap();
				Bitmap baseDrawDisable = ((BitmapDrawable)disableDrawable).getBitmap();
				
				matrix.reset();
				// Each image is scaled uniformly to two thirds, so a 300x150 bitmap comes out at
				// about 200x100.
				matrix.setScale(0.6666667f, 0.6666667f);
				
				// 背景色をステート毎に設定する
				StateListDrawable sNoDraw = new StateListDrawable();
				// StateListDrawable uses the first entry whose states all match. The two enabled
				// entries come first, and the disabled entry reuses the normal colour.
				sNoDraw.addState(new int[] {android.R.attr.state_enabled, -android.R.attr.state_selected},
						new ColorDrawable(res.getColor(R.color.preview_first_normal)));
				sNoDraw.addState(new int[] {android.R.attr.state_enabled, android.R.attr.state_selected},
						new ColorDrawable(res.getColor(R.color.preview_first_press)));
				sNoDraw.addState(new int[] {-android.R.attr.state_enabled},
						new ColorDrawable(res.getColor(R.color.preview_first_normal)));
				setBackgroundDrawable(sNoDraw);

				// 画像自体はステート毎に変更する
				StateListDrawable sNoForDraw = new StateListDrawable();
				sNoForDraw.addState(new int[] {android.R.attr.state_enabled, -android.R.attr.state_selected},
						new BitmapDrawable(
								res,
								Bitmap.createBitmap(baseDrawNormal, 0, 0, baseDrawNormal.getWidth(), baseDrawNormal.getHeight(), matrix, false)));
				sNoForDraw.addState(new int[] {android.R.attr.state_enabled, android.R.attr.state_selected},
						new BitmapDrawable(
								res,
								Bitmap.createBitmap(baseDrawPress, 0, 0, baseDrawPress.getWidth(), baseDrawPress.getHeight(), matrix, false)));
				// Only this branch shows a separate disabled image.
				sNoForDraw.addState(new int[] {-android.R.attr.state_enabled},
						new BitmapDrawable(
								res,
								Bitmap.createBitmap(baseDrawDisable, 0, 0, baseDrawDisable.getWidth(), baseDrawDisable.getHeight(), matrix, false)));
				setImageDrawable(sNoForDraw);

			}
			// Set only when the whole build succeeds. After an exception it stays false, so
			// onLayout tries again on the next layout pass with changed bounds.
			layoutApplied = true;
		}
		catch(Exception e) {
			// A failure such as a null or non-bitmap drawable is logged, and the button keeps
			// whatever was set before the failing step.
			AppUtil.logError(this.logTag, "カスタムボタンの作成中に例外発生", e, true);
		}
	}
	
	
	/**
	 * 画像ボタンのパス通常画像をセットする
	 * @param path パス
	 * @param board 拡大に伴うリサイズ枠
	 */
	public void setNormalImageFromPath(String path, Rect board) {
		
		// Only stores the drawable; it appears the next time applyMenuLayout runs. The path, board
		// and 1.4f factor are passed to AppUtil unchanged.
		normalDrawable = new BitmapDrawable(this.context.getResources(), AppUtil.decodePathBitmap(getResources(), path, board, 1.4f));
		
	}
	
	
	/**
	 * 画像ボタンのパス押下画像をセットする
	 * @param path パス
	 * @param board 拡大に伴うリサイズ枠
	 */
	public void setPressImageFromPath(String path, Rect board) {
		
		pressDrawable = new BitmapDrawable(this.context.getResources(), AppUtil.decodePathBitmap(getResources(), path, board, 1.4f));
		
	}
	
	
	/**
	 * ボタン幅を取得する
	 * @return 設定予定のボタン幅
	 */
	public int getButtonWidth() {
		// For menu type 2 the width is widthPixels / 4.8, so 225 on a 1080px screen, or
		// widthPixels * 0.26 - 1 for second type 3. Menu type 3 gives half the width, and other
		// menu types a third, 360.
		if(menuType == menuTypes[1]) {
			
			// ボタン幅を計算
			if(secondMenuType == secondMenuTypes[2]) {
				// These widths match the ones applyMenuLayout computes for menu type 2, so change
				// both together.
				return (int)Math.floor(this.context.getResources().getDisplayMetrics().widthPixels / widthRatio);
			}
			else if(secondMenuType == secondMenuTypes[3]) {
				return (int)Math.floor(this.context.getResources().getDisplayMetrics().widthPixels * 0.26 - 1);
			}
			else return (int)Math.floor(this.context.getResources().getDisplayMetrics().widthPixels / widthRatio);
		}
		else if(menuType == menuTypes[2]) {
			// Integer division already floors here, for example 1080 / 2 = 540.
			return (int)Math.floor(this.context.getResources().getDisplayMetrics().widthPixels / halfColumnDivisor);
		}
		else {
			return (int)Math.floor(this.context.getResources().getDisplayMetrics().widthPixels / fullColumnDivisor);			
		}
	}

	
	/* (非 Javadoc)
	 * @see android.view.View#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
        // The build runs once, on the first layout pass with changed bounds. Later size changes do
        // not rebuild, because layoutApplied is already true.
        if (changed && !layoutApplied) {
        	applyMenuLayout();
            if(menuType == menuTypes[1] && secondMenuType == secondMenuTypes[1]) {
            }
        }
	};
	
	
	/**
	 * 画像ボタンの無効時の画像をセットする
	 * @param resID 無効時Drawableリソース
	 */
	public void setDisableImageDrawable(int resID) {

		// Only stored. It is read only by the branch of applyMenuLayout that handles types other
		// than menu type 2.
		disableDrawable = new BitmapDrawable(this.context.getResources(), AppUtil.decodeResourceBitmap(getResources(), resID, 1.4f));

	}
	
	
	/**
	 * 画像ボタンの無効時の画像をセットする
	 * @param resDrawable 無効時Drawable
	 */
	public void setDisableImageDrawable(Drawable resDrawable) {
		
		disableDrawable = resDrawable;
		
	}
	
	
	/**
	 * 画像ボタンのフィルタ配置を指定する
	 * @param resID フィルタリソースID
	 */
	public void setFilterImageDrawable(int[] resID) {
		
		// Expects at least two IDs, index 0 for normal and index 1 for press. The disabled image
		// is left as it was.
		normalDrawable = new BitmapDrawable(this.context.getResources(), AppUtil.decodeResourceBitmapScaled(getResources(), resID[0], 1.4f));
		pressDrawable = new BitmapDrawable(this.context.getResources(), AppUtil.decodeResourceBitmapScaled(getResources(), resID[1], 1.4f));
		
	}

	
	/* (非 Javadoc)
	 * @see android.widget.ImageView#setImageResource(int)
	 */
	@Override
	public void setImageResource(int resID) {
		
		// Unlike the plain setters, this rebuilds at once with one drawable for every state. The
		// successful build also sets layoutApplied, so onLayout will not rebuild afterwards.
		normalDrawable = this.context.getResources().getDrawable(resID);
		pressDrawable = this.context.getResources().getDrawable(resID);
		disableDrawable = this.context.getResources().getDrawable(resID);
		applyMenuLayout();
		
	}
	
	
	/**
	 * 画像ボタンのコンテンツを設定する
	 * @param resDrawable 全ステート共通のDrawableイメージ
	 */
	public void setImageResourceDrawable(Drawable resDrawable) {
		
		// Works like setImageResource, but shares the given drawable across all three states.
		normalDrawable = resDrawable;
		pressDrawable = resDrawable;
		disableDrawable = resDrawable;
		applyMenuLayout();
		
	}
	
	
	/**
	 * ボタン配置方法
	 * @param menuType ボタン配置の種類
	 */
	public void setMenuType(int menuType) {
		
		// Takes effect only when applyMenuLayout next runs, but getButtonWidth reads it at once.
		// Set it before the first layout or before setImageResource.
		this.menuType = menuType;
		
	}


	/**
	 * 画像ボタンの通常時の画像をセットする
	 * @param resID 表示用リソース
	 */
	public void setNormalImageDrawable(int resID) {
		
		normalDrawable = new BitmapDrawable(this.context.getResources(), AppUtil.decodeResourceBitmap(getResources(), resID, 1.4f));
		
	}
	
	
	/**
	 * 画像ボタンの通常時の画像をセットする
	 * @param resDrawable 選択Drawable
	 */
	public void setNormalImageDrawable(Drawable resDrawable) {
		
		normalDrawable = resDrawable;
		
	}
	
	
	/**
	 * 画像ボタンの押下時の画像をセットする
	 * @param resID 表示用リソース
	 */
	public void setPressImageDrawable(int resID) {

		pressDrawable = new BitmapDrawable(this.context.getResources(), AppUtil.decodeResourceBitmap(getResources(), resID, 1.4f));		
		
	}
	
	
	/**
	 * 画像ボタンの押下時の画像をセットする
	 * @param resDrawable 選択Drawable
	 */
	public void setPressImageDrawable(Drawable resDrawable) {
		
		pressDrawable = resDrawable;
		
	}	
	
	
	/**
	 * ボタン配置方法
	 * @param secondMenuType ボタン配置の種類
	 */
	public void setSecondMenuType(int secondMenuType) {
		
		// With the code-only constructor this stays Integer.MIN_VALUE unless it is set here. In
		// that case scaleDrawable leaves images unscaled and menu type 2 takes the widthRatio
		// width.
		this.secondMenuType = secondMenuType;
		
	}	
	
}
