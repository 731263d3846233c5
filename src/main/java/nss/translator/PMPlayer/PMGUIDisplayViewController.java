/*
 * Callback contract that a GUI implements and registers through
 * PMDisplayViewManager.SetDisplayViewController; AcquireDisplayView reports the view through its
 * LongPtr argument.
 */
package nss.translator.PMPlayer;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import nss.utils.LongPtr;

public interface PMGUIDisplayViewController
{
	boolean AcquireDisplayView(int routIndex, LongPtr view);
	boolean ChangeAppearance(int viewID, HashMap<String, Object> newAppearance) throws InterruptedException, ExecutionException;
	void ReleaseDisplayView(int routIndex) throws InterruptedException, ExecutionException;
	int GetDisplayMode();
	boolean ChangeDisplayMode(int newDisplayMode);
}
