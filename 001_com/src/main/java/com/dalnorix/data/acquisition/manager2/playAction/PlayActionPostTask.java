/*
 * Runnable that holds one record and its class, and on run hands both to the owning session's
 * callback with false as the third argument.
 */
package com.dalnorix.data.acquisition.manager2.playAction;

class PlayActionPostTask implements Runnable {

  final PlayActionSession owner;
  final Object payload;
  final Class payloadType;

  PlayActionPostTask(PlayActionSession owner, Object payload, Class payloadType) {
    this.owner = owner;
    this.payload = payload;
    this.payloadType = payloadType;
  }

  @Override
  public void run() {
    owner.callback.report(payload, payloadType, false);
  }
}
