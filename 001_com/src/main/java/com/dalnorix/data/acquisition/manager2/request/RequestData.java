/*
 * Holds one batch to send: the beans, their class (which picks the report URL) and whether to
 * cache the batch if sending fails.
 */
package com.dalnorix.data.acquisition.manager2.request;

import java.util.List;

public class RequestData {
  public List items;
  public Class beanClass;
  /**
   * The default of true is always overwritten by the only constructor.
   */
  public boolean cacheOnFailure = true;

  public RequestData(List items, Class beanClass,boolean cacheOnFailure) {
    this.items = items;
    this.beanClass = beanClass;
    this.cacheOnFailure = cacheOnFailure;
  }
}
