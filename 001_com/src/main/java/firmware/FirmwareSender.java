/*
 * Runs on its own thread to push a firmware image, given as text records in Intel HEX or Motorola
 * S-record form, to a device over one TCP socket. run() connects with retries and parses every
 * record into one byte buffer, sending a power-off extension command every 10 seconds along the
 * way. It then sends the Complete command, the start offset and padded length, and the data as
 * numbered 1024-byte Write blocks, each retried and checked against its echoed sequence number.
 * Afterwards it sends a status check, sends sendWriteStart(0) on failure or cancel, closes the
 * socket and reports through resultCallback or cancelCallback. All traffic shares the socket and
 * streams that connectSocket sets and closeSocket clears, and the volatile progress field runs 0
 * to 49 while parsing and 50 upward while sending, for getProgress to read from other threads.
 */
package firmware;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.channels.IllegalBlockingModeException;
import java.util.ArrayList;
import java.util.Arrays;

import firmware.PrintEvent.PrintResult;
import firmware.PrintEvent.PrintState;

/**
 * Extends Thread, so the whole transfer runs off the caller's thread once start() is called; the
 * caller learns the outcome only through a HexListener callback and can follow progress through
 * getProgress.
 */
class FirmwareSender extends Thread
{

	/**
	 * Carries one record between run() and readNextChunk: run loads the record text and the
	 * running min/max offsets, readNextChunk widens the offsets and fills outputBytes, and run
	 * copies the results back.
	 */
	private class ChunkState
	{
		long minOffset;
		long maxOffset;
		/**
		 * Data bytes this record placed at the start of outputBytes; it stays zero for records the
		 * parser reports as carrying no data.
		 */
		long bytesRead;
		byte[] outputBytes;
		byte[] recordBytes;
	}

	/**
	 * Builds the unconnected Socket that connectSocket then connects with the configured host,
	 * port and timeout.
	 */
	SocketSession socketFactory = new SocketSession();
	/**
	 * Shared by every send path; connectSocket sets it together with both streams, and closeSocket
	 * clears all three.
	 */
	private Socket socket;
	private BufferedInputStream inStream;
	private BufferedOutputStream outStream;
	private ConnectConfig config;

	/**
	 * Read by the transfer thread before each record, each block and each retry; volatile so a
	 * write from another thread is seen there.
	 */
	private volatile boolean cancelled;
	/**
	 * Command code framed around each Write data block; all other commands use fixed codes inside
	 * their helpers.
	 */
	private short commandCode;
	private int deviceAddress;
	/**
	 * Fixed at 1024 by the constructor; it sizes the record buffers, the Write payload and the
	 * rounding of dataLength.
	 */
	private int blockSize;
	/**
	 * Sleep after a failed data-block attempt in run; retryDelay is the sleep between attempts
	 * inside sendAndReceive.
	 */
	private int reconnectDelay;
	private int retryDelay;
	/**
	 * Parsed data bytes of all records packed back to back in record order from index 0; record
	 * addresses only move minOffset and maxOffset and do not decide where bytes are placed.
	 */
	private byte[] firmwareData;
	/**
	 * One text record per element; run casts each element to String before parsing.
	 */
	private ArrayList records;
	/**
	 * Byte count sent by sendFirmwareInfo and used to size the block loop: totalRead rounded up to
	 * a whole number of blocks.
	 */
	private long dataLength;
	/**
	 * run sets exactly one of hexParser and srecParser from the first record; readNextChunk uses
	 * hexParser when it is set and srecParser otherwise.
	 */
	private IntelHexParser hexParser = null;
	private MotorolaHexParser srecParser = null;
	private HexListener resultCallback;
	/**
	 * Running lowest and highest data address over all records; the Long.MAX_VALUE and 0 start
	 * values let the first data byte replace both.
	 */
	long minOffset;
	long maxOffset;
	/**
	 * 0 to 49 while records are parsed, 50 upward while blocks are sent, 100 after a successful
	 * check, 0 after a failure or cancel.
	 */
	private volatile int progress;
	private HexListener cancelCallback;


	/*
	コンストラクタ
	*/
	FirmwareSender(
			ConnectConfig config,
			int address,
			short command,
			ArrayList<String> record,
			boolean authentication,
			HexListener result_callback)
	{
		// Only stores settings and clears state; no socket is opened until run.
		this.config = config;
		this.firmwareData = null;
		this.records = record;
		this.dataLength = 0;
		this.resultCallback = result_callback;
		this.blockSize = 1024;
		this.commandCode = command;
		this.deviceAddress = address;
		// The sources cross: retryDelay comes from config.retryDelay, while reconnectDelay comes
		// from config.retryWait, the same value closeSocket and connectSocket sleep on.
		this.retryDelay = config.retryDelay;
		this.reconnectDelay = config.retryWait;
		this.progress = 0;
		this.cancelled = false;
		this.cancelCallback = null;

		// Sentinel start values, so any real address is lower than minOffset and at least
		// maxOffset.
		this.minOffset = Long.MAX_VALUE;
		this.maxOffset = 0;
		this.hexParser = null;
		this.srecParser = null;
		this.socket = null;
		this.outStream = null;
		this.inStream = null;
	}


	/**
	 * パワーオフ時間延長
	 * <pre>
	 * Method：extendPowerOffTime
	 * Description：パワーオフ時間を延長する
	 * </pre>
	 * @return PrintEvent
	 */
	private PrintEvent extendPowerOffTime()
	{
		// Frames command 0x00b8, waits for a reply through sendAndReceive and returns the judged
		// result; run calls this between records once 10 seconds have passed.
		PrintEvent printEvent = new PrintEvent();
		PrinterProtocol protocol = new PrinterProtocol();
		byte[] send_data = new byte[12];
		PrintResult return_result = PrintResult.RET_OK;

		// The 12-byte payload is all zero except for a 1 in byte 0.
		Arrays.fill(send_data,(byte)0);

		send_data[0] = 1;

		// Framing
		protocol.buildFrame(this.deviceAddress, (short) 0x00b8, send_data, send_data.length, this.config.jobId);

		// コマンド送信＆レスポンス受信
		return_result = this.sendAndReceive(this.config, protocol);

		// On a transport failure the raw result from sendAndReceive comes back with state ST_BUSY
		// and no reply frame is checked; otherwise the reply is judged with checkResponseFrame(8),
		// where Complete, check and Write start pass 0 and Write replies pass 4.
		if (return_result != PrintResult.RET_OK)
		{
			// 通信異常をセットして戻る
			printEvent.update(PrintState.ST_BUSY, return_result);

			return printEvent;
		}

		// 受信データチェック
		printEvent = protocol.checkResponseFrame(8);

		// 通信エラーならStateを変更する
		if (printEvent.result != PrintResult.RET_OK)
		{
			// 応答のエラー区分のままStateだけ変更
			printEvent.update(PrintState.ST_BUSY, printEvent.result);
		}

		// 成功ルートでは変わらないので更新不要
		return printEvent;
	}



