/*
 * Validates the arguments, copies an ARGB_8888 bitmap into a byte array, and passes that array
 * with the mode code, size and Exif bytes to a native enhancement call. It then reads the pixels
 * back from the same array into a new bitmap. The static block loads the native libraries when the
 * class initializes, so enhanceImageImpl is linked before any call. Argument faults throw
 * I2FDIA_Exception with codes 30001 to 30005. A nonzero native return is thrown with that return
 * value as its code.
 */
package com.elsadex.instaxshare.i2fdia;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.nio.ByteBuffer;

public class ImageEnhancement
{
	// インスタントカメラ画像補正 JNIライブラリロード
	static
	{
		//FDIA
		System.loadLibrary("fdiatool");
		System.loadLibrary("fdiabase");
		System.loadLibrary("fdiaprofile");
		System.loadLibrary("fdiaprofileex");
		System.loadLibrary("fdiapreference");
		System.loadLibrary("fdiafile");
		System.loadLibrary("fdiaconv");
		System.loadLibrary("fdiaservice");
		System.loadLibrary("fdiaprofilemgr");
		System.loadLibrary("fdiasetup");
		System.loadLibrary("i2fdiawrapper");
		System.loadLibrary("iconv");
		System.loadLibrary("ffaipii");
		System.loadLibrary("i2fdiainstaxwrapper");
		System.loadLibrary("jnii2fdiainstaxwrapper");
	}

	static final int	noError = 0;

	/**
	 * Argument-check codes sit above 30000, apart from the native ranges tested at the end of
	 * EnhanceImage; for example, errImageEmpty is 30004.
	 */
	static final int	erroBaseError = 30000;
	static final int	errParamPathEmpty = (erroBaseError + 1);
	static final int	errParamPathNoExist = (erroBaseError + 2);
	static final int	errModeNoExist = (erroBaseError + 3);
	static final int	errImageEmpty = (erroBaseError + 4);
	static final int	errNotSupportedImage = (erroBaseError + 5);

	// インスタントカメラ画像補正 JNIインターフェース
	private native int enhanceImageImpl(Context ctxt, String paramPath,
			int mode, byte[] image, int width, int height, byte[] exif);

	// 画像フォーマットをJavaのフォーマットからnativeフォーマットに変換
	// 入力はBitmap、出力はRGBAフォーマットのByte配列
	private ByteBuffer convertImageToRGBA(Bitmap image)
	{
		// The buffer holds four bytes per pixel, matching the ARGB_8888 format that EnhanceImage
		// enforces; a 640x480 image needs 1,228,800 bytes.
		int width = image.getWidth();
		int height = image.getHeight();

		// RGBAフォーマット(4byteでアライン)
		ByteBuffer bbrgba = ByteBuffer.allocate(width * height * 4);
		image.copyPixelsToBuffer(bbrgba);
		// The copy advanced the position. array() ignores the position, but the later copy back
		// reads from the current position.
		bbrgba.position(0);

		return bbrgba;
	}

	// 画像フォーマットをnativeフォーマットからJavaのフォーマットに変換
	// 入力はRGBAフォーマットのByte配列、出力はBitmap
	private Bitmap convertRGBAToImage(ByteBuffer bbrgba, int width,
			int height, Bitmap image)
	{
		// The zero-filled array only sets the size of the new ARGB_8888 bitmap; its pixels are
		// then replaced by the buffer contents.
		int[] colors = new int[width * height];
		Bitmap newbmp = Bitmap.createBitmap(colors, width, height,
				Bitmap.Config.ARGB_8888);
		newbmp.copyPixelsFromBuffer(bbrgba);

		return newbmp;
	}

	// インスタントカメラ画像補正 JNIラッパーインターフェース
	// 入力
	// 	ctxt:		実行コンテキスト
	//	paramPath:	パラメタファイル配置パス
	// 	mode:		補正モード
	// 	exifData:	Exifデータ
	//	image:		補正対象画像データ(Bitmap.Config.ARGB_8888のみ)
	// 戻り値
	// 	補正後画像データ(新規Bitmap)
	// 例外
	// 	引数不正またはネイティブ処理エラー時にI2FDIA_Exception
	public Bitmap  EnhanceImage(Context ctxt, String paramPath,
			EnhanceMode mode, byte[] exifData, Bitmap image)
			throws I2FDIA_Exception
	{
		int	ret;

		// Check Argument Parameters

		// Path Check
		if (paramPath == null || paramPath.equals(""))
		{
			throw new I2FDIA_Exception(errParamPathEmpty,
					"param Path is NULL or Empty");
		}

		// Only existence is tested, so either a file or a directory passes.
		File	tmpPath = new File(paramPath);
		if (!tmpPath.exists())
		{
			throw new I2FDIA_Exception(errParamPathNoExist,
					"param Path is not exist");
		}

		// EnhanceMode Check
		if ( ( mode.getCode() < 0 )  || ( mode.getCode() >= 10 ) ) {
			// Codes 0 through 9 pass, and every constant falls in that range; a null mode fails
			// earlier, with a NullPointerException at getCode.
			throw new I2FDIA_Exception(errModeNoExist,
					"EnhanceMode is Out of Range");
		}

		// Image Data Check
		if (image == null)
		{
			throw new I2FDIA_Exception(errImageEmpty,
					"Image Data is NULL");
		}

		// Other configs are rejected before the four-byte-per-pixel buffer is built.
		Bitmap.Config type = image.getConfig();
		if (type != Bitmap.Config.ARGB_8888)
		{
			// 画像フォーマットは、Bitmap.Config.ARGB_8888のみ可能
			throw new I2FDIA_Exception(errNotSupportedImage,
					"Unsupported Image");
		}

		int width = image.getWidth();
		int height = image.getHeight();

		// RGBAフォーマットにデータ変換
		ByteBuffer bbrgba = convertImageToRGBA(image);

		int getmode = mode.getCode();

		// The backing array is passed directly. exifData is forwarded unchecked and may be null.
		ret = enhanceImageImpl(ctxt, paramPath, getmode,
				bbrgba.array(), width, height, exifData);
		// The position is rewound so the copy back starts at byte 0.
		bbrgba.position(0);

		if (ret == noError)
		{
            return convertRGBAToImage(bbrgba, width, height, image);
		}

		// A return of 20000 through 29999, such as 20005, is labelled a JNI error. Any other
		// nonzero value, negatives included, is labelled a wrapper error.
		if ((20000 <= ret) && (ret <= 29999))
		{
			throw new I2FDIA_Exception(ret,
					"JNI Error error_cd = " + Integer.toString(ret));
		}

		throw new I2FDIA_Exception(ret,
				"InstaxWrapper Error error_cd = " + Integer.toString(ret));
	}
}
