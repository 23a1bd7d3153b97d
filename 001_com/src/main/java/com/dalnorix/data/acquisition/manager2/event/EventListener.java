/*
 * The callback EventDispatcher invokes. msg is null when the event was sent through notifyEvent.
 */
package com.dalnorix.data.acquisition.manager2.event;

public interface EventListener {

  public void onEvent(int type, Object msg);
}