	/**
	 * Write開始
	 * <pre>
	 * Method：sendWriteStart
	 * Description：Write開始コマンドを送信する
	 * </pre>
	 * @param data
	 * @return PrintEvent
	 */
	private PrintEvent sendWriteStart(int data)
	{
		// Frames command 0x00b5 with a 4-byte payload; run calls it with 0 only after a failure or
		// cancel and ignores what it returns.
		PrintEvent printEvent = new PrintEvent();
		PrinterProtocol protocol = new PrinterProtocol();
		byte[] send_data = new byte[4];
		PrintResult return_result = PrintResult.RET_OK;

		send_data[0] = (byte) data;
		send_data[0] = (byte) 0;
		send_data[0] = (byte) 0;
		send_data[0] = (byte) 0;

		// Framing
		protocol.buildFrame(this.deviceAddress, (short) 0x00b5, send_data, send_data.length, this.config.jobId);

		// コマンド送信＆レスポンス受信
		return_result = this.sendAndReceive(this.config, protocol);

		// Unlike the other command helpers, a reply-frame error is returned exactly as
		// checkResponseFrame built it, without its state being forced to ST_BUSY.
		if (return_result != PrintResult.RET_OK)
		{
			// 通信異常をセットして戻る
			printEvent.update(PrintState.ST_BUSY, return_result);

			return printEvent;
		}

		// 受信データチェック
		printEvent = protocol.checkResponseFrame(0);

		// 成功ルートでは変わらないので更新不要
		return printEvent;
	}



	/**
	 * ファームウェア書き込み完了
	 * <pre>
	 * Method：sendCompleteCommand
	 * Description：Complete コマンドを送信する
	 * Complete コマンドの応答を受信して
	 * 戻り値を判定する
	 * </pre>
	 * @return printEvent : 送受信実行結果
	 */
	private PrintEvent sendCompleteCommand()
	{
		// Sends command 0x00bf with an empty payload; run sends it once every record is parsed,
		// before sendFirmwareInfo, and accepts E_FILM_EMPTY or E_COVER_OPEN as success.
		PrintEvent printEvent = new PrintEvent();
		PrinterProtocol protocol = new PrinterProtocol();
		byte[] send_data = new byte[0];
		PrintResult return_result = PrintResult.RET_OK;

		// Framing
		protocol.buildFrame(this.deviceAddress, (short) 0x00bf, send_data, send_data.length, this.config.jobId);

		// コマンド送信＆レスポンス受信
		return_result = this.sendAndReceive(this.config, protocol);

		// Any failure, from transport or from the reply frame, comes back with state ST_BUSY and
		// the result that caused it.
		if (return_result != PrintResult.RET_OK)
		{
			// 通信異常をセットして戻る
			printEvent.update(PrintState.ST_BUSY, return_result);

			return printEvent;
		}

		// 受信データチェック
		printEvent = protocol.checkResponseFrame(0);

		// 通信エラーならStateを変更する
		if (printEvent.result != PrintResult.RET_OK)
		{
			// 応答のエラー区分のままStateだけ変更
			printEvent.update(PrintState.ST_BUSY, printEvent.result);
		}

		// 成功ルートでは変わらないので更新不要

		return printEvent;
	}



	/**
	 * ファームウェア更新モードステータス要求
	 * <pre>
	 * Method：sendCheckCommand
	 * Description：ファームウェア更新モードステータス要求コマンドを送信する
	 * ファームウェア更新モードステータス要求コマンドの応答を受信して
	 * 戻り値を判定する
	 * </pre>
	 * @return PrintEvent
	 */
	private PrintEvent sendCheckCommand()
	{
		// Sends command 0x00a2 with an empty payload after the last data block; any failure comes
		// back with state ST_BUSY, the same as in sendCompleteCommand.
		PrintEvent printEvent = new PrintEvent();
		PrinterProtocol protocol = new PrinterProtocol();
		byte[] send_data = new byte[0];
		PrintResult return_result = PrintResult.RET_OK;

		// Framing
		protocol.buildFrame(this.deviceAddress, (short) 0x00a2, send_data, send_data.length, this.config.jobId);

		// コマンド送信＆レスポンス受信
		return_result = this.sendAndReceive(this.config, protocol);
		if (return_result != PrintResult.RET_OK)
		{
			// 通信異常をセットして戻る
			printEvent.update(PrintState.ST_BUSY, return_result);

			return printEvent;
		}

		// 受信データチェック
		printEvent = protocol.checkResponseFrame(0);

		// 通信エラーならStateを変更する
		if (printEvent.result != PrintResult.RET_OK)
		{
			// 応答のエラー区分のままStateだけ変更
			printEvent.update(PrintState.ST_BUSY, printEvent.result);
		}

		// 成功ルートでは変わらないので更新不要

		return printEvent;
	}


	/**
	 * ファームウェア情報送信
	 * <pre>
	 * Method：sendFirmwareInfo
	 * Description：ファームウェア情報(開始アドレス・サイズ)を送信する
	 * 応答を受信して戻り値を判定する
	 * </pre>
	 * @return PrintEvent : 送受信実行結果
	 */
	private PrintEvent sendFirmwareInfo()
	{

		PrintEvent printEvent = new PrintEvent();
		PrinterProtocol protocol = new PrinterProtocol();
		PrintResult return_result = PrintResult.RET_OK;


		// The payload is minOffset then dataLength, each as its low 32 bits in big-endian order.
		// With minOffset 0x08000000 and dataLength 3072 the bytes are 08 00 00 00 00 00 0C 00. If
		// no record carried data, minOffset is still Long.MAX_VALUE and goes out as FF FF FF FF.
		byte[] send_data = new byte[]
				{
						(byte) ((this.minOffset >> 24) & 0xff),
						(byte) ((this.minOffset >> 16) & 0xff),
						(byte) ((this.minOffset >> 8) & 0xff),
						(byte) ((this.minOffset >> 0) & 0xff),
						(byte) ((this.dataLength >> 24) & 0xff),
						(byte) ((this.dataLength >> 16) & 0xff),
						(byte) ((this.dataLength >> 8) & 0xff),
						(byte) ((this.dataLength >> 0) & 0xff)
				};

		// Framing
		protocol.buildFrame(this.deviceAddress, (short) 0x00a0, send_data, 8, this.config.jobId);

		// コマンド送信＆レスポンス受信
		return_result = this.sendAndReceive(this.config, protocol);
		// In run, a failure here other than E_FILM_EMPTY or E_COVER_OPEN leads to
		// sendWriteStart(0), a close and a report of this result.
		if (return_result != PrintResult.RET_OK)
		{
			// 通信異常をセットして戻る
			printEvent.update(PrintState.ST_BUSY, return_result);
			return printEvent;
		}

		// 受信データチェック
		printEvent = protocol.checkResponseFrame(0);

		// 通信エラーならStateを変更する
		if (printEvent.result != PrintResult.RET_OK)
		{
			// 応答のエラー区分のままStateだけ変更
			printEvent.update(PrintState.ST_BUSY, printEvent.result);
		}

		// 成功ルートでは変わらないので更新不要

		return printEvent;
	}

