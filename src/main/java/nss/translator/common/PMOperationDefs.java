package nss.translator.common;

/**
 * Callback passed with an operation definition (PMOperation.SetOperation,
 * PMOperationManager.ExecOperation/SetOperation). Only native code calls it; no Java class
 * implements it, so it declares no methods.
 */
public interface PMOperationDefs
{
}
