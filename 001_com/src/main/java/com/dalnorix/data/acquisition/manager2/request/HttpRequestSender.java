/*
 * Sends batches of report beans over HTTP and caches a batch for later when it cannot be sent.
 * send checks the data, the parser and the report URL, and serializes the items through the
 * parser. It then enqueues an asynchronous request whose RequestCallback writes the batch to the
 * store if the request fails. flush asks that store to resend what it holds.
 */
package com.dalnorix.data.acquisition.manager2.request;

import android.text.TextUtils;

import com.dalnorix.data.acquisition.data2.parser.IDataParser;
import com.dalnorix.data.acquisition.core.AcquisitionEngine;
import com.dalnorix.data.acquisition.errorreport.ErrorRecord;
import com.dalnorix.data.acquisition.errorreport.ErrorReportManager;
import com.dalnorix.data.acquisition.http.HttpClient;
import com.dalnorix.data.acquisition.manager2.DataStore;
import com.dalnorix.data.acquisition.util.DebugLog;
import com.dalnorix.data.acquisition.util.ReportUrlConfig;

public class HttpRequestSender implements RequestSender {

  private static volatile HttpRequestSender instance;
  IDataParser parser;
  DataStore store;

  public HttpRequestSender(IDataParser parser) {
    this.parser = parser;
    // Failed batches always go to the ErrorReportManager singleton, which flush later drains.
    this.store = ErrorReportManager.getInstance();
  }

  /**
   * Only the parser from the first call is used; later calls return the existing sender and ignore
   * their argument.
   */
  public static HttpRequestSender getInstance(IDataParser parser) {
    if (instance == null) {
      synchronized (HttpRequestSender.class) {
        if (instance == null) {
          instance = new HttpRequestSender(parser);
        }
      }
    }
    return instance;
  }

  @Override
  public void send(RequestData requestData) {
    // A null request or item list is logged and dropped, and is never cached.
    if (requestData == null || requestData.items == null) {
      DebugLog.logError("-REQUEST ", "error,data is empty.");
      return;
    }
    // With no parser given, one is fetched from the engine on each send until one is found, after
    // which it is kept.
    if (parser == null) {
      this.parser = AcquisitionEngine.getInstance().getDataParser();
    }
    if (parser == null) {
      // Without a parser the items cannot be serialized, so they are cached, if allowed, to be
      // sent once one is available.
      if (requestData.cacheOnFailure) {
        store.add(new ErrorRecord(requestData.beanClass, requestData.items));
      }
      DebugLog.logError("-REQUEST ", "please import Gson or FastJson");
      return;
    }
    // The URL is looked up per bean class, so each report type can go to its own endpoint.
    if (TextUtils.isEmpty(ReportUrlConfig.getUrl(requestData.beanClass))) {
      if (requestData.cacheOnFailure) {
        store.add(new ErrorRecord(requestData.beanClass, requestData.items));
      }
      DebugLog.logError("-REQUEST ", "please set report url");
      return;
    }

    // enqueue returns at once, and the outcome is handled later by RequestCallback.
    HttpClient.getInstance().newRequest()
        .url(ReportUrlConfig.getUrl(requestData.beanClass))
        .body(parser.parse(requestData.items))
        .build()
        .enqueue(new RequestCallback(this,requestData));
  }

  @Override
  public void flush() {
    store.flushRecords();
  }

}
