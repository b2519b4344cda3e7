/*
 * Runs a firmware flash job against a networked device on its own thread. run opens a TCP
 * connection through SocketSession and sends one frame carrying the configured command and
 * address. It waits out hold replies, then sends the flash-program request and reports the outcome
 * as a PrintEvent. The socket and its two streams are fields shared by connect, closeSocket,
 * sendAndReceive and run, so each exchange reuses one connection and reconnects when the socket
 * reports it is not connected. Once connected, run closes the socket before it hands the final
 * event to listener, or to cancelListener when cancelled is set and cancelListener is not null.
 */
package firmware;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.channels.IllegalBlockingModeException;

import firmware.PrintEvent.PrintResult;
import firmware.PrintEvent.PrintState;

/**
 * FlashROM書込みのための通信スレッド
 */
public class FlashRomThread extends Thread {

    /**
     * Supplies host, port, timeouts, retry count and jobId to every frame and connection, and
     * receives the request number that flashProgram reads from the device reply into
     * params.status.
     */
    private ConnectConfig params;           // 接続パラメータ
    /**
     * Moves through 0, 25, 50 (while the device holds), 75 and 100 as run advances, and is reset
     * to 0 on failure or cancel.
     */
    private int progress;                   // 進捗%
    /**
     * Volatile so each read in run sees a write made on another thread; run checks it before
     * sending, on each retry, while polling for a reply, before flashing and before notifying.
     */
    private volatile boolean cancelled;    // キャンセルされたか
    /**
     * Set to true by run just before flashProgram is called, and never reset in this class.
     */
    private volatile boolean programming;  // 書込み中か

    /**
     * Created and connected by connect and set back to null by closeSocket; sendAndReceive and run
     * reconnect when isConnected returns false.
     */
    private Socket socket;                  // ソケット
    private OutputStream output;            // 出力ストリーム
    private InputStream input;              // 入力ストリーム

    /**
     * Receives the final event of every run that is not cancelled, including a failed initial
     * connection.
     */
    private HexListener listener;          // イベントリスナ
    /**
     * Stays null unless assigned elsewhere; cancel handling in run only takes effect while this is
     * non-null.
     */
    private HexListener cancelListener;   // キャンセルイベントリスナ
    /**
     * Copied from params.retryWait, the same value connect and closeSocket sleep on, and waited in
     * run after a failed command attempt.
     */
    private int reconnectDelay;             // リトライ待ち時間
    /**
     * Copied from params.retryDelay and waited by sendAndReceive after a failed exchange.
     */
    private int retryDelay;                 // リトライ待ち時間
    /**
     * Milliseconds run sleeps after each hold reply before it waits for the next reply.
     */
    private int holdDelay;					// 保留待ち時間
    private int address;                    // アドレス
    private short command;                  // コマンド

    /**
     * Builds the unconnected socket used by connect; a null return is treated as a socket-creation
     * failure.
     */
    SocketSession socketFactory = new SocketSession();

    /**
     * コンストラクタ
     * @param param             ConnectConfig
     * @param adr               アドレス
     * @param cmd               コマンド
     * @param handler           イベントハンドラー
     */
    FlashRomThread(ConnectConfig param, int adr, short cmd, HexListener handler) {

        // 接続パラメータ設定
        params = param;

        // イベントハンドラ設定
        listener = handler;
        progress = 0;
        cancelled = false;
        cancelListener = null;

        // コマンド設定
        command = cmd;
        address = adr;

        // リトライ間隔設定
        retryDelay = params.retryDelay;
        reconnectDelay = params.retryWait;

        // 保留待ち時間
        holdDelay = 5000;

        // フィールド初期化
        socket = null;
        output = null;
        input = null;
        programming = false;
    }

