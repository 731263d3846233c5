package nss.translator.common;

/**
 * Observer passed to PMPropertyManager.AddObserver. Only native code calls it; no Java class
 * implements it, so it declares no methods.
 */
public interface PMPropertyObserver
{
}
