/*
 * Receives the outcome of one asynchronous report request. On failure it puts the request's items
 * back into the sender's store, if the request allows caching, and logs the bean class and
 * exception.
 */
package com.dalnorix.data.acquisition.manager2.request;

import com.dalnorix.data.acquisition.errorreport.ErrorRecord;
import com.dalnorix.data.acquisition.http.callback.ResponseCallback;
import com.dalnorix.data.acquisition.util.DebugLog;

class RequestCallback extends ResponseCallback {

  final HttpRequestSender outer;
  final RequestData request;

  RequestCallback(HttpRequestSender outer, RequestData request) {
    this.outer = outer;
    this.request = request;
  }

  @Override
  public void onSuccess(String s) {
  }

  @Override
  public void onFailure(Exception e) {
    // The same beanClass and item list are cached, so a later flush resends exactly this batch.
    if (request.cacheOnFailure) {
      outer.store.add(new ErrorRecord(request.beanClass, request.items));
    }
    DebugLog.logError("-RESPONSE", "send " + request.beanClass.getSimpleName() + " exception:" + e.getClass().getName() + "--" + e.getLocalizedMessage());
  }
}