	/**
	 * ソケットの切断
	 * <pre>
	 * Method：closeSocket
	 * Description：ソケットを切断する
	 * </pre>
	 * @return PrintEvent : 処理実行結果
	 */
	private PrintEvent closeSocket()
	{
		Log.d("thread", "_Close start");

		// Always returns a fresh PrintEvent, because every shutdown or close error is only logged;
		// callers can ignore the result.
		PrintEvent printEvent = new PrintEvent();

		// Does nothing when no socket is open, so calling it twice in a row costs nothing extra.
		if (this.socket != null)
		{
			// Each step has its own try, so a failed output shutdown still lets the input shutdown
			// and the close run; the finally blocks drop the stream references either way.
			try
			{
				if (!this.socket.isOutputShutdown())
				{
					this.socket.shutdownOutput();
				}
			} catch (IOException e)
			{
				DebugLog.write("IOException " + e.getMessage());
				Log.e("_Close.shutdownOutput", "IOException " + e.getMessage());
			} finally
			{
				this.outStream = null;
			}

			try
			{
				if (!this.socket.isInputShutdown())
				{
					this.socket.shutdownInput();
				}

			} catch (IOException e)
			{
				DebugLog.write("IOException " + e.getMessage());
				Log.e("_Close.shutdownOutput", "IOException " + e.getMessage());
			} finally
			{
				this.inStream = null;
			}

			try
			{
				this.socket.close();
			} catch (IOException e)
			{
				DebugLog.write("IOException " + e.getMessage());
				Log.e("_Close.close", "IOException " + e.getMessage());
			} finally
			{
				// The thread sleeps config.retryWait after every close, before socket is cleared,
				// so each close, including those inside retry loops, adds that delay.
				if (this.config.retryWait > 0)
				{
					try
					{
						Thread.sleep(this.config.retryWait);

					} catch (InterruptedException e)
					{
						DebugLog.write("InterruptedException");
						Log.e("SndRcvData", "InterruptedException");

					}
				}

				this.socket = null;
			}
		}

		// 正常終了
		return printEvent;

	}

	/**
	 * サーバーへの接続ハンドリング
	 * <pre>
	 * Method：connectSocket
	 * Description：指定ＩＰに対しての接続を行う
	 * </pre>
	 * @param connectionRequest : 接続要求情報
	 * @return PrintEvent : 送受信実行結果
	 */
	private PrintEvent connectSocket(ConnectConfig connectionRequest)
	{
		Log.d("thread", "_Connect start");

		// On success this PrintEvent is returned exactly as constructed, with no update; run
		// accepts a connection only when it reads state ST_IDLE and result RET_OK.
		PrintEvent printEvent = new PrintEvent();
		// 接続操作
		try
		{
			// ソケットを生成
			this.socket = this.socketFactory.createSocket(connectionRequest);

			// A null socket waits retryWait before E_MAKE_SOCKET is returned, which spaces out the
			// attempts of run's connect loop.
			if(this.socket == null)
			{
				Log.e("_Connect", "CreateSocket");

				// 生成に失敗したら戻り値を変えて戻る
				if (connectionRequest.retryWait > 0)
				{
					try
					{
						Thread.sleep(connectionRequest.retryWait);

					} catch (InterruptedException e)
					{
						DebugLog.write("InterruptedException");
						Log.e("SndRcvData", "InterruptedException");

					}
				}

				this.socket = null;
				printEvent.update(PrintState.ST_BUSY, PrintResult.E_MAKE_SOCKET);

				return printEvent;
			}

			try
			{
				// connect blocks for up to connectTimeout milliseconds; running out raises
				// SocketTimeoutException, handled below as E_MAKE_SOCKET.
				this.socket.connect(new InetSocketAddress(connectionRequest.host, connectionRequest.port), connectionRequest.connectTimeout);

				// If connect returns while the socket is not connected, the reference is dropped
				// after the wait and the untouched PrintEvent is returned.
				if(!this.socket.isConnected())
				{
						if (connectionRequest.retryWait > 0)
						{
							try
							{
								Thread.sleep(connectionRequest.retryWait);

							} catch (InterruptedException e)
							{
								DebugLog.write("InterruptedException");
								Log.e("SndRcvData", "InterruptedException");
							}
						}

					this.socket = null;

					return printEvent;
				}

				try
				{
					// 入出力バッファを設定
					this.inStream = new BufferedInputStream(this.socket.getInputStream());
					this.outStream = new BufferedOutputStream(this.socket.getOutputStream());


					Log.v("connect", "接続成功");

					// 接続完了したので正常終了
					return printEvent;
				} catch(IOException e)
				{
					DebugLog.write("IOException " + e.getMessage());
					Log.e("_Connect", "IOException " + e.getMessage());

					// The socket is shut down and closed here directly, not through closeSocket,
					// so no retryWait sleep follows; an IOException from these calls goes to the
					// IOException catch below and still yields E_CONNECT.
					if (!this.socket.isOutputShutdown())
					{
						this.socket.shutdownOutput();
					}

					this.outStream = null;

					if (!this.socket.isInputShutdown())
					{
						this.socket.shutdownInput();
					}

					this.inStream = null;
					this.socket.close();
					this.socket = null;

					Log.v("_Connect", "接続失敗");

					// 接続に失敗したら戻り値を変えて戻る
					printEvent.update(PrintState.ST_BUSY, PrintResult.E_CONNECT);

					return printEvent;
				}
			} catch(SocketTimeoutException e)
			{
				// SocketTimeoutException and UnknownHostException are subclasses of IOException,
				// so they must stay above the IOException catch to keep their own handling; only
				// the timeout maps to E_MAKE_SOCKET, every other failure to E_CONNECT.
				DebugLog.write("SocketTimeoutException");
				Log.e("_Connect", "SocketTimeOut");

				// 接続に失敗したら戻り値を変えて戻る
				printEvent.update(PrintState.ST_BUSY, PrintResult.E_MAKE_SOCKET);

				return printEvent;
			}catch(IllegalBlockingModeException e)
			{
				DebugLog.write("IllegalBlockingModeException");
				Log.e("_Connect", "IllegalBlockingMode");

				// 接続に失敗したら戻り値を変えて戻る
				printEvent.update(PrintState.ST_BUSY, PrintResult.E_CONNECT);

				return printEvent;
			}catch(IllegalArgumentException e)
			{
				DebugLog.write("IllegalArgumentException");
				Log.e("_Connect", "IllegalArgument");

				// 接続に失敗したら戻り値を変えて戻る
				printEvent.update(PrintState.ST_BUSY, PrintResult.E_CONNECT);

				return printEvent;
			}catch(UnknownHostException e)
			{
				DebugLog.write("UnknownHostException");
				Log.e("_Connect", "UnknownHost");

				// 接続に失敗したら戻り値を変えて戻る
				printEvent.update(PrintState.ST_BUSY, PrintResult.E_CONNECT);

				return printEvent;
			}catch(IOException e)
			{
				DebugLog.write("IOException " + e.getMessage());
				Log.e("_Connect", "IOException " + e.getMessage());

				// 接続に失敗したら戻り値を変えて戻る
				printEvent.update(PrintState.ST_BUSY, PrintResult.E_CONNECT);

				return printEvent;
			}catch (Exception e)
			{
				DebugLog.write("Exception " + e.getMessage());
				Log.e("_Connect", "Exception " + e.getMessage());

				// 接続に失敗したら戻り値を変えて戻る
				printEvent.update(PrintState.ST_BUSY, PrintResult.E_CONNECT);

				return printEvent;
			}
		} catch (IOException e)
		{
			e.printStackTrace();

			DebugLog.write("IOException " + e.getMessage());
			Log.e("_Connect", "IOException " + e.getMessage());

			printEvent.update(PrintState.ST_BUSY, PrintResult.E_CONNECT);

			return printEvent;
		}


	}

