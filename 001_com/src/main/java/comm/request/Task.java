/*
 * Unit of work that subclasses supply by implementing run.
 */
package comm.request;

public abstract class Task {

	public abstract void run();

}
