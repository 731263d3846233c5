/*
 * Multicast event: handlers are added and removed under the object's lock, with duplicates
 * ignored. `Raise` copies the list under that lock and then calls each handler outside it, so a
 * handler can add or remove handlers without a ConcurrentModificationException, and the change
 * takes effect on the next `Raise`.
 */
package nss.model;

import java.util.ArrayList;

public class NSSEvent {
    public interface EventHandler{
        void OnEvent(Object sender, Object args);
    }
    private ArrayList<EventHandler> m_HandlerList = new ArrayList<>();
    
    public synchronized void AddHandler(EventHandler handler){
        if(!m_HandlerList.contains(handler)){
            m_HandlerList.add(handler);
        }
    }

    public void Raise(Object sender, Object args){
        ArrayList<EventHandler> list;
        synchronized (this) {
            if (m_HandlerList.size() == 0) return;
            list = (ArrayList<EventHandler>) m_HandlerList.clone();
        }
        for (EventHandler item : list) {
            item.OnEvent(sender, args);
        }
    }
    
    public synchronized void RemoveHandler(EventHandler handler){
        if(m_HandlerList.contains(handler)){
            m_HandlerList.remove(handler);
        }
    }

    @Override
    public void finalize() throws Throwable {
        m_HandlerList.clear();
        super.finalize();
    }
}