	/*
		1レコードを解析して出力バッファへ格納する
		0:正常 -3:データ不正 -1:例外
	*/
	private int readNextChunk(ChunkState chunkState)
	{
		// Scratch array the parser fills for one record; only its first line_length bytes are
		// copied into chunkState.outputBytes.
		byte [] outputBytes = new byte[256];

		try
		{
			int line_length = 0;
			int out_pos = 0;
			Arrays.fill(outputBytes, (byte)0);
			// Reset so that a record yielding no data adds nothing in run's copy loop.
			chunkState.bytesRead = 0;

			// Both branches are the same apart from the parser they call; hexParser wins when it
			// is set.
			if(hexParser != null)
			{
				HexFieldParser.HexLine hex_line = hexParser.new HexLine();
				hex_line.line = chunkState.recordBytes;
				hex_line.address = 0;
				hex_line.data = outputBytes;

				line_length = this.hexParser.parse(hex_line);

				// Parser codes -3, -4 and -5 all become -3, which run treats as
				// E_NOT_FIRMWARE_DATA; -1 and -2 are accepted as records that carry no data bytes.
				if(line_length == -3 || line_length == -5 || line_length == -4)
				{
					return -3;
				}
				else if(line_length == -1 || line_length ==-2)
				{
					return 0;
				}
				else
				{
					// Each byte's address is the record address plus its index and is used only to
					// widen the offsets; the bytes themselves land at the start of outputBytes. A
					// 16-byte record at 0x1000 pulls minOffset down to at most 0x1000 and
					// maxOffset up to at least 0x100F.
					for (int line_pos = 0; line_pos < line_length; line_pos++, out_pos++)
					{
						long out_position = hex_line.address + line_pos;

						if ( out_position < chunkState.minOffset)
						{
							chunkState.minOffset = out_position;
						}

						if (chunkState.maxOffset < out_position)
						{
							chunkState.maxOffset = out_position;
						}

						chunkState.outputBytes[out_pos] = outputBytes[line_pos];
					}

					chunkState.bytesRead += line_length;
					return 0;
				}
			}
			else
			{
				HexFieldParser.HexLine hex_line = srecParser.new HexLine();
				hex_line.line = chunkState.recordBytes;
				hex_line.address = 0;
				hex_line.data = outputBytes;

				line_length = this.srecParser.parse(hex_line);

				if(line_length == -3 || line_length == -5 || line_length == -4)
				{
					return -3;
				}
				else if(line_length == -1 || line_length ==-2)
				{
					return 0;
				}
				else
				{
					for (int line_pos = 0; line_pos < line_length; line_pos++, out_pos++)
					{
						long out_position = hex_line.address + line_pos;

						if ( out_position < chunkState.minOffset)
						{
							chunkState.minOffset = out_position;
						}

						if (chunkState.maxOffset < out_position)
						{
							chunkState.maxOffset = out_position;
						}

						chunkState.outputBytes[out_pos] = outputBytes[line_pos];
					}

					chunkState.bytesRead += line_length;
					return 0;
				}
			}
		}catch(IllegalArgumentException e)
		{
			// Any exception during parsing falls through to -1, which run handles the same way as
			// bad data.
			Log.e("_CreateTxData:%s", e.getMessage());

		}
		catch(Exception e)
		{
			Log.e("_CreateTxData:%s", e.getMessage());
		}

		return -1;
	}


