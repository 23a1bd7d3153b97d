/*
 * The contract for anything that delivers report batches and can be forced to resend its cached
 * ones.
 */
package com.dalnorix.data.acquisition.manager2.request;

public interface RequestSender {
  public void send(RequestData data);

  /**
   * 用于其他地方需要强制发起上报记录时
   */
  public void flush();
}
