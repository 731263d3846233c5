/*
 * Holds the Surface a view renders into, together with a native handle and generation bound to it.
 * The two-argument setNativeHandle asks the owning renderer to register the binding, stores the
 * values only when it accepts, and throws IllegalStateException otherwise. The one-argument form
 * stores the handle directly and resets the generation to 0. The constructor, GetSurface and both
 * setters log two trace lines with handle, object identity, surface hash and validity.
 */
package nss.translator.InformWall;

import android.util.Log;
import android.view.Surface;

public class NSVideoSurface_ViewSurface extends NSVideoSurface
{
    private static final String TAG = "NSVideoSurface_ViewSurface";
    private static final String TRACE_PREFIX = "[SurfaceTrace][ViewSurface] ";
    private static final String TARGET_TRACE_PREFIX = "[SurfaceTargetTrace] ";

    /**
     * Volatile, so getters on other threads see the last stored handle and generation without
     * locking.
     */
    private volatile long nativeHandle;
    private volatile long nativeGeneration;
    private final NSInformViewRender_ViewSurface registrationOwner;
    volatile Surface m_Surface = null;

    public NSVideoSurface_ViewSurface(int index, Surface idleSurface)
    {
        this(index, idleSurface, null);
    }

    /**
     * With a null owner, as from the two-argument constructor, setNativeHandle(handle, generation)
     * always throws, and only the one-argument setter can bind a handle.
     */
    public NSVideoSurface_ViewSurface(int index, Surface idleSurface, NSInformViewRender_ViewSurface owner)
    {
        super(index);
        registrationOwner = owner;
        m_Surface = idleSurface;
        Log.i(TAG, traceState("constructor") + " surfaceType=" + index);
        Log.i(TAG, targetTraceState("constructor") + " surfaceType=" + index);
    }

    public Surface GetSurface()
    {
        Log.i(TAG, traceState("GetSurface"));
        Log.i(TAG, targetTraceState("GetSurface"));
        return m_Surface;
    }

    public long getNativeHandle() {
        return nativeHandle;
    }

    public long getNativeGeneration() {
        return nativeGeneration;
    }

    public void setNativeHandle(long handle) {
        Log.i(TAG, "setNativeHandle handle = " + handle);
        // the single-argument overload stores the handle without registering it
        nativeGeneration = 0;
        nativeHandle = handle;
        Log.i(TAG, traceState("setNativeHandle"));
        Log.i(TAG, targetTraceState("setNativeHandle"));
    }

    /**
     * Registration and the field writes happen under the owner's lock, so code that also locks the
     * owner sees acceptance and stored values change together. On rejection the previous values
     * remain and the exception follows the log line.
     */
    public void setNativeHandle(long handle, long generation) {
        Log.i(TAG, "setNativeHandle handle = " + handle + ", generation = " + generation);
        boolean registered = false;
        if (registrationOwner != null) {
            synchronized (registrationOwner) {
                registered = registrationOwner.registerNativeHandle(this, handle, generation);
                if (registered) {
                    nativeGeneration = generation;
                    nativeHandle = handle;
                }
            }
        }
        Log.i(TAG, traceState("setNativeHandle"));
        Log.i(TAG, targetTraceState("setNativeHandle"));
        Log.i(TAG, String.format(
                "Synchronous native registration %s for binding 0x%x/%d",
                registered ? "succeeded" : "rejected",
                handle,
                generation));
        if (!registered) {
            throw new IllegalStateException("Native binding registration rejected");
        }
    }

    public void replaceSurface(Surface surface) {
        m_Surface = surface;
        Log.i(TAG, traceState("replaceSurface"));
    }

    /**
     * Validity is read inside a catch-all so building a trace line never throws; a null surface
     * logs as hash 0 and invalid.
     */
    private String traceState(String operation) {
        boolean surfaceValid = false;
        if (m_Surface != null) {
            try {
                surfaceValid = m_Surface.isValid();
            } catch (Throwable ignored) {
                surfaceValid = false;
            }
        }
        return TRACE_PREFIX + TAG + "." + operation
                + " nativeHandle=0x" + Long.toHexString(nativeHandle)
                + " object=" + System.identityHashCode(this)
                + " surface=" + (m_Surface != null ? m_Surface.hashCode() : 0)
                + " surfaceValid=" + surfaceValid
                + " thread=" + Thread.currentThread().getName();
    }

    /**
     * Same content as traceState under a different prefix, so the two trace streams can be
     * filtered apart in the log.
     */
    private String targetTraceState(String operation) {
        boolean surfaceValid = false;
        if (m_Surface != null) {
            try {
                surfaceValid = m_Surface.isValid();
            } catch (Throwable ignored) {
                surfaceValid = false;
            }
        }
        return TARGET_TRACE_PREFIX + TAG + "." + operation
                + " nativeHandle=0x" + Long.toHexString(nativeHandle)
                + " object=" + System.identityHashCode(this)
                + " surface=" + (m_Surface != null ? m_Surface.hashCode() : 0)
                + " surfaceValid=" + surfaceValid
                + " thread=" + Thread.currentThread().getName();
    }
}