	/**
	 * 送受信処理
	 * <pre>
	 * Method：sendAndReceive
	 * Description：sendAndReceive 送受信処理
	 * 接続要求情報を元にサーバーからのレスポンス情報を受信する
	 * protocolにレスポンス情報をセットして戻る
	 * </pre>
	 * @param connectionRequest : 接続要求情報
	 * @param protocol : 通信パケットクラス
	 * @return PrintResult : 送受信結果
	 */
	private PrintResult sendAndReceive(ConnectConfig connectionRequest,PrinterProtocol protocol)
	{
		Log.d("thread", "_SndRcvData start");

		// Sends the frame already built in protocol and leaves the reply there for the caller's
		// checkResponseFrame; it judges only whether a reply arrived, not its content.
		PrintResult return_result = PrintResult.RET_OK;


		// パラメータ不正チェック
		if(connectionRequest != null && protocol != null)
		{
			// Makes up to retryCount + 1 attempts, so a retryCount of 2 allows three sends.
			for (int i = 0; i <= connectionRequest.retryCount; i++)
			{
				// 送受信状態
				boolean receive_flag = false;

				// When the socket reports it is not connected, it is closed and reopened before
				// the send; the result of connectSocket is not checked here.
				try
				{
					// 接続チェック
					if (!this.socket.isConnected())
					{
						// ソケットを切断
						this.closeSocket();

						Log.d("_SndRcvData", "create socket.");

						// ソケット生成
						this.connectSocket(connectionRequest);
					}

					Log.d("SndRcvData", "write socket.");

					// 送信
					this.outStream.write(protocol.getSendBuffer(), 0, protocol.getSendLength());

					// フラッシュ
					this.outStream.flush();

					Log.d("SndRcvData", "Send Data Success");

					// Polls available() until any byte arrives or readTimeout milliseconds pass;
					// only then does receiveFrame read the whole reply, with the same timeout.
					long watFirstTime = System.currentTimeMillis();

					// 受信データ待ち
					while (true)
					{
						// 取得できたら抜ける
						if (this.inStream.available() != 0)
						{
							protocol.receiveFrame(inStream, connectionRequest.readTimeout);

							Log.d("SndRcvData", "Receive Data Success");

							// 通信成功ステータスをセット
							return_result = PrintResult.RET_OK;
							receive_flag= true;

							break;
						}

						// タイムアウトチェック
						if (System.currentTimeMillis() - watFirstTime >= connectionRequest.readTimeout)
						{
							// A timeout fails this attempt with E_RCV_TIMEOUT after a retryDelay
							// wait here.
							Log.e("SndRcvData", "RcvTimeOut");

							// 通信失敗ステータスをセット
							return_result = PrintResult.E_RCV_TIMEOUT;

							// リトライ待ち
							if (this.retryDelay > 0)
							{
								Log.d("SndRcvData", "Retry Delay");
								Thread.sleep(this.retryDelay);
							}

							break;
						}
					}
				} catch (IOException e)
				{
					DebugLog.write("IOException:" + e.getMessage());
					Log.e("SndRcvData", "IOException:" + e.getMessage());

					// 通信失敗ステータスをセット
					return_result = PrintResult.E_CONNECT;
				}catch (InterruptedException e)
				{
					DebugLog.write("InterruptedException");
					Log.e("SndRcvData", "InterruptedException");

					// 通信失敗ステータスをセット
					return_result = PrintResult.E_CONNECT;
				}
				finally
				{
					// The finally ends the retry loop on a received reply; a failed attempt waits
					// retryDelay before the next one, and the last attempt's result is what gets
					// returned.
					if(receive_flag)
					{
						// 通信成功時は即break
						if(return_result == PrintResult.RET_OK)
						{
							break;
						}

						if(return_result != PrintResult.RET_OK)
						{
							if(this.retryDelay > 0)
							{
								Log.d("SndRcvData", "Retry Delay");
								try
								{
									Thread.sleep(this.retryDelay);
								} catch (InterruptedException e)
								{
									DebugLog.write("InterruptedException");
									Log.e("SndRcvData", "InterruptedException");
								}
							}
						}
					}
					else
					{
						if(return_result != PrintResult.RET_OK)
						{
							if(this.retryDelay > 0)
							{
								Log.d("SndRcvData", "Retry Delay");
								try
								{
									Thread.sleep(this.retryDelay);

								} catch (InterruptedException e)
								{
									DebugLog.write("InterruptedException");
									Log.e("SndRcvData", "InterruptedException");
								}
							}
						}
					}
				}
			}

			Log.d("_SndRcvData", "SndRcvData end");

			return return_result;
		}
		else
		{
			// A null request or protocol fails at once with E_CONNECT and nothing is sent.
			Log.e("_SndRcvData", "NullObject");

			return_result = PrintResult.E_CONNECT;
		}

		Log.d("_SndRcvData", "SndRcvData err end");

		return return_result;
	}

	/* 進捗表示
	   0-49: 送信データ作成の進捗率
	   50-  : 送信の進捗率
	*/
	int getProgress()
	{
		// Read from other threads while run updates it; it ends at 100 on success and at 0 on
		// failure or cancel.
		return this.progress;
	}

