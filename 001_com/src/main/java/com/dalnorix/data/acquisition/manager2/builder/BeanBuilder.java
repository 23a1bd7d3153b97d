/*
 * Turns a bean handed in by the developer into the SDK's own bean for reporting. A subclass is
 * built with the shared report info and the input bean, and build() passes both to its createBean
 * hook.
 */
package com.dalnorix.data.acquisition.manager2.builder;

import com.dalnorix.data.acquisition.beanExternal.BaseBeanExternal;
import com.dalnorix.data.acquisition.beanInternal.BaseBean_SDKPrivate;
import com.dalnorix.data.acquisition.data2.ReportInfo;

/**
 * 用于把给开发者使用的bean，转换为sdk内部的bean
 */
public abstract class BeanBuilder<I extends BaseBeanExternal, O extends BaseBean_SDKPrivate> {

  protected ReportInfo core;
  protected I bean;

  public BeanBuilder(ReportInfo core, I bean) {
    this.core = core;
    this.bean = bean;
  }

  /**
   * build adds nothing of its own, so whatever createBean returns is passed straight back.
   */
  public O build() {
    return createBean(core, bean);
  }

  protected abstract O createBean(ReportInfo core, I bean);
}
