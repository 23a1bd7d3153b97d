/*
 * Passed to the page manager's pageCreate to describe a new page.
 */
package com.dalnorix.data.acquisition.beanExternal;

public interface IPageData extends BaseBeanExternal {
    PageParams getPageParams();
}
