package firmware;

/**
 * Plain field holder; maxValue starts at 0xFFFF and lineCount at 10, every other counter at zero.
 */
public class PrinterStatus {

	/**
	 * フレーム水平オフセット
	 */
	int hoffset;
	/**
	 * プリントデータ最大値
	 */
	public int maxValue = 0xFFFF;
	/**
	 * プリントデータ送信サイズ(バイト)
	 */
	public int sent = 0;
	/**
	 * プリントデータ再送回数
	 */
	int retries = 0;
	/**
	 * 印刷時モータ速度
	 */
	public int speed = 0;
	/**
	 * 印刷枚数
	 */
	public int paperCount = 0;
	/**
	 * リボン残量
	 */
	public int ribbonLevel = 0;
	/**
	 * プリンタ温度
	 */
	public int headTemp = 0;
	/**
	 * プリンタ一時停止
	 */
	public boolean paused = false;
	/**
	 * スプールデータ行数
	 */
	int lineCount = 10;
	/**
	 * プリンタメッセージ
	 */
	public String message = "";
	/**
	 * エラーコード
	 */
	int errorCode = 0;
	/**
	 * ページ番号
	 */
	int pageCount = 0;
	/**
	 * インク残量
	 */
	public int inkLevel = 0;
	/**
	 * 排紙枚数
	 */
	public int feedCount = 0;
	/**
	 * カット枚数
	 */
	public int cutCount = 0;
	/**
	 * ジャム回数
	 */
	public int jamCount = 0;
	/**
	 * プリント時プリンタモード
	 */
	int mode = 0;
	/**
	 * 行数
	 */
	int rowIndex = 0;
	/**
	 * 列数
	 */
	int columnIndex = 0;
	/**
	 * 点数
	 */
	int dotCount = 0;
	/**
	 * データサイズ
	 */
	long byteCount = 0;
	/**
	 * フレーム最大幅
	 */
	int widthValue = 0;
	/**
	 * フレーム最大高
	 */
	int heightValue = 0;
	/**
	 * X座標試験
	 */
	int xPos = 0;
	/**
	 * Y座標試験
	 */
	int yPos = 0;
	/**
	 * Z座標試験
	 */
	int zPos = 0;
	/**
	 * ドットもしくはグラフィックスのビットマップの幅
	 */
	int pixelCount = 0;
	/**
	 * 点や行送り量の調整
	 */
	int lineStep = 0;
	/**
	 * 行ごとの送り量の調整
	 */
	int rowStep = 0;
	/**
	 * 点密度のモード調整
	 */
	int dotStep = 0;
	/**
	 * ドライバ温度
	 */
	int driverTemp = 0;
	/**
	 * モータ温度
	 */
	int motorTemp = 0;
	/**
	 * カッタージャム
	 */
	int cutterJam = 0;
	/**
	 * ファームウエア未書込み
	 */
	public int flagA = 0;
	/**
	 * ファームウエア書換え回数
	 */
	public int flagB = 0;
	/**
	 * ファームウエア書込み番号
	 */
	public int flagC = 0;
	/**
	 * ファームウエア書込みリトライ回数
	 */
	public int gamma = 0;

}