    /**
     * Sends the flash-program request, command code 167 with no parameter bytes, over the already
     * open connection via sendAndReceive. A transport failure is returned as ST_BUSY with the
     * sendAndReceive result. Otherwise the reply is checked with argument 4, unlike the 0 used by
     * queryStatus and run. E_FILM_EMPTY and E_COVER_OPEN are returned unchanged, and run then
     * turns them into success.
     */
    private PrintEvent flashProgram()
    {
        Log.d("thread","FlashRomProgram start");
        PrintEvent event = new PrintEvent();
        PrinterProtocol protocol = new PrinterProtocol();
        byte pParam[] = {};
        PrintResult r = PrintResult.RET_OK;

        // The empty array with length 0 makes this frame carry no parameter bytes.
        protocol.buildFrame(address, (short) 167, pParam, 0, params.jobId);
        r = sendAndReceive(params, protocol);
        if( r != PrintResult.RET_OK) {
            event.update(PrintState.ST_BUSY,r);
            Log.d("thread","FlashRomProgram err");
            return event;
        }

        event = protocol.checkResponseFrame(4);
        if (event.result == PrintResult.RET_OK ||
                event.result == PrintResult.E_FILM_EMPTY ||
                event.result == PrintResult.E_COVER_OPEN) {
            // Read only when the reply is accepted; a rejected reply leaves params.status
            // unchanged.
            params.status = protocol.getShort(2);   // FlashRomProgramの要求ID
            Log.d("thread","ProgramReqNo = "+String.valueOf(params.status));
        } else {
            Log.e("FlashRomProgram","Response Error:" + event.result.toString());
            return event;
        }
        Log.d("thread","FlashRomProgram end");
        return event;
    }

    /**
     * Sends command code 181 with a four-byte parameter whose first byte is the low 8 bits of
     * Code, so Code 300 is sent as 44. A transport failure gives ST_BUSY with that error;
     * otherwise the checked reply is returned. run only calls this with 0 and ignores the result.
     */
    private PrintEvent queryStatus(int Code)
    {
        PrintEvent event = new PrintEvent();
        PrinterProtocol protocol = new PrinterProtocol();
        byte pParam[] = new byte[4];    // 4Byte固定のコマンドパラメータ
        PrintResult r = PrintResult.RET_OK;

        pParam[0] = (byte)Code;
        pParam[1] = (byte)0;
        pParam[2] = (byte)0;
        pParam[3] = (byte)0;

        protocol.buildFrame(address, (short) 181, pParam, 4, params.jobId);
        r = sendAndReceive(params, protocol);
        if( r != PrintResult.RET_OK) {
            event.update(PrintState.ST_BUSY,r);
            return event;
        }

        event = protocol.checkResponseFrame(0);
        return event;
    }

    /**
     * TCPソケットをクローズする
     *
     * @return  イベント
     */
    private PrintEvent closeSocket() {
        // Shuts down output, then input, then closes the socket, each in its own try so that an
        // IOException in one step does not skip the next. The finally blocks clear the stream
        // fields even on failure. When a socket existed, it then sleeps params.retryWait before
        // nulling the field, which spaces out the reconnect that sendAndReceive and run issue
        // right after this call. With no socket it does nothing and does not sleep. The returned
        // event is always a fresh, unmodified PrintEvent.
        PrintEvent event = new PrintEvent();

        Log.d("thread","_Close start");
        if (socket != null) {
            try {
                // 出力ストリームをクローズ
                if (socket.isOutputShutdown() != true) {
                    socket.shutdownOutput();
                }
            } catch (IOException e) {
                DebugLog.write("IOException " + e.getMessage());
                Log.e("_Close.shutdownOutput", "IOException " + e.getMessage());
            } finally {
                output = null;
            }

            try {
                // 入力ストリームをクローズ
                if (socket.isInputShutdown() != true) {
                    socket.shutdownInput();
                }
            } catch (IOException e) {
                DebugLog.write("IOException " + e.getMessage());
                Log.e("_Close.shutdownOutput", "IOException " + e.getMessage());
            } finally {
                input = null;
            }

            try {
                // ソケットクローズ
                socket.close();
            } catch (IOException e) {
                DebugLog.write("IOException " + e.getMessage());
                Log.e("_Close.close", "IOException " + e.getMessage());
            } finally {
                // 送信間隔(sec)
                if (params.retryWait > 0) {
                    try {
                        // An interrupt here is only logged, and the socket field is still cleared
                        // afterwards.
                        Thread.sleep(params.retryWait);
                    } catch (InterruptedException e) {
                        DebugLog.write("InterruptedException");
                        Log.e("SndRcvData", "InterruptedException");
                    }
                }

                // ソケットオブジェクト破棄
                socket = null;
            }

        }
        return event;
    }

