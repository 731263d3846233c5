/*
 * Plain data holder describing one view, filled through setters and read back through matching
 * getters, with no validation or cross-field rules. The rectangle is a single owned instance
 * updated in place, and the source strings start empty rather than null.
 */
package nss.translator.InformWall;

import android.graphics.Rect;

public class NSInformViewInform{
    private int m_ID;
    private int m_Format;
    private int m_ViewModeChanged;
    private boolean m_bEnable;
    private boolean m_bOccuppied;
    private boolean m_isTuckedUnder;
    /**
     * Created once and never replaced. Rect() returns this same instance, so a caller that edits
     * it edits the stored value.
     */
    private Rect    m_Rect = new Rect();

    private String  m_View_src_type = "";
    private String  m_View_src_name = "";

    public int ID(){
        return m_ID;
    }
    public Rect Rect(){
        return m_Rect;
    }
    public int Format() { return m_Format; }

    public int ViewModeChanged()
    {
        return m_ViewModeChanged;
    }

    public boolean isEnable(){
        return m_bEnable;
    }
    public boolean isOccuppied() {
        return m_bOccuppied;
    }
    public boolean isTuckedUnder(){
        return m_isTuckedUnder;
    }

    public String GetVewSrcType(){
        return m_View_src_type;
    }

    public String GetVewSrcName(){
        return m_View_src_name;
    }

    /**
     * Copies the four edges instead of keeping the argument, so later changes to the caller's Rect
     * do not reach this object.
     */
    public void setRect(Rect rect){
        m_Rect.left   = rect.left;
        m_Rect.right  = rect.right;
        m_Rect.top    = rect.top;
        m_Rect.bottom = rect.bottom;
    }
    /**
     * Converts origin and size to edges. For example, x=10, y=20, width=100, height=50 gives left
     * 10, top 20, right 110, bottom 70.
     */
    public void setRect(int x, int y, int width, int height){
        m_Rect.left   = x;
        m_Rect.right  = x+width;
        m_Rect.top    = y;
        m_Rect.bottom = y+height;
    }

    public void setEnable(boolean enable){
        m_bEnable = enable;
    }
    public void setOccuppied(boolean occuppied)
    {
        m_bOccuppied = occuppied;
    }
    public void setTuckedUnder(boolean isTuckedUnder){
        m_isTuckedUnder = isTuckedUnder;
    }

    public void setID(int ID){
        m_ID = ID;
    }
    public void setFormat(int format) { m_Format = format; }
    public void SetVewSrcType(String view_src_type){
        m_View_src_type = view_src_type;
    }

    public void SetVewSrcName(String view_src_name){
        m_View_src_name = view_src_name;
    }
    public void setViewModeChanged(int changed) { m_ViewModeChanged = changed; }
}
