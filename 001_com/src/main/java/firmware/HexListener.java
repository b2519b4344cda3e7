/*
 * Callback that receives print events carrying the state and result.
 */
package firmware;

public interface HexListener {

	public void onEvent(PrintEvent printEvent);

}