    /**
     * TCPソケットを接続する
     *
     * @param    (ConnectConfig)接続パラメータ
     * @return  イベント
     */
    private PrintEvent connect(ConnectConfig params) {
        // ソケットをオープンする
        PrintEvent event = new PrintEvent();

        Log.d("thread","_Connect start");
        try {
            // ソケット生成
            socket = socketFactory.createSocket(params);

            if (socket == null) {   // ソケット生成失敗
                Log.e("_Connect","CreateSocket");
                // 送信間隔(sec)
                if (params.retryWait > 0) {
                    try {
                        Thread.sleep(params.retryWait);
                    } catch (InterruptedException e) {
                        DebugLog.write("InterruptedException");
                        Log.e("SndRcvData", "InterruptedException");
                    }
                }

                // ソケット破棄
                socket = null;
                event.update(PrintState.ST_BUSY, PrintResult.E_MAKE_SOCKET);
                return event;
            }

            try {
                // connectTimeout bounds the connection wait in milliseconds; exceeding it throws
                // SocketTimeoutException, caught below.
                socket.connect(new InetSocketAddress(params.host, params.port), params.connectTimeout);

                if (socket.isConnected() == false) {
                    // 接続失敗
                    if (params.retryWait > 0) {
                        try {
                            Thread.sleep(params.retryWait);
                        } catch (InterruptedException e) {
                            DebugLog.write("InterruptedException");
                            Log.e("SndRcvData", "InterruptedException");
                        }
                    }

                    // ソケット破棄
                    socket = null;
                    return event;
                }

                try {
                    // 入出力ストリーム取得
                    input = socket.getInputStream();
                    output = socket.getOutputStream();

                    Log.v("connect", "接続成功");
                    return event;    // 正常復帰
                } catch (IOException e) {
                    DebugLog.write("IOException " + e.getMessage());
                    Log.e("_Connect", "IOException " + e.getMessage());

                    // ソケットクローズ
                    if (socket.isOutputShutdown() != true) {
                        socket.shutdownOutput();
                    }
                    output = null;

                    if (socket.isInputShutdown() != true) {
                        socket.shutdownInput();
                    }
                    input = null;

                    socket.close();

                    // ソケットオブジェクト破棄
                    socket = null;
                    Log.v("_Connect", "接続失敗");
                    event.update(PrintState.ST_BUSY, PrintResult.E_CONNECT);
                    return event;
                }
            } catch (SocketTimeoutException e) {// コネクトメソッドでタイムアウトしたときの例外
                DebugLog.write("SocketTimeoutException");
                Log.e("_Connect", "SocketTimeOut");
                event.update(PrintState.ST_BUSY, PrintResult.E_MAKE_SOCKET);
                return event;
            } catch (IllegalBlockingModeException e) {// ソケットがチャネルに関連しているときの例外
                DebugLog.write("IllegalBlockingModeException");
                Log.e("_Connect", "IllegalBlockingMode");
                event.update(PrintState.ST_BUSY, PrintResult.E_CONNECT);
                return event;
            } catch (IllegalArgumentException e) {// 無効な範囲のポートが指定されたときの例外
                DebugLog.write("IllegalArgumentException");
                Log.e("_Connect", "IllegalArgument");
                event.update(PrintState.ST_BUSY, PrintResult.E_CONNECT);
                return event;
            } catch (UnknownHostException e) {// 接続先のIPアドレス解決に失敗したときの例外
                DebugLog.write("UnknownHostException");
                Log.e("_Connect", "UnknownHost");
                event.update(PrintState.ST_BUSY, PrintResult.E_CONNECT);
                return event;
            } catch (IOException e) {
                DebugLog.write("IOException " + e.getMessage());
                Log.e("_Connect", "IOException " + e.getMessage());
                event.update(PrintState.ST_BUSY, PrintResult.E_CONNECT);
                return event;
            } catch (Exception e) {
                DebugLog.write("Exception " + e.getMessage());
                Log.e("_Connect", "Exception " + e.getMessage());
                event.update(PrintState.ST_BUSY, PrintResult.E_CONNECT);
                return event;
            }
        } catch (IOException e) {
            e.printStackTrace();
            DebugLog.write("IOException " + e.getMessage());
            Log.e("_Connect", "IOException " + e.getMessage());
            event.update(PrintState.ST_BUSY, PrintResult.E_CONNECT);
            return event;
        }
    }

