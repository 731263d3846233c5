/*
 * Runs a PMOperation at once, or keeps it under an int ID until removed, and runs operations named
 * by string through in and out maps.
 */
package nss.translator.common;

import java.util.HashMap;

/**
 * Executor registered by name with PMOperationManager.RegisterExecutor.
 */
public interface PMOperationExecutor
{
	void ExecOperation(PMOperation operation, boolean waitForComplete);
	boolean SetOperation(PMOperation operation, int operationID);
	boolean RemoveOperation(int operationID);
	boolean ExecSelfOperation(String operationName, HashMap<String, Object> inParams, HashMap<String, Object> outParams);
}
