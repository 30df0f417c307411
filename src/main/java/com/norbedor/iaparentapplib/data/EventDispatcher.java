package com.norbedor.iaparentapplib.data;

import android.util.Log;

import com.norbedor.iaparentapplib.jni.DataManagerJNI;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listeners are held through WeakReference, so registering does not keep a listener alive and its
 * owner must hold it. Cleared references are pruned lazily during lookup and dispatch.
 */
public abstract class EventDispatcher
{

    /**
     * Locates the listener who has registered for the given event
     */
    private int indexOfListenerForEvent(String eventName, EventListener listener)
    {
        int indexOfListener = -1;

        List<WeakReference<EventListener>> listenerList = m_listenerMap.get(eventName);
        if (listenerList != null && listenerList.size() > 0)
        {
            // Walks backwards so that remove(i) never shifts an entry not yet visited.
            for (int i = listenerList.size() - 1; i >= 0; i--)
            {
                EventListener weakListener = listenerList.get(i).get();
                if (weakListener == null)
                {
                    // The weak reference has been garbage
                    // collected remove it
                    listenerList.remove(i);
                    continue;
                }

                // Compares identity, not equals. Two equal but distinct listeners count as
                // different.
                if (weakListener == listener)
                {
                    indexOfListener = i;
                    break;
                }
            }
        }

        return indexOfListener;
    }

    /**
     * Adds a listener for the specified event
     * @param eventName
     * @param listener
     */
    public void addListener(String eventName, EventListener listener)
    {
        if (listener == null)
        {
            Log.w("EventDispatcher", "Attempted to register a null listener. This does nothing");
            return;
        }

        // If the event map doesn't have an item for this event yet, add one right now
        if (!m_listenerMap.containsKey(eventName))
            m_listenerMap.put(eventName, new ArrayList<WeakReference<EventListener>>());

        // If the listener is already in the list, don't register it again
        if (!isListenerRegisteredForEvent(eventName, listener))
            m_listenerMap.get(eventName).add(new WeakReference<EventListener>(listener));
    }

    /**
     * Dispatch the indicated event to our listeners
     * @param eventName The name of the event that occurred
     */
    public void dispatchEvent(String eventName, Map<String, String> properties)
    {
        List<WeakReference<EventListener>> listenerList = m_listenerMap.get(eventName);
        if (listenerList != null && listenerList.size() > 0)
        {
            // Newest registrations are notified first. A listener added from inside a handler
            // lands past the cursor and misses this dispatch.
            for (int i = listenerList.size() - 1; i >= 0; i--)
            {
                EventListener weakListener = listenerList.get(i).get();
                if (weakListener == null)
                {
                    // The weak reference has been garbage
                    // collected remove it
                    listenerList.remove(i);
                    continue;
                }

                weakListener.handleEvent(eventName, properties);
            }
        }
        
        // Always forwarded to native, even when no Java listener exists for the event.
        DataManagerJNI.DispatchEvent(eventName, properties);
    }

    /**
     * Determine if the event already has the listener stored
     * @param eventName The name of the event we are looking for
     * @param listener The EventListener we are looking for
     * @return True if the event listener is already in the listener map. False otherwise
     */
    public boolean isListenerRegisteredForEvent(String eventName, EventListener listener)
    {
        return indexOfListenerForEvent(eventName, listener) >= 0;
    }

    /**
     * Removes a listener from the event
     * @param eventName
     * @param listener
     */
    public void removeListener(String eventName, EventListener listener)
    {
        if (listener == null)
        {
            Log.w("EventDispatcher", "Attempted to remove a null listener. This does nothing");
            return;
        }

        // Find the actual listener object that's stored (we need its index)
        int indexOfListener = indexOfListenerForEvent(eventName, listener);

        // If there is a valid listener instance, remove it from the list
        if (indexOfListener >= 0)
            m_listenerMap.get(eventName).remove(indexOfListener);
    }


    /**
     * Hashmap that maps the EventListeners for each event.
     * This map never gets cleared
     */
    private Map<String, List<WeakReference<EventListener>>> m_listenerMap = new HashMap<String, List<WeakReference<EventListener>>>();
}
