/*
 * Callback a caller uses to cancel a request it submitted earlier.
 */
package comm.request;

public interface AbortHandle {

	public void abortRequest();

}
