/*
 * Callback contract that receives HID input as touchpad, mouse, keyboard, multi-touch batch and RC
 * events.
 */
package nss.translator.PMDesktop;

import java.util.ArrayList;

public interface HIDInputHandler {
    void OnTouchPadEvent(int wheel, int HIDValue, int flag);
    void OnMouseEvent(int wheel ,int x, int y);
    void OnKeyboardEvent(int wheel, int flag);
    void OnTouchEvent(ArrayList<HIDTouchEvent> events, int length, int offset);
    void OnRCEvent(int wheel ,int x, int y);
}
