/*
 * Shared holder of pending thumbnail jobs, each carrying the Handler to answer, a list position, a
 * media id, a file path and a title. Jobs come out last-in first-out, so the most recently
 * requested thumbnail is drawn first. When the size equals maxSize, the oldest job at the bottom
 * of the stack is dropped before the new one is pushed.
 */
package app.thumbnail;

import android.os.Handler;

import java.util.Stack;

/**
 * ビットマップ生成キュー
 */
public class DrawQueue {
	
	public static class DrawJob {
		public Handler handler;
		public int position;
		public long imageId;
		public String path;
		public String title;
		public DrawJob(Handler handler, int position, long imageId, String path, String title) {
			this.handler = handler;
			this.position = position;
			this.imageId = imageId;
			this.path = path;
			this.title = title;
		}
	}

	private int maxSize;
	private Stack jobs = null;
	private static DrawQueue instance = new DrawQueue();
	
	public DrawQueue() {
	}
	
	public static DrawQueue getInstance() {
		return instance;
	}
	
	public void enqueue(DrawJob job) {
		// The stack is created on the first enqueue, so dequeue has to handle a null stack.
		if (jobs == null) {
			jobs = new Stack();
		}
		// For example, maxSize 3 with three queued jobs removes the oldest and then pushes, so
		// three jobs remain.
		if (jobs.size() == maxSize) {
			jobs.remove(0);
		}
		jobs.push(job);
	}
	
	/**
	 * Returns null when nothing has been queued yet or every job has been taken.
	 */
	public DrawJob dequeue() {
		if (jobs == null) {
			return null;
		}
		if (jobs.size() == 0) {
			return null;
		}
		return (DrawJob)jobs.pop();
	}
	
	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

}
