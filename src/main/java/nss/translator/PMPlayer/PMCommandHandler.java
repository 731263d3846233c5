package nss.translator.PMPlayer;

import java.util.HashMap;

/**
 * Receives the reply to a command (or a command addressed to a registered handler) from native
 * code.
 */
public interface PMCommandHandler
{
	void OnCommand(String command, HashMap<String, Object> inParams, HashMap<String, Object> outParams);
	void OnCommandError(String command, int errorCode);
}
