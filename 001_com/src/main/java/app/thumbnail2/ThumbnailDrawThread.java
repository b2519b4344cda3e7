/*
 * Runs one background worker, shared through a static instance, that takes DrawQueue jobs, decodes
 * each job's path as an app asset and sends the bitmap back through the job's handler. init must
 * supply a context before jobs are decoded, and startOrResume starts the worker on first use and
 * otherwise wakes it. When the queue stays empty the worker pauses itself in wait, and the paused
 * and wakePending flags, guarded by the instance lock, keep a newly queued job from being missed.
 */
package app.thumbnail2;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;

import java.io.InputStream;

import app.editor.InstaxUtil;
import app.thumbnail.DrawQueue;

public class ThumbnailDrawThread implements Runnable
{

	private static ThumbnailDrawThread instance = new ThumbnailDrawThread();
	private final int messageWhat = 100;
	private final String tag = "DrawThread";
	private Thread worker = null;

	/**
	 * Nothing in this class clears running, so the worker loops for the life of the process.
	 */
	private boolean running = true;
	private boolean paused = false;
	/**
	 * Set when startOrResume runs while the worker is not paused, so a job queued just as the
	 * queue looked empty still gets processed instead of the worker pausing.
	 */
	private boolean wakePending = false;
	private Context context;
	private AssetManager assets;

	public ThumbnailDrawThread()
	{
		super();
	}

	public static ThumbnailDrawThread getInstance()
	{
		return instance;
	}

	/**
	 * 描画処理を一時停止・再開する。
	 */
	private synchronized void togglePause()
	{
		this.paused = !this.paused;
		if (! this.paused)
		{
			InstaxUtil.logDebug(tag, "Draw Thread 再起動");
			this.notify();
		}
	}

	/**
	 * Any failure, including init not yet called, yields null.
	 */
	public Bitmap decodeAsset(String assetName)
	{
		Bitmap mBitmap = null;
		try
		{
			// リソースからデータを読み込む
			InputStream stream = assets.open(assetName);
			try
			{
				mBitmap = BitmapFactory.decodeStream(stream);
			}
			finally
			{
				stream.close();
			}
		} catch (Exception e)
		{
		}
		return mBitmap;
	}

	public void init(Context context)
	{
		this.context = context;
		this.assets = context.getResources().getAssets();
	}

	/**
	 * The first call starts the worker; later calls wake it if paused, or set wakePending so its
	 * next empty check loops again.
	 */
	public void startOrResume()
	{
		try
		{
			// Thread が実行中の場合は、レジュームする。
			// 実行されてない場合は、新しく生成する。
			if (this.worker == null)
			{
				this.worker = new Thread(this);
				this.worker.start();
				InstaxUtil.logDebug(tag, "Draw Thread 起動");
			}
			else
			{
				synchronized (this)
				{
					if (this.paused)
					{
						this.togglePause();
					}
					else
					{
						this.wakePending = true;
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * スレッド処理
	 */
	@Override
	public void run()
	{
		while (this.running)
		{
			try
			{
				// 50msスレッドを停止させる
				Thread.sleep(50);
				// Polls every 50 ms, and retries once after a further 500 ms before treating the
				// queue as empty.
				DrawQueue.DrawJob job = DrawQueue.getInstance().dequeue();

				if (job == null)
				{
					Thread.sleep(500);
					job = DrawQueue.getInstance().dequeue();
				}
				if (job != null)
				{
					InstaxUtil.logDebug(tag, "サムネイル作成 (position : " + job.position + ")");
					Bitmap bitmap = null;

					// Jobs with imageId Long.MIN_VALUE send a null bitmap; otherwise job.path is
					// read as an asset name.
					if (job.imageId != Long.MIN_VALUE)
					{
						bitmap = decodeAsset(job.path);

						// width, height取得のため、画像を軽量化読み込み
						BitmapFactory.Options opt = new BitmapFactory.Options();
						opt.inJustDecodeBounds = true;

						InstaxUtil.decodeFileSafe(job.path, opt);
					}
					// what 100 with arg1 set to the job position lets the handler match the result
					// to its cell.
					Message msg = job.handler.obtainMessage(messageWhat, job.position, 0, bitmap);
					job.handler.sendMessage(msg);
					continue;
				}
				else
				{
					InstaxUtil.logDebug(tag, "DrawJob を全て処理したため、Thread 一時停止");
					synchronized (this)
					{
						if (this.wakePending)
						{
							this.wakePending = false;
							continue;
						}
						// With the queue empty and no pending wake, paused becomes true and the
						// wait below blocks until startOrResume toggles it back and notifies.
						this.togglePause();
					}
				}
				synchronized (this)
				{
					if (this.paused)
					{
						this.wait();
					}
				}
			}
			catch (InterruptedException e)
			{
				// Interrupts, out-of-memory errors and null pointers are logged and the loop
				// carries on.
				InstaxUtil.logException(tag, e);
			}
			catch (OutOfMemoryError e)
			{
				InstaxUtil.logException(tag, e);
			}
			catch (NullPointerException e)
			{
				InstaxUtil.logException(tag, e);
			}

		}
	}
}
