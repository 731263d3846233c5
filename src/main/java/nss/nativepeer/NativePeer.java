package nss.nativepeer;

/**
 * Wraps one native pointer; PeerRegistry keys peers by getNativePtr's value.
 */
public interface NativePeer {
  /** Native pointer that this object is currently wrapping. */
  long getNativePtr();
}
