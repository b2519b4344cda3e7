/*
 * Flag object that records that a submitted request was cancelled.
 */
package comm.request;

public class CancelToken {

	private Task task;

	private boolean cancelled;

	public void cancel() {
		cancelled = true;
	}

}
