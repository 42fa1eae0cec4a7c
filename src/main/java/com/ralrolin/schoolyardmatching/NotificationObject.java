/*
 * Keeps a lock-guarded list of property listeners that subclasses notify of value changes. Each
 * listener gets its own event with this object as the source.
 */
package com.ralrolin.schoolyardmatching;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class NotificationObject {

    protected final Object lock = new Object();

    protected List<PropertyChangeListener> listeners = new ArrayList<PropertyChangeListener>();

    public void register(PropertyChangeListener obj) {
        synchronized (lock) {
            // Duplicates are matched with equals, so registering the same listener twice still
            // notifies it once.
            if (!this.listeners.contains(obj)) {
                this.listeners.add(obj);
            }
        }
    }
    public void unregister(PropertyChangeListener obj) {
        synchronized (lock) {
            this.listeners.remove(obj);
        }
    }
    protected void notifyListeners(String property, Object oldValue, Object newValue) {
        // The comparison is by reference, so distinct objects with equal contents still fire an
        // event.
        if (oldValue != newValue) {
            synchronized (lock) {
                // Listeners run while the lock is held, so a listener must not register or
                // unregister during propertyChange, because the list would change under this loop.
                for(PropertyChangeListener listener : listeners) {
                    listener.propertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
                }
            }
        }
    }
}
