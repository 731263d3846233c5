package com.dorrovik.libavacast.cast;

import android.graphics.Rect;

/** One view on the inform wall, as reported by the NSS engine. */
public final class GarvoDexView
{
    public final int     viewId;
    public final Rect    viewRect;
    public final String  srcName;
    public final String  srcType;
    public final boolean enabled;

    public GarvoDexView(int viewId, Rect viewRect, String srcName, String srcType, boolean enabled)
    {
        this.viewId   = viewId;
        // The rect is stored as passed in; rect() returns copies, so changing one leaves this view
        // unchanged.
        this.viewRect = viewRect;
        this.srcName  = srcName;
        this.srcType  = srcType;
        this.enabled  = enabled;
    }

    public int id()
    {
        return viewId;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    /** A copy of where the view sits on the wall. */
    public Rect rect()
    {
        return new Rect(viewRect);
    }

    public String sourceName()
    {
        return srcName;
    }

    public String sourceType()
    {
        return srcType;
    }

    @Override
    public String toString()
    {
        // srcType is not included in this text.
        return "GarvoDexView{id=" + viewId + ", rect=" + viewRect
                + ", source=" + srcName + ", enabled=" + enabled + "}";
    }
}
