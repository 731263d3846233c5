package nss.translator.PMPlayer;

/**
 * Handler passed to PMDataService for a data sub-channel. Only native code calls it; no Java
 * class implements it, so it declares no methods.
 */
public interface PMDataHandler
{
}
