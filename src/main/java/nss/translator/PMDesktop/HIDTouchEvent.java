/*
 * Plain mutable record for one touch point: identifier, action, two parameters.
 */
package nss.translator.PMDesktop;

public class HIDTouchEvent 
{
    public int ID;
    public int HIDAction;
    public int TouchParam1;
    public int TouchParam2;
}
