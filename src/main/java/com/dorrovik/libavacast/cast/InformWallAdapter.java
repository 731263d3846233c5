/*
 * Implements the NSS engine's inform-wall interface on top of state held statically in GarvoDex: a
 * lock, a registry of views by id, the surfaces registered per view id, the wall callback and the
 * wall event. When the engine reports a view as acquired, changed or released, the adapter
 * converts it to a GarvoDexView and updates the registry under GarvoDex.lock. It then notifies the
 * listener on the main thread. When the engine asks to attach a surface, the adapter looks up and
 * returns the surface registered for that view id, so that surface must be registered before the
 * engine asks. Wall size queries are answered from GarvoDex.getWallRect.
 */
package com.dorrovik.libavacast.cast;

import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceView;

import nss.model.NSSEvent;
import nss.translator.InformWall.IInformWall;
import nss.translator.InformWall.InformWallCallback;
import nss.translator.InformWall.NSInformViewInform;

/** Translates the NSS inform-wall callbacks into GarvoDex events. */
public final class InformWallAdapter implements IInformWall
{
    @Override
    public void AddSurfaceEventHandler(NSSEvent.EventHandler handler)
    {
        // Null handlers are ignored rather than passed on to the wall event.
        if (handler != null)
        {
            GarvoDex.wallEvent.AddHandler(handler);
        }
    }

    @Override
    public void RemoveSurfaceEventHandler(NSSEvent.EventHandler handler)
    {
        if (handler != null)
        {
            GarvoDex.wallEvent.RemoveHandler(handler);
        }
    }

    @Override
    public void SetCallBack(InformWallCallback callback)
    {
        // Store the callback and report the current wall size to it right away.
        synchronized (GarvoDex.lock)
        {
            GarvoDex.wallCallback = callback;
        }

        // The callback runs after the lock is released, so GarvoDex.lock is not held while it runs.
        // A null callback only clears the stored one.
        if (callback != null)
        {
            callback.WallSizeChanged(GarvoDex.getWallRect());
        }
    }

    @Override
    public void SetCallBack(long callback)
    {
    }

    @Override
    public int GetWallWindowHandle()
    {
        return 0;
    }

    @Override
    public Rect GetWallRect()
    {
        return GarvoDex.getWallRect();
    }

    @Override
    public boolean isInformViewExist(int viewId)
    {
        // Reads under the same lock that the acquire, change and release paths write with, so the
        // answer is true only for an id whose latest acquire or change has not been followed by a
        // release.
        synchronized (GarvoDex.lock)
        {
            return GarvoDex.viewRegistry.containsKey(viewId);
        }
    }

    @Override
    public void ViewAcquired(NSInformViewInform inform)
    {
        if (inform == null)
        {
            return;
        }

        // The inform is converted before the lock is taken, so the engine's accessors are never
        // called while GarvoDex.lock is held.
        GarvoDexView view = toView(inform);
        Log.i("GarvoDex", "View acquired: " + view);

        synchronized (GarvoDex.lock)
        {
            // A second acquire for the same id replaces the earlier entry.
            GarvoDex.viewRegistry.put(view.id(), view);
        }

        // The listener is read once into a local, so the posted task notifies the listener set at
        // this moment even if it is replaced before the task runs; with no listener, the registry
        // is still updated.
        GarvoDex.Listener listener = GarvoDex.getListener();
        if (listener != null)
        {
            GarvoDex.runOnMainThread(() -> listener.onViewAcquired(view));
        }
    }

    @Override
    public void ViewAppearanceChanged(NSInformViewInform inform)
    {
        if (inform == null)
        {
            return;
        }

        GarvoDexView view = toView(inform);
        Log.d("GarvoDex", "View changed: " + view);

        synchronized (GarvoDex.lock)
        {
            // A change for an id not yet in the registry adds it, just as an acquire would.
            GarvoDex.viewRegistry.put(view.id(), view);
        }

        GarvoDex.Listener listener = GarvoDex.getListener();
        if (listener != null)
        {
            GarvoDex.runOnMainThread(() -> listener.onViewChanged(view));
        }
    }

    @Override
    public void ViewRelease(NSInformViewInform inform)
    {
        if (inform == null)
        {
            return;
        }

        // The released view is still built in full, so the listener receives the rect, source and
        // enabled state carried by the release inform.
        GarvoDexView view = toView(inform);
        Log.i("GarvoDex", "View released: " + view);

        synchronized (GarvoDex.lock)
        {
            // Removing an id that is not registered has no effect on the registry.
            GarvoDex.viewRegistry.remove(view.id());
        }

        GarvoDex.Listener listener = GarvoDex.getListener();
        if (listener != null)
        {
            GarvoDex.runOnMainThread(() -> listener.onViewReleased(view));
        }
    }

    @Override
    public void LayoutDidChanged(int layout)
    {
        GarvoDex.Listener listener = GarvoDex.getListener();
        if (listener != null)
        {
            // The layout value is passed through as received and is not stored.
            GarvoDex.runOnMainThread(() -> listener.onLayoutChanged(layout));
        }
    }

    @Override
    public Object AttachSurfaceToView(int viewId)
    {
        SurfaceView surface;
        synchronized (GarvoDex.lock)
        {
            // Only the lookup runs under the lock; the logging and the listener call below run
            // without it.
            surface = GarvoDex.viewSurfaces.get(viewId);
        }

        // A null return leaves the view without a surface; the surface has to be in
        // GarvoDex.viewSurfaces before the engine asks.
        if (surface == null)
        {
            Log.e("GarvoDex", "No surface registered for view " + viewId
                    + " - it stays blank. Register one from onViewAcquired.");
            return null;
        }

        Log.i("GarvoDex", "Handing view " + viewId + " its surface, buffer "
                + surface.getHolder().getSurfaceFrame().width() + "x"
                + surface.getHolder().getSurfaceFrame().height());

        GarvoDex.Listener listener = GarvoDex.getListener();
        if (listener != null)
        {
            // Unlike the view events, this listener call runs directly on the engine's calling
            // thread, before the surface is returned to it.
            listener.onViewSurfaceBound(viewId, surface);
        }

        return surface;
    }

    @Override
    public Object AttachProtectedSurfaceToView(int viewId)
    {
        return null;
    }

    @Override
    public void DeattachSurfaceFromView(int viewId)
    {
    }

    @Override
    public void DeattachProtectedSurfaceFromView(int viewId)
    {
    }

    @Override
    public boolean IsSurfaceViewPoolValid()
    {
        return false;
    }

    @Override
    public boolean TryClaimSurfaceView(Object nsrect)
    {
        return false;
    }

    @Override
    public boolean BindSurfaceViewClaim(Object nsrect, int viewId)
    {
        return false;
    }

    @Override
    public void ReleaseSurfaceViewClaim(Object nsrect, String info)
    {
    }

    private static GarvoDexView toView(NSInformViewInform inform)
    {
        // The engine's rect is copied so later changes to it do not reach the GarvoDexView, and a
        // missing rect becomes an empty Rect with all edges at 0.
        Rect rect = inform.Rect();

        return new GarvoDexView(
                inform.ID(),
                rect != null ? new Rect(rect) : new Rect(),
                inform.GetVewSrcName(),
                inform.GetVewSrcType(),
                inform.isEnable());
    }
}
