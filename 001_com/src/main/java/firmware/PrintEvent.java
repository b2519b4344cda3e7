/*
 * Snapshot of printer state and the result of the last operation, delivered through
 * HexListener.onEvent. A new event starts idle with RET_OK. Because update is package-private,
 * only classes in this package can change both fields through it.
 */
package firmware;

public class PrintEvent {

	public enum PrintState {

		ST_IDLE("ST_IDLE"), // アイドル状態
		ST_PRINT("ST_PRINT"), // 印刷動作中
		ST_BUSY("ST_BUSY"), // 印刷準備オープン中
		ST_UPDATE("ST_UPDATE"); // ファームウエア更新中

		/**
		 * Each label matches its constant's name, so toString returns the same text as name().
		 */
		private String label;

		PrintState(String label) {
			this.label = label;
		}

		public String toString() {
			return label;
		}
	}

	public enum PrintResult {

		/**
		 * RET_ values mean success or a print still running, and E_ values mean failures.
		 */
		RET_OK("RET_OK"), // 正常に動作終了
		RET_HOLD("RET_HOLD"), // 印刷動作中である
		E_NOT_INITIALIZE("E_NOT_INITIALIZE"), // 印刷準備が行われていない
		E_NOT_FOUND("E_NOT_FOUND"), // 指定プリンタが見つからない
		E_CONNECT("E_CONNECT"), // 接続に失敗している
		E_MAKE_SOCKET("E_MAKE_SOCKET"), // ソケット作成に失敗している
		E_SND_TIMEOUT("E_SND_TIMEOUT"), // 送信タイムアウト
		E_RCV_TIMEOUT("E_RCV_TIMEOUT"), // 受信タイムアウト
		E_RCV_FRAME("E_RCV_FRAME"), // 受信でエラーが発生
		E_MEMORY("E_MEMORY"), // プリンタメモリ不足でエラー発生
		E_FILM_EMPTY("E_FILM_EMPTY"), // フィルムなし
		E_BATTERY_EMPTY("E_BATTERY_EMPTY"), // バッテリ無し
		E_CAM_POINT("E_CAM_POINT"), // カムポイント検出エラー
		E_MOTOR("E_MOTOR"), // モーターエラー
		E_IMAGE_SIZE_OVER("E_IMAGE_SIZE_OVER"), // イメージデータサイズオーバー
		E_NOT_IMAGE_DATA("E_NOT_IMAGE_DATA"), // イメージデータではない
		E_OTHER_USED("E_OTHER_USED"), // 他で使用中
		E_PRINTING("E_PRINTING"), // 印刷中
		E_COVER_OPEN("E_COVER_OPEN"), // カバーオープン中
		E_EJECTING("E_EJECTING"), // 排出処理中
		E_TESTING("E_TESTING"), // テスト印刷動作中
		E_PI_SENSOR("E_PI_SENSOR"), // PIセンサ位置異常
		E_INVALID_PASS("E_INVALID_PASS"), // 解除無効パス
		E_UNMATCH_PASS("E_UNMATCH_PASS"), // パス不一致
		E_CHARGE("E_CHARGE"), // バッテリー作動中
		E_NOT_SUPPORTED("E_NOT_SUPPORTED"), // 未対応指定
		E_NOT_FIRMWARE_DATA("E_NOT_FIRMWARE_DATA"), // ファームウエア更新ファイルでない
		E_FWUPDATE_FAIL("E_FWUPDATE_FAIL"), // ファームウエア更新失敗
		E_FWUPDATING("E_FWUPDATING"); // ファームウエア更新中

		private String label;

		PrintResult(String label) {
			this.label = label;
		}

		public String toString() {
			return label;
		}

	}

	public PrintState state;

	public PrintResult result;

	public PrintEvent() {
		result = PrintResult.RET_OK;
		state = PrintState.ST_IDLE;
	}

	/**
	 * The fields are public as well, so code outside the package can still assign them directly.
	 */
	void update(PrintState state, PrintResult result) {
		this.state = state;
		this.result = result;
	}

};