    /**
     * 電文送信処理
     *
     * @param    (ConnectConfig)接続パラメータ
     * @param (PrinterProtocol)プロトコル解析クラス
     * @return  PrintResult     RET_OK:正常終了 それ以外:エラー
     */
    private PrintResult sendAndReceive(ConnectConfig params, PrinterProtocol protocol) {
        PrintResult r = PrintResult.RET_OK;

        Log.d("thread","_SndRcvData start");
        if (params == null || protocol == null) {    // 引数チェック
            Log.e("_SndRcvData","NullObject");
            r = PrintResult.E_CONNECT;
            Log.d("_SndRcvData","SndRcvData err end");
            return r;
        }

        for (int retry = 0; retry <= params.retryCount; retry++) {
            try {
                // The result of connect is not checked here; if the reconnect fails, the write
                // below throws and the attempt is counted as E_CONNECT.
                if (socket.isConnected() == false) {
                    closeSocket();
                    Log.d("_SndRcvData","create socket.");

                    connect(params);
                }

                Log.d("SndRcvData","write socket.");

                output.write(protocol.getSendBuffer(), 0, protocol.getSendLength());
                output.flush();
                Log.d("SndRcvData","Send Data Success");

                // データ受信有無確認
                long start = System.currentTimeMillis();
                long elapsed;
                boolean received = false;
                // Busy-polls available() without sleeping, so the thread spins until a byte
                // arrives or, for example with readTimeout 3000, 3000 ms have passed since the
                // write.
                do {
                    if (input.available() != 0) {
                        received = true;
                        break;  // 受信あり
                    } else {
                        elapsed = System.currentTimeMillis() - start;
                    }
                } while (elapsed < params.readTimeout);

                if (received == false) {
                    // 受信タイムアウト
                    Log.e("SndRcvData","RcvTimeOut");
                    r = PrintResult.E_RCV_TIMEOUT;

                    // 送信間隔(msec)
                    if (retryDelay > 0) {
                        Log.d("SndRcvData","Retry Delay");
                        Thread.sleep(retryDelay);
                    }
                } else {
                    // Only the first byte is known to be ready, so readTimeout is passed on again
                    // to bound reading the rest of the frame.
                    protocol.receiveFrame(input, params.readTimeout);

                    Log.d("SndRcvData","Receive Data Success");
                    r = PrintResult.RET_OK;
                }
            } catch (IOException e) {
                DebugLog.write("IOException:" + e.getMessage());
                r = PrintResult.E_CONNECT;
                Log.e("SndRcvData","IOException:" + e.getMessage());
            } catch (IndexOutOfBoundsException e) {
                DebugLog.write("IndexOutOfBoundsException:" + e.getMessage());
                Log.e("SndRcvData","IndexOutOfBoundsException:" + e.getMessage());
                r = PrintResult.E_CONNECT;
            } catch (InterruptedException e) {
                DebugLog.write("InterruptedException");
                Log.e("SndRcvData","InterruptedException");
                r = PrintResult.E_CONNECT;
            } finally {
                // Any failed attempt waits retryDelay before the next loop pass, whatever the kind
                // of failure.
                if (r != PrintResult.RET_OK) {    // 通信失敗
                    // 送信間隔(sec)
                    if (retryDelay > 0) {
                        try {
                            Log.d("SndRcvData","Retry Delay");
                            Thread.sleep(retryDelay);

                        } catch (InterruptedException e) {
                            DebugLog.write("InterruptedException");
                            Log.e("SndRcvData","InterruptedException");
                        }
                    }
                }
            }
            if (r == PrintResult.RET_OK) {
                break;
            }
        }

        Log.d("_SndRcvData","SndRcvData end");
        return r;
    }

