package com.dalnorix.data.acquisition;

/**
 * One reported page, as STCBigData.pageCreate hands it out.
 */
public interface ISTCPage {
    void pageReady();

    void pageLoaded();

    void pageLeave();
}