	/*
		送受信処理スレッド
	*/
	@Override public void run()
	{
		Log.d("thread", "thread start");

		// r carries the latest outcome and is the object that every callback receives.
		PrintEvent r = new PrintEvent();
		PrinterProtocol protocol = new PrinterProtocol();
		PrintResult return_result = PrintResult.RET_OK;
		ChunkState chunkState = new ChunkState();
		byte[] recordBytes = new byte[this.blockSize];
		byte[] outputBytes = new byte[this.blockSize];


		// Parsing progress starts from 0 even if a previous value is left over.
		this.progress = 0;

		// thread スタート時にキャンセルされていたら
		// キャンセル通知して戻る
		if(this.cancelled && this.cancelCallback != null)
		{
			Log.d("thread","SndFirmwareCanncel");
			r.update(PrintState.ST_IDLE,PrintResult.RET_OK);
			this.cancelCallback.onEvent(r);

			// 終了
			return;
		}

		if(this.config != null)
		{
			// 接続（リトライ回数分）
			for (int i = 0; i <= this.config.retryCount; i++)
			{
				r = this.connectSocket(this.config);

				if (r.state == PrintState.ST_IDLE && r.result == PrintResult.RET_OK)
				{
					// 接続成功なので次の処理へ
					break;
				}
			}
		}
		else
		{
			// 接続情報が無ければ接続不可を返す
			Log.e("thread", "NullObject");
			r.update(PrintState.ST_BUSY, PrintResult.E_CONNECT);
			this.resultCallback.onEvent(r);

			return;
		}

		// 接続成功時のみ以降の処理を行う
		if (r.state == PrintState.ST_IDLE && r.result == PrintResult.RET_OK)
		{
			// GC 強制実行
			System.gc();

			Log.d("thread", "Start Make Send Data");

			// 送信データ用のバイト配列確保
			this.firmwareData = new byte[3072000];

			// 弱参照生成
			new WeakReference<>(this.firmwareData);

			Arrays.fill(this.firmwareData, (byte) 0);

			// Start of the 10-second window for the power-off extension; the window restarts
			// whenever the extension is sent.
			long watFirstTime = System.currentTimeMillis();
			int totalRead = 0;


			// Walks every record once, in order. A cancel seen here, when a cancel callback is
			// set, frees the buffer, closes the socket and reports ST_IDLE and RET_OK through
			// cancelCallback.
			for (int i = 0; i < this.records.size(); i++)
			{
				// キャンセルチェック
				if (this.cancelled && this.cancelCallback != null)
				{
					// バイト配列開放
					this.firmwareData = null;

					// GC 強制実行
					System.gc();

					// ソケットを切断
					this.closeSocket();

					// キャンセル通知したら後はなにもしない
					Log.d("thread","SndFirmwareCanncel");
					r.update(PrintState.ST_IDLE,PrintResult.RET_OK);
					this.cancelCallback.onEvent(r);

					return;
				}


				long watLastTime = System.currentTimeMillis();


				// 10秒ごとにAutoPowerOffTimeの延長を行う
				if ((watLastTime - watFirstTime) >= 10000)
				{
					// Checked once per record, so the extension goes out at the first record after
					// 10000 ms have passed; a 25-second parse sends it twice, near 10 and 20
					// seconds.
					Log.d("thread", "ExtendAutoPowerOffTime");

					r = this.extendPowerOffTime();

					// E_FILM_EMPTY and E_COVER_OPEN are turned into success, as after every
					// command in run; any other failure aborts the transfer with that result.
					if (r.result != PrintResult.RET_OK)
					{
						if (r.result == PrintResult.E_FILM_EMPTY || r.result == PrintResult.E_COVER_OPEN)
						{
							// 用紙切れ・カバー開放は正常扱いで続行
							r.update(PrintState.ST_IDLE, PrintResult.RET_OK);
						} else
						{
							// バイト配列開放
							this.firmwareData = null;

							// GC 強制実行
							System.gc();

							// ソケットを切断
							this.closeSocket();

							this.resultCallback.onEvent(r);

							// 致命的エラーが発生したら抜ける
							return;
						}
					}

					// The window restarts from the time read before the extension was sent, not
					// from when its reply arrived.
					watFirstTime = watLastTime;
				}


				Arrays.fill(recordBytes, (byte) 0);
				Arrays.fill(outputBytes, (byte) 0);
				byte[] lineBytes = ((String) this.records.get(i)).getBytes();


				chunkState.recordBytes = lineBytes;
				chunkState.outputBytes = outputBytes;
				chunkState.bytesRead = 0;
				// The running offsets go into chunkState here and come back at the end of the
				// record, so every record widens the same range.
				chunkState.maxOffset = this.maxOffset;
				chunkState.minOffset = this.minOffset;

				// 先頭文字でフォーマット決定
				// 有効データの最初が"S"ならMotorola_S,":"であればIntelとみなす
				if (i == 0)
				{
					// Only the first record picks the parser: 'S' selects Motorola S-record and
					// ':' selects Intel HEX; anything else ends the transfer with
					// E_NOT_FIRMWARE_DATA. Later records all go through that parser whatever their
					// first character is.
					if (lineBytes[0] == 'S')
					{
						srecParser = new MotorolaHexParser();
						hexParser = null;
					} else if (lineBytes[0] == ':')
					{
						hexParser = new IntelHexParser();
						srecParser = null;
					} else
					{
						r.update(PrintState.ST_BUSY, PrintResult.E_NOT_FIRMWARE_DATA);

						// バイト配列開放
						this.firmwareData = null;

						// GC 強制実行
						System.gc();

						// ソケットを切断
						this.closeSocket();

						this.resultCallback.onEvent(r);
						return;
					}
				}

				if (hexParser != null || srecParser != null)
				{
					// チャンクをバッファに読み込む
					if (this.readNextChunk(chunkState) != 0)
					{
						// A readNextChunk result other than 0, either -3 for bad data or -1 for an
						// exception, ends the transfer as E_NOT_FIRMWARE_DATA.
						r.update(PrintState.ST_BUSY, PrintResult.E_NOT_FIRMWARE_DATA);

						// バイト配列開放
						this.firmwareData = null;

						// GC 強制実行
						System.gc();

						// ソケットを切断
						this.closeSocket();

						this.resultCallback.onEvent(r);
						return;
					}
				} else
				{
					r.update(PrintState.ST_BUSY, PrintResult.E_MEMORY);

					// バイト配列開放
					this.firmwareData = null;

					// GC 強制実行
					System.gc();

					// ソケットを切断
					this.closeSocket();

					this.resultCallback.onEvent(r);

					return;
				}

				// Appends this record's data right after the previous record's, whatever its
				// address: records of 16, 0 and 16 bytes fill indexes 0 to 31.
				for (int j = 0; j < chunkState.bytesRead; j++)
				{
					this.firmwareData[totalRead + j] = chunkState.outputBytes[j];
				}

				totalRead += chunkState.bytesRead;
				this.maxOffset = chunkState.maxOffset;
				this.minOffset = chunkState.minOffset;

				// Half the share of records already done, so it stays within 0 to 49: with 200
				// records, record 100 gives 100*100/200 = 50, halved to 25.
				int percent = (i * 100 / this.records.size()) / 2;


				if (percent <= 49)
				{
					this.progress = percent;

				} else if (percent >= 300)
				{
					// エラー処理
					r.update(PrintState.ST_BUSY, PrintResult.E_MEMORY);

					// バイト配列開放
					this.firmwareData = null;

					// GC 強制実行
					System.gc();

					// ソケットを切断
					this.closeSocket();

					this.resultCallback.onEvent(r);

					return;
				}
			}

			Log.d("sndBobFirmware", "Finish Make Send Data!!");

			// Rounds totalRead up to whole blocks: 2500 bytes give 2048 and then 1024 more, so
			// dataLength is 3072 and the last block carries 572 zero bytes left by the fill at the
			// start; an exact multiple such as 2048 stays as it is.
			this.dataLength = (totalRead / this.blockSize) * this.blockSize;
			if ((totalRead % this.blockSize) != 0)
			{
				this.dataLength += this.blockSize;
			}

			// Compliteコマンド送信
			r = sendCompleteCommand();

			// 用紙切れ・カバー開放はStateだけ正常に戻して次の処理をする
			if (r.result != PrintResult.RET_OK)
			{
				// From here on, E_FILM_EMPTY and E_COVER_OPEN replies are turned into success so
				// the update continues; other failures close the socket and are reported without
				// sendWriteStart.
				if (r.result == PrintResult.E_FILM_EMPTY || r.result == PrintResult.E_COVER_OPEN)
				{
					r.update(PrintState.ST_IDLE, PrintResult.RET_OK);
				} else
				{
					// バイト配列開放
					this.firmwareData = null;

					// GC 強制実行
					System.gc();

					// ソケットを切断
					this.closeSocket();

					this.resultCallback.onEvent(r);
					return;
				}
			}

			// ファームウェア情報送信
			r = sendFirmwareInfo();

			// 用紙切れ・カバー開放はStateだけ正常に戻して次の処理をする
			if (r.result != PrintResult.RET_OK)
			{
				// A firmware info failure other than E_FILM_EMPTY or E_COVER_OPEN sends
				// sendWriteStart(0) before closing and reporting, which a failed Complete command
				// does not.
				if (r.result == PrintResult.E_FILM_EMPTY || r.result == PrintResult.E_COVER_OPEN)
				{
					r.update(PrintState.ST_IDLE, PrintResult.RET_OK);
				} else
				{
						// Writeスタート送信（結果は判定しない）
						sendWriteStart(0);

						// バイト配列開放
						this.firmwareData = null;

						// GC 強制実行
						System.gc();

						// ソケットを切断
						this.closeSocket();

						this.resultCallback.onEvent(r);

						return;

				}
			}

			// 送信成否フラグ
			boolean receive_flag = true;

			// 送信用バッファ（通番 + データブロック）
			byte[] write_buffer = new byte[this.blockSize + Integer.BYTES];
			// Each frame carries 4 sequence bytes and then blockSize data bytes, 1028 bytes in
			// all; with dataLength 3072 the loop sends 3 blocks.
			int blockCount = (int) this.dataLength / this.blockSize;
			// Starts at 0 and moves on only after the device echoes the current number, so a
			// retried block reuses its number.
			int seqno = 0;
			int remain = (int) this.dataLength % this.blockSize;

			// Sending progress starts at 50, right where the parse range ends.
			this.progress = 50;

			// Each pass frames one block once and resends that same frame on every retry.
			for (int i = 0; i < blockCount; i++)
			{
				// キャンセルチェック
				if (this.cancelled)
				{
					Log.d("thread", "SndFirmwareCanncel");

					// ループ終了
					break;
				}

				// Write コマンド フレーミング
				// データブロック 通番(0,1,2,3...)
				write_buffer[0] = (byte) ((seqno >> 24) & 0x00ff);
				// seqno is written big-endian: 258 becomes 00 00 01 02.
				write_buffer[1] = (byte) ((seqno >> 16) & 0x00ff);
				write_buffer[2] = (byte) ((seqno >> 8) & 0x00ff);
				write_buffer[3] = (byte) ((seqno & 0x00ff));

				// データブロック コピー
				System.arraycopy(this.firmwareData, (i * this.blockSize), write_buffer, Integer.BYTES, this.blockSize);

				// フレーミング
				protocol.buildFrame(this.deviceAddress, this.commandCode, write_buffer, this.blockSize + Integer.BYTES, this.config.jobId);

				// ブロック送信結果
				PrintResult block_result = null;

				// リトライ分だけダウンロード
				for (int j = 0; j <= this.config.retryCount; j++)
				{
					// キャンセルチェック
					if (this.cancelled)
					{
						// Cancel stops the retries; block_result then stays null and takes the
						// value of return_result below.
						Log.d("thread", "SndFirmwareCanncel");

						// ループ終了
						break;
					}

					// 接続チェック
					if (!this.socket.isConnected())
					{
						// ソケットを切断
						closeSocket();

						// 接続
						r = this.connectSocket(this.config);

						// 再接続失敗？
						if (!(r.state == PrintState.ST_IDLE && r.result == PrintResult.RET_OK))
						{
							// A failed reconnect uses up an attempt and skips the send; no
							// reconnectDelay is taken because this continue is outside the try
							// whose finally sleeps.
							Log.e("thread", "_Connect Error:" + r.result.toString());
							return_result = PrintResult.E_CONNECT;

							continue;
						}
					}

					try
					{
						// 送信
						this.outStream.write(protocol.getSendBuffer(), 0, protocol.getSendLength());

						// フラッシュ
						this.outStream.flush();

						// The send and the wait follow sendAndReceive, but the reply is also
						// checked here for status and sequence number.
						long waitTime = System.currentTimeMillis();
						PrintResult result;

						// 受信データ待ち
						while (true)
						{
							if (this.inStream.available() != 0)
							{
								protocol.receiveFrame(inStream, this.config.readTimeout);

								// 判定
								r = protocol.checkResponseFrame(4);
								// A reply passes only if its status is OK, film empty or cover
								// open, and the 4-byte number at payload 0 equals seqno. A mismatch fails
								// this attempt even when the status was accepted.
								PrintResult response = r.result;
								result = PrintResult.RET_OK;

								if (response != PrintResult.RET_OK)
								{
									if (response == PrintResult.E_FILM_EMPTY || response == PrintResult.E_COVER_OPEN)
									{
										// 用紙切れ・カバー開放は正常扱い
										r.update(PrintState.ST_IDLE, PrintResult.RET_OK);
									} else
									{
										// 応答エラー
										receive_flag = false;
										// A rejected status ends the wait at once, and the
										// sequence check is skipped for this reply.
										r.update(PrintState.ST_BUSY, response);
										Log.e("thread", "Response Error:" + r.result.toString());
										result = PrintResult.E_RCV_FRAME;
										break;
									}
								}

								// シーケンス番号チェック
								if (protocol.getInt(0) != seqno)
								{
									receive_flag = false;
									result = PrintResult.E_RCV_FRAME;
									r.update(PrintState.ST_BUSY, result);
									Log.e("thread", "Sequence Error:" + String.valueOf(seqno));
								}

								break;
							}

							// タイムアウトチェック
							if (System.currentTimeMillis() - waitTime >= this.config.readTimeout)
							{
								// No reply within readTimeout fails this attempt with
								// E_RCV_TIMEOUT.
								result = PrintResult.E_RCV_TIMEOUT;
								break;
							}
						}

						if (result == PrintResult.RET_OK)
						{
							// 正常受信なので次のブロックへ
							receive_flag = true;
							// Success records block_result and leaves the retry loop; other
							// results stay in return_result for the case where retries run out.
							block_result = result;
							break;
						}

						receive_flag = false;
						return_result = result;
					} catch (IndexOutOfBoundsException e)
					{
						// An exception while sending or receiving fails the attempt and marks r as
						// E_CONNECT; return_result keeps its previous value.
						DebugLog.write("IndexOutOfBoundsException " + e.getMessage());
						Log.e("thread", "IndexOutOfBoundsException " + e.getMessage());
						r.update(PrintState.ST_BUSY, PrintResult.E_CONNECT);
						receive_flag = false;

					} catch (IOException e)
					{
						DebugLog.write("IOException " + e.getMessage());
						Log.e("thread", "IOException " + e.getMessage());
						r.update(PrintState.ST_BUSY, PrintResult.E_CONNECT);
						receive_flag = false;

					} catch (NullPointerException e)
					{
						DebugLog.write("NullPointerException " + e.getMessage());
						Log.e("thread", "NullPointerException " + e.getMessage());
						r.update(PrintState.ST_BUSY, PrintResult.E_CONNECT);
						receive_flag = false;
					} finally
					{
						// 失敗時は再接続待ち
						if (!receive_flag && this.reconnectDelay > 0)
						{
							// Every failed attempt, exceptions included, sleeps reconnectDelay
							// before the next try.
							Log.d("thread", "Reconnect Delay");
							try
							{
								Thread.sleep(this.reconnectDelay);
							} catch (InterruptedException e)
							{
								DebugLog.write("InterruptedException");
								Log.e("thread", "InterruptedException");
							}
						}
					}
				}

				// リトライ切れ又はキャンセル時は直前の結果を引き継ぐ
				if (block_result == null)
				{
					block_result = return_result;
				}

				if (block_result == PrintResult.RET_OK)
				{
					// The next block needs the next number, so seqno advances only here.
					seqno++;

					// 進捗表示
					int percent;
					// The percentage is added to a fixed 50. With blockCount 3 the values are 50,
					// 66 and then 83.
					if (remain > 0)
					{
						percent = 50 + i * 100 / (blockCount + 1) / 2;
					} else
					{
						percent = 50 + i * 100 / blockCount / 2;
					}

					// Progress stays below 99 while blocks go out, and 100 is set only after the
					// check command. With blockCount 50, the last block computes 50 + 4900/50/2 =
					// 99, which skips the update and leaves 98.
					if (percent < 99)
					{
						this.progress = percent;
						return_result = block_result;
						continue;
					}

					if (percent < 300)
					{
						return_result = block_result;
						continue;
					}

					r.update(PrintState.ST_BUSY, PrintResult.E_MEMORY);
				} else
				{
					// A failed block stops the loop; r carries the failure, and receive_flag false
					// leads to sendWriteStart and the failure report.
					r.update(PrintState.ST_BUSY, block_result);
					Log.e("thread", "SndRcvData Error:" + block_result.toString());
				}

				return_result = block_result;
				receive_flag = false;
				break;
			}

			// 残りのデータがあるならば、最後にそれを送信
			if (receive_flag && remain > 0 && !this.cancelled)
			{
				// Clears the buffer so that the bytes after remain are zero, then frames a full
				// blockSize payload like the other blocks.
				Arrays.fill(write_buffer, (byte) 0);

				// Write コマンド フレーミング
				// データブロック 通番(0,1,2,3...)
				write_buffer[0] = (byte) ((seqno >> 24) & 0x00ff);
				write_buffer[1] = (byte) ((seqno >> 16) & 0x00ff);
				write_buffer[2] = (byte) ((seqno >> 8) & 0x00ff);
				write_buffer[3] = (byte) ((seqno & 0x00ff));

				// データブロック コピー
				System.arraycopy(this.firmwareData, (blockCount * this.blockSize), write_buffer, 4, remain);

				// フレーミング（ブロックサイズ分を送信）
				protocol.buildFrame(this.deviceAddress, this.commandCode, write_buffer, this.blockSize + Integer.BYTES, this.config.jobId);

				// ブロック送信結果
				PrintResult block_result = null;

				// リトライ分だけダウンロード
				for (int j = 0; j <= this.config.retryCount; j++)
				{
					// キャンセルチェック
					if (this.cancelled)
					{
						// Same retry rules as the main block loop, except that only IOException is
						// caught in this one.
						Log.d("thread", "SndFirmwareCanncel");
						break;
					}

					// 接続チェック
					if (!this.socket.isConnected())
					{
						// ソケットを切断
						closeSocket();

						// 接続
						r = this.connectSocket(this.config);

						// 再接続失敗？
						if (!(r.state == PrintState.ST_IDLE && r.result == PrintResult.RET_OK))
						{
							Log.e("thread", "_Connect Error:" + r.result.toString());
							return_result = PrintResult.E_CONNECT;

							continue;
						}
					}


					try
					{
						// 送信
						this.outStream.write(protocol.getSendBuffer(), 0, protocol.getSendLength());

						// フラッシュ
						this.outStream.flush();

						long waitTime = System.currentTimeMillis();
						PrintResult result;

						// 受信データ待ち
						while (true)
						{
							if (this.inStream.available() != 0)
							{

								protocol.receiveFrame(inStream, this.config.readTimeout);

								// 判定
								r = protocol.checkResponseFrame(4);
								PrintResult response = r.result;
								result = PrintResult.RET_OK;

								if (response != PrintResult.RET_OK)
								{
									if (response == PrintResult.E_FILM_EMPTY || response == PrintResult.E_COVER_OPEN)
									{
										// 用紙切れ・カバー開放は正常扱い
										r.update(PrintState.ST_IDLE, PrintResult.RET_OK);
									} else
									{
										// 応答エラー
										receive_flag = false;
										r.update(PrintState.ST_BUSY, response);
										Log.e("thread", "Response Error:" + r.result.toString());
										result = PrintResult.E_RCV_FRAME;
										break;
									}
								}

								// シーケンス番号チェック
								if (protocol.getInt(0) != seqno)
								{
									receive_flag = false;
									result = PrintResult.E_RCV_FRAME;
									r.update(PrintState.ST_BUSY, result);
									Log.e("thread", "Sequence Error:" + String.valueOf(seqno));
								}

								break;
							}

							// タイムアウトチェック
							if (System.currentTimeMillis() - waitTime >= this.config.readTimeout)
							{
								Log.e("SndRcvData", "RcvTimeOut");
								result = PrintResult.E_RCV_TIMEOUT;
								break;
							}
						}

						if (result == PrintResult.RET_OK)
						{
							receive_flag = true;
							block_result = result;
							break;
						}

						receive_flag = false;
						return_result = result;
					} catch (IOException e)
					{
						DebugLog.write("IOException " + e.getMessage());
						Log.e("thread", "IOException " + e.getMessage());
						r.update(PrintState.ST_BUSY, PrintResult.E_CONNECT);
						receive_flag = false;

					} finally
					{
						// 失敗時は再接続待ち
						if (!receive_flag && this.reconnectDelay > 0)
						{
							Log.d("thread", "Reconnect Delay");
							try
							{
								Thread.sleep(this.reconnectDelay);
							} catch (InterruptedException e)
							{
								DebugLog.write("InterruptedException");
								Log.e("thread", "InterruptedException");
							}
						}
					}
				}

				// リトライ切れ又はキャンセル時は直前の結果を引き継ぐ
				if (block_result == null)
				{
					block_result = return_result;
				}

				if (block_result != PrintResult.RET_OK)
				{
					// A failed final block marks the transfer as failed, so no check command
					// follows.
					r.update(PrintState.ST_BUSY, block_result);
					Log.e("thread", "SndRcvData Error:" + block_result.toString());
					receive_flag = false;
				}
			}

			// バイト配列開放
			this.firmwareData = null;

			// GC 強制実行
			System.gc();

			// ファームウェア更新モードステータス確認
			if (receive_flag && !this.cancelled)
			{
				// The status check runs only when every block succeeded and no cancel happened.
				r = sendCheckCommand();

				if (r.result != PrintResult.RET_OK)
				{
					if (r.result == PrintResult.E_FILM_EMPTY || r.result == PrintResult.E_COVER_OPEN)
					{
						r.update(PrintState.ST_IDLE, PrintResult.RET_OK);
					} else
					{
						// Any other failure of the check turns the whole transfer into a failure.
						receive_flag = false;
					}
				}
			}

			// 失敗又はキャンセル時はWriteスタート送信（結果は判定しない）
			if (!receive_flag || this.cancelled)
			{
				// sendWriteStart(0) follows every failure or cancel in the block phase, and its
				// result is ignored.
				sendWriteStart(0);
			}

			// ソケットを切断
			this.closeSocket();

			// キャンセル
			if (this.cancelled && this.cancelCallback != null)
			{
				// With a cancel callback set, a cancel is reported as ST_IDLE and RET_OK through
				// cancelCallback instead of resultCallback; without one, control falls through to
				// the report below.
				this.progress = 0;

				// キャンセル通知したら後はなにもしない
				r.update(PrintState.ST_IDLE, PrintResult.RET_OK);

				this.cancelCallback.onEvent(r);

				Log.d("thread", "SndImageCanncel");

				return;
			}

			// 結果通知
			if (receive_flag)
			{
				// Success is reported as ST_IDLE and RET_OK; on failure r keeps the last failing
				// state and result, and progress drops to 0.
				this.progress = 100;
				r.update(PrintState.ST_IDLE, PrintResult.RET_OK);
			} else
			{
				this.progress = 0;
			}

			this.resultCallback.onEvent(r);

			Log.d("thread", "thread end");
		}
		else
		{
			// 接続失敗を通知
			this.resultCallback.onEvent(r);
		}

	}
}