    /**
     * 処理開始
     */
    @Override
    public void run() {
        PrintResult r = PrintResult.RET_OK;
        PrintEvent event = new PrintEvent();
        PrinterProtocol protocol = new PrinterProtocol();
        boolean flg = true;

        Log.d("thread","thread start");
        progress = 0;

        // ソケットをオープンする
        for (int i = 0; i <= params.retryCount; i++) {
            event = connect(params);
            if (event.state == PrintState.ST_IDLE && event.result == PrintResult.RET_OK) {
                break;
            }
        }
        // The event from the last connect attempt is forwarded as is, so listener sees
        // E_MAKE_SOCKET or E_CONNECT.
        if (event.state != PrintState.ST_IDLE || event.result != PrintResult.RET_OK) {
            listener.onEvent(event);
            return;
        }

        // A cancel seen right after connecting is reported to cancelListener first. A status query
        // with code 0 is then sent and the socket is closed, so neither the command nor the flash
        // request is sent.
        if (cancelled == true && cancelListener != null) {    // キャンセルされている
            // UIスレッドへ通知
            Log.d("thread","UpdateCanncel");
            event.update(PrintState.ST_IDLE, PrintResult.RET_OK);
            cancelListener.onEvent(event);

            queryStatus(0);

            // ソケットクローズ
            closeSocket();
            return;

        } else if (params == null) {    // 引数チェック
            Log.e("thread","NullObject");
            event.update(PrintState.ST_BUSY, PrintResult.E_CONNECT);
            listener.onEvent(event);

            queryStatus(0);

            // ソケットクローズ
            closeSocket();
            return;
        }

        progress = 25;

        if (cancelled != true) {      // コマンド送信
            // A null parameter array with length 0 sends the command without parameter bytes; this
            // frame is reused unchanged on each retry.
            protocol.buildFrame(address, command, null, 0, params.jobId);

            for (int retry = 0; retry <= params.retryCount; retry++) {
                if (cancelled == true) {
                    Log.d("thread","UpdateCanncel");
                    break;
                }
                // A connect failure records E_CONNECT and skips straight to the next attempt,
                // bypassing the try and its reconnectDelay wait, though connect may already have
                // slept.
                if (socket.isConnected() == false) {
                    closeSocket();
                    event = connect(params);
                    if (event.state != PrintState.ST_IDLE || event.result != PrintResult.RET_OK) {
                        Log.e("thread","_Connect Error:" + event.result.toString());
                        r = PrintResult.E_CONNECT;
                        continue;
                    }
                }
                try {
                    output.write(protocol.getSendBuffer(), 0, protocol.getSendLength());
                    output.flush();

                    // データ受信有無確認
                    long start = System.currentTimeMillis();
                    while (true) {
                        if (input.available() != 0) {
                            // 受信あり

                            protocol.receiveFrame(input, params.readTimeout);
                            event = protocol.checkResponseFrame(0);

                            // A hold reply does not end the wait. After holdDelay the timer
                            // restarts and the loop waits for a further reply on the same
                            // connection without resending. If cancelled is set, the hold is not
                            // waited out: control reaches the break with r still at its previous
                            // value.
                            if (event.result == PrintResult.RET_HOLD) {      // 保留
                                if (cancelled != true) {
                                    progress = 50;
                                    Thread.sleep(holdDelay);
                                    start = System.currentTimeMillis();
                                    Log.v("thread","Response Reserve:" + event.result.toString());
                                    continue;
                                }
                            } else if (event.result == PrintResult.RET_OK) {        // 正常
                                progress = 75;
                                Thread.sleep(1000);
                                r = PrintResult.RET_OK;
                            } else if (event.result == PrintResult.E_FILM_EMPTY ||
                                    event.result == PrintResult.E_COVER_OPEN) {
                                event.update(PrintState.ST_IDLE, PrintResult.RET_OK);
                                progress = 75;
                                Thread.sleep(1000);
                                r = PrintResult.RET_OK;
                            } else {
                                flg = false;
                                r = PrintResult.E_RCV_FRAME;
                                event.update(PrintState.ST_BUSY, event.result);

                                // Response Error
                                Log.e("thread","Response Error:" + event.result.toString());
                            }

                        } else if (System.currentTimeMillis() - start >= params.readTimeout) {
                            // 受信タイムアウト
                            r = PrintResult.E_RCV_TIMEOUT;
                        } else if (cancelled != true) {
                            continue;
                        } else {
                            Log.d("thread","UpdateCanncel");
                            event.update(PrintState.ST_IDLE, PrintResult.RET_OK);
                        }
                        break;
                    }

                    if (r == PrintResult.RET_OK) {
                        flg = true;
                        break;
                    }
                    flg = false;

                } catch(IOException e){
                    flg = false;
                    DebugLog.write("IOException " + e.getMessage());
                    Log.e("thread","IOException " + e.getMessage());
                    event.update(PrintState.ST_BUSY, PrintResult.E_CONNECT);
                } catch(IndexOutOfBoundsException e){
                    flg = false;
                    DebugLog.write("IndexOutOfBoundsException " + e.getMessage());
                    Log.e("thread","IndexOutOfBoundsException " + e.getMessage());
                    event.update(PrintState.ST_BUSY, PrintResult.E_CONNECT);
                } catch(InterruptedException e){
                    flg = false;
                    DebugLog.write("InterruptedException " + e.getMessage());
                    Log.e("SndRcvData","InterruptedException " + e.getMessage());
                    event.update(PrintState.ST_BUSY, PrintResult.E_CONNECT);
                } finally {
                    // Only failed attempts wait reconnectDelay before the next one; a successful
                    // attempt breaks out without waiting.
                    if (flg == false) {
                        // リトライ待ち
                        if (reconnectDelay > 0) {
                            /* 送信間隔(sec) */
                            try {
                                Log.d("thread","Reconnect Delay");
                                Thread.sleep(reconnectDelay);
                            } catch (InterruptedException e) {
                                flg = false;
                                DebugLog.write("InterruptedException");

                                Log.e("thread","InterruptedException");
                            }
                        }
                    }
                }
            }

            // A final non-OK r overrides the event with ST_BUSY and that code.
            if (r != PrintResult.RET_OK) {
                event.update(PrintState.ST_BUSY,r);

                // Error
                Log.e("thread","SndRcvData Error:" + r.toString());
                flg = false;
            }
        }

        // FlashROM書込み
        if (flg == true && cancelled != true) {
            programming = true; // 書込み中へ変更
            event = flashProgram();
            if (event.result != PrintResult.RET_OK) {
                if (event.result == PrintResult.E_FILM_EMPTY ||
                        event.result == PrintResult.E_COVER_OPEN) {
                    event.update(PrintState.ST_IDLE, PrintResult.RET_OK);
                } else {
                    flg = false;
                }
            }
        }

        // On cancel, a status query with code 0 is sent before the socket is closed below, as it
        // is in the early cancel path.
        if (cancelled == true && cancelListener != null) {    // キャンセルされている
            queryStatus(0);
        }
        // ソケットクローズ
        closeSocket();

        // A cancelled run reports only to cancelListener with ST_IDLE and RET_OK, so listener gets
        // no event.
        if (cancelled == true && cancelListener != null) {    // キャンセルされている
            // UIスレッドへ通知
            progress = 0;
            event.update(PrintState.ST_IDLE, PrintResult.RET_OK);
            cancelListener.onEvent(event);

            Log.d("thread","UpdateCanncel");
            return;
        }

        // 結果通知
        if (flg == true) {
            // 処理成功
            progress = 100;
            event.update(PrintState.ST_IDLE, PrintResult.RET_OK);
        } else {
            progress = 0;
        }
        // UIスレッドへ通知
        listener.onEvent(event);

        Log.d("thread","thread end");
    }
}
