/*
 * Single-method sink that receives a UserActionData record for reporting.
 */
package com.dalnorix.data.acquisition.manager2.useraction;

import com.dalnorix.data.acquisition.beanInternal.UserActionData;

public interface UserActionListener {
  void report(UserActionData data);
}
