/*
 * A process-wide, lazily created event hub. Objects register through addListener, and
 * dispatchEvent calls each listener still alive with an integer type and an optional message.
 * Listeners are held only weakly, so a listener that is garbage-collected drops out at the next
 * dispatch without having to unregister.
 */
package com.dalnorix.data.acquisition.manager2.event;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 事件派发器
 * 其他需要事件分发的对象都要注册进来
 */
public class EventDispatcher {

  /**
   * volatile is needed for the double-checked locking in getInstance, so that other threads see a
   * fully built instance.
   */
  private static volatile EventDispatcher instance;

  /**
   * Weak references let listeners be collected without an unregister call.
   */
  private List<WeakReference<EventListener>> listeners;

  private EventDispatcher() {
    this.listeners = new ArrayList<>();
  }

  public static EventDispatcher getInstance() {
    if (instance == null) {
      synchronized (EventDispatcher.class) {
        if (instance == null) {
          instance = new EventDispatcher();
        }
      }
    }
    return instance;
  }

  public void dispatchEvent(int type, Object msg) {
    Iterator<WeakReference<EventListener>> iterator = listeners.iterator();
    while (iterator.hasNext()) {
      WeakReference<EventListener> reference = iterator.next();
      // A cleared reference, or a null entry, is removed through the iterator, which is the only
      // safe way to delete while looping.
      EventListener listener = reference == null ? null : reference.get();
      if (listener == null) {
        iterator.remove();
        continue;
      }
      // Listeners run synchronously on the caller's thread, in the order they were registered.
      listener.onEvent(type, msg);
    }
  }

  public void notifyEvent(int type) {
    dispatchEvent(type, null);
  }

  public void addListener(EventListener listener) {
    if (listeners != null) {
      listeners.add(new WeakReference<EventListener>(listener));
    }
  }
}
