package com.dalnorix.data.acquisition.manager2.page;

import com.dalnorix.data.acquisition.ISTCPage;
import com.dalnorix.data.acquisition.beanExternal.IPageData;

/**
 * Creates pages and tells which one is current.
 */
public interface IPageManager {
    ISTCPage pageCreate(IPageData data);

    ISTCPageInternal getCurrentPage();

    String getCurrentPageId();

    String getCurrentPageSid();

    boolean hasPage();
}
