/*
 * Wraps a native image-enhancement routine. The static block loads the native libraries once, when
 * the class is initialised, and loads a smaller set on 64-bit ABIs. The only public entry point is
 * enhance, which validates its arguments and copies the ARGB_8888 bitmap's pixels into a heap byte
 * array. It passes that array to the native call, and on a zero return builds a new bitmap from
 * the same array, so the native side writes its result in place. Non-zero returns become
 * I2FDIA_Exception.
 */
package com.elsadex.instaxshare.i2fdia;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import jni.I2fdiaInstaxWrapper;

/**
 * ネイティブライブラリを用いてイメージ編集処理を行うクラス。
 */
public class ImageEnhancement {

	/* 64bit端末では fdiaprofilemgr のみを読み込み、それ以外の端末では32bit用のライブラリ一式を読み込む。 */
    static {
        // The check matches any ABI string that contains "64", such as arm64-v8a or x86_64, in
        // either the primary or the secondary ABI.
        if (Build.CPU_ABI.contains("64") || Build.CPU_ABI2.contains("64")) {
            I2fdiaInstaxWrapper.loadLibrary("fdiaprofilemgr");
        } else {
            I2fdiaInstaxWrapper.loadLibrary("fdiatool");
            I2fdiaInstaxWrapper.loadLibrary("fdiabase");
            I2fdiaInstaxWrapper.loadLibrary("fdiaprofile");
            I2fdiaInstaxWrapper.loadLibrary("fdiaprofileex");
            I2fdiaInstaxWrapper.loadLibrary("fdiapreference");
            I2fdiaInstaxWrapper.loadLibrary("fdiafile");
            I2fdiaInstaxWrapper.loadLibrary("fdiaconv");
            I2fdiaInstaxWrapper.loadLibrary("fdiaprofilemgr");
            I2fdiaInstaxWrapper.loadLibrary("fdiasetup");
            I2fdiaInstaxWrapper.loadLibrary("i2fdiawrapper");
        }
        // These four libraries load on every device, after the ABI-specific set above.
        I2fdiaInstaxWrapper.loadLibrary("iconv");
        I2fdiaInstaxWrapper.loadLibrary("ffaipii");
        I2fdiaInstaxWrapper.loadLibrary("i2fdiainstaxwrapper");
        I2fdiaInstaxWrapper.loadLibrary("jnii2fdiainstaxwrapper");
    }

    /**
     * uncompressされたBitmapオブジェクトをByteBufferに変換する。
     * @param bitmap - Bitmapオブジェクト
     * @return 変換後のByteBufferオブジェクト
     */
    private ByteBuffer toByteBuffer(Bitmap bitmap) {
        // Four bytes per pixel matches ARGB_8888, which enhance requires; a 100x50 bitmap gives a
        // 20000-byte buffer. allocate returns a heap buffer, so array() later exposes the same
        // storage.
        ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getWidth() * bitmap.getHeight() * 4);
        // copyPixelsToBuffer advances the position to the end of the copied data, so it is rewound
        // to 0 before the buffer is returned.
        bitmap.copyPixelsToBuffer(byteBuffer);
        ((Buffer) byteBuffer).position(0);
        return byteBuffer;
    }

    /**
     * ByteBufferをBitmapオブジェクトに変換する。
     * @param byteBuffer - ByteBufferオブジェクト
     * @param width - 出力対象のBitmapオブジェクトの幅
     * @param height - 出力対象のBitmapオブジェクトの高さ
     * @param orgBitmap - 元のBitmapオブジェクト（未使用）
     * @return 変換後のBitmapオブジェクト
     */
    private Bitmap toBitmap(ByteBuffer byteBuffer, int width, int height, Bitmap orgBitmap) {
        // The int array only sizes the new bitmap; its pixels are then overwritten from the
        // buffer, which must be at position 0 and hold width*height*4 bytes.
        Bitmap bitmap = Bitmap.createBitmap(new int[width * height], width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(byteBuffer);
        return bitmap;
    }

    /**
     * ネイティブのイメージ編集処理を呼び出すためのJNIメソッドを実行する。
     * @param context - コンテキスト
     * @param libPath - パス
     * @param enVal - イメージ編集モード
     * @param pixelAry - イメージデータの配列
     * @param width - イメージデータの幅
     * @param height - イメージデータの高さ
     * @param filmConfig - フィルム構成
     * @return ネイティブ側からの戻り値
     */
    private int enhanceImageImpl(Context context, String libPath, int enVal, byte[] pixelAry, int width, int height, byte[] filmConfig) {
        return I2fdiaInstaxWrapper.enhanceImageImpl(context, libPath, enVal, pixelAry, width, height, filmConfig);
    }

    public Bitmap enhance(Context context, String path, EnhanceMode enhanceMode, byte[] filmConfig, Bitmap bitmap) throws I2FDIA_Exception {

        // Checks run in a fixed order, so only the first failing one is reported, with codes 30001
        // to 30005.
        if(path == null || path.equals("")){
            throw new I2FDIA_Exception(30001, "param Path is NULL or Empty");
        }else if(!new File(path).exists()){
            throw new I2FDIA_Exception(30002, "param Path is not exist");
        }else if(enhanceMode.getValue() < 0 || enhanceMode.getValue() >= 10){
            throw new I2FDIA_Exception(30003, "EnhanceMode is Out of Range");
        }else if(bitmap == null){
            throw new I2FDIA_Exception(30004, "Image Data is NULL");
        }else if(bitmap.getConfig() != Bitmap.Config.ARGB_8888){
            throw new I2FDIA_Exception(30005, "Unsupported Image");
        }

        // イメージデータをInstaxWrapperで変換する
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int error_cd;
        ByteBuffer byteBuffer = toByteBuffer(bitmap);
        // byteBuffer.array() is the buffer's backing array, so any pixels the native call writes
        // into pixelAry are visible through byteBuffer afterwards.
        error_cd = enhanceImageImpl(context, path, enhanceMode.getValue(), byteBuffer.array(), width, height, filmConfig);
        ((Buffer) byteBuffer).position(0);

        // Zero means success; the rewound buffer now holds the enhanced pixels at the original
        // width and height.
        if (error_cd == 0) {
            return toBitmap(byteBuffer, width, height, bitmap);
        }

        // 変換処理に失敗した場合は JNI Error または InstaxWrapper Error
        if (20000 <= error_cd && error_cd <= 29999) {
            // Codes from 20000 to 29999 inclusive are reported as JNI errors; any other non-zero
            // code, negatives included, is reported as a wrapper error.
            throw new I2FDIA_Exception(error_cd, "JNI Error error_cd = " + Integer.toString(error_cd));
        } else {
            throw new I2FDIA_Exception(error_cd, "InstaxWrapper Error error_cd = " + Integer.toString(error_cd));
        }
    }
}
