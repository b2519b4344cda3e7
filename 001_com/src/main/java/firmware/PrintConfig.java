/*
 * Settings for a print operation, defaulting to 16 retries, a 500 ms retry interval and a 15000 ms
 * result timeout.
 */
package firmware;

public class PrintConfig {
	/**
	 * 動作フラグ
	 */
	public int flags;

	/**
	 * 印刷動作モード
	 */
	public int mode;

	/**
	 * 印刷枚数
	 */
	public int copies;

	/**
	 * リトライ動作間隔
	 */
	public int intervalMs;

	/**
	 * リトライ回数
	 */
	public int retryCount;

	/**
	 * 動作結果待機タイムアウト
	 */
	public int timeoutMs;

	public int reserved;

	/**
	 * 印刷設定を初期化する
	 *
	 */
	public PrintConfig() {
		retryCount = 16;
		timeoutMs = 15000;
		flags = 0;
		mode = 0;
		intervalMs = 500;
		copies = 0;
		reserved = 0;
	}
}
