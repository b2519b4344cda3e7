/*
 * Singleton background worker that turns queued DrawQueue jobs into thumbnails and posts each
 * result to the job's Handler. startDrawing starts the thread on first use, resumes it when it is
 * paused, and otherwise sets wakePending so the next empty poll skips one pause. The loop polls
 * the queue and waits 500 ms more when the queue is empty. If it still finds nothing, it pauses in
 * wait() until startDrawing resumes it. Jobs use the context given to setContext; a null context
 * raises a NullPointerException, which the loop logs.
 */
package app.thumbnail;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.provider.MediaStore;

import app.ui.ResourceArrays;

import app.editor.InstaxUtil;
import app.editor.PrinterSettings;

/**
 * サムネイル生成スレッド
 */
public class DrawThread implements Runnable {

	/**
	 * Messages use code 100, with the position in arg1, the size value in arg2 and the bitmap as
	 * obj.
	 */
	private final int messageWhat = 100;
	private final String logTag = "DrawThread";
	private Thread thread;
	
	private boolean running;
	private boolean paused;
	/**
	 * Set when startDrawing runs while the thread is active, so a poll that races with newly
	 * queued jobs does not pause.
	 */
	private boolean wakePending;
	private Context context;
	
	private static DrawThread instance = new DrawThread();

	public DrawThread() {
		thread = null;
		running = true;
		paused = false;
	}
	
	public static DrawThread getInstance() {
		return instance;
	}
	
	/**
	 * Toggles paused, so one call pauses and the next resumes; startDrawing calls it only while paused.
	 */
	private synchronized void resume() {
		paused = !paused;
		if (!paused) {
			InstaxUtil.logDebug(logTag, "Draw Thread 再起動");
			// notify wakes the worker blocked in wait() in run; this method is synchronized, so
			// the caller holds the monitor.
			notify();
		}
	}
	
	/**
	 * Fetches the MediaStore micro thumbnail for the id. Any exception gives null, and that null
	 * is still posted as the message object.
	 */
	public Bitmap loadThumbnail(long imageId) {
		Bitmap thumbnail = null;
		try {
			ContentResolver cr = context.getContentResolver();
			thumbnail = MediaStore.Images.Thumbnails.getThumbnail(cr, imageId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
		} catch (Exception e) {
			return null;
		}
		return thumbnail;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	public synchronized void startDrawing() {
		try {
			if (thread == null) {
				thread = new Thread(this);
				thread.start();
				InstaxUtil.logDebug(logTag, "Draw Thread 起動");
			} else if (paused){
				resume();
			} else {
				wakePending = true;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void run() {
		while(running) {
			try {
				// The 50 ms sleep before each poll spaces out the jobs.
				Thread.sleep(50);
				DrawQueue.DrawJob dj = DrawQueue.getInstance().dequeue();
				if (dj == null) {
					Thread.sleep(500);
					dj = DrawQueue.getInstance().dequeue();
				}
				if (dj != null) {
                    InstaxUtil.logDebug(logTag, "サムネイル作成 (position : " + dj.position + ")");
					Bitmap bmp = null;
					int imageSize = 0;
					// An imageId of Long.MIN_VALUE marks a job with no image: no thumbnail is
					// loaded, arg2 stays 0, and a null bitmap is still posted.
					if (dj.imageId != Long.MIN_VALUE) {
						imageSize = InstaxUtil.getHistoryCount(context, dj.path, dj.title);
						bmp = loadThumbnail(dj.imageId);
						BitmapFactory.Options opt = new BitmapFactory.Options();
						// A bounds-only decode fills outWidth and outHeight without allocating
						// pixels.
						opt.inJustDecodeBounds = true;
						InstaxUtil.decodeFileSafe(dj.path, opt);
						int width, height;
						int angle = InstaxUtil.getExifRotation(dj.path);
						// At 90 or 270 degrees the decoded width and height are kept as they are.
						// Otherwise they are swapped and then ordered so that width is the larger.
						// For example, 3000x4000 decoded gives width 4000 and height 3000.
						if (angle == 90 || angle ==270) {
							width = opt.outWidth; height = opt.outHeight;
						} else {
							width = opt.outHeight; height = opt.outWidth;
							if (width < height) {
								int tmp = width;
								width = height;
								height = tmp;
							}
						}
						// limits[1] and limits[2] serve as the minimum width and height; when
						// isPrinterModelSp3 holds, the height minimum is set to the width minimum.
						int[] limits = context.getResources().getIntArray(ResourceArrays.resolutionLimits);
						if (PrinterSettings.isPrinterModelSp3(context)) {
							limits[2] = limits[1];
						}
						int lowResolution = 0;
						// Falling below either limit adds 10, so arg2 combines the history count
						// with a low-resolution mark; a count of 2 with a small image gives 12.
						if (width < limits[1] || height < limits[2]) {
							lowResolution = 10;
						}
						imageSize += lowResolution;
					}
					Message message = dj.handler.obtainMessage(messageWhat, dj.position, imageSize, bmp);
					dj.handler.sendMessage(message);
				} else {
                    InstaxUtil.logDebug(logTag, "DrawJob を全て処理したため、Thread 一時停止");
					// Under the monitor, a pending wake is consumed instead of pausing, so a
					// startDrawing call made while the thread was busy is not lost.
					synchronized(this) {
						if (wakePending) {
							wakePending = false;
						} else {
							// The thread is running here, so resume toggles paused to true. wait
							// then releases the monitor until startDrawing calls resume, which
							// clears paused and notifies.
							resume();
							if (paused) {
								this.wait();
							}
						}
					}
				}
			} catch (InterruptedException e) {
				InstaxUtil.logException(logTag, e);
			} catch (OutOfMemoryError e) {
				InstaxUtil.logException(logTag, e);
			} catch (NullPointerException e) {
				InstaxUtil.logException(logTag, e);
			}
		}
	}

}
