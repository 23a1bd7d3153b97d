/*
 * Holds the settings of one dialog request. A Builder gathers them through chained setters,
 * starting from a type and a page id. show() copies them into a new DialogInfo and passes it to
 * DialogManager.INSTANCE.openDialog, returning the control that call gives back. The owner page
 * and control fields are not set by the builder, and clear() nulls the object references held
 * here.
 */
package com.dalnorix.plugins.app.dialog;

import android.content.DialogInterface;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.behavior.XulUiBehavior;

public class DialogInfo {
    public int mType;
    public String mPageId;
    public String mLabel;
    public int mCloseType;
    public XulDataNode mExtInfo;
    public String mId;
    public boolean mCombine;
    public long mDelayClose;
    public long mTimeout;
    public boolean mGlobal;
    public DialogInterface.OnDismissListener mDismissListener;
    public boolean mNotifyClose;
    public boolean mState;

    public int mNotifyCloseMessageId;
    public Object mNotifyCloseData;
    public int mNotifyStateMessageId;
    public Object mNotifyStateData;
    public DialogCustomEvent mCustomEvent;

    /**
     * Not copied from the Builder: the constructor leaves it null and clear() resets it to null.
     */
    public XulUiBehavior mOwnerPageInstance;
    /**
     * Also not from the Builder; clear() first detaches its presenter, so anyone still holding
     * this control then gets null from getPresenter().
     */
    public DialogControlImpl mDialogControl;

    /**
     * Copies each builder field; objects such as mExtInfo, the listeners and the data values are
     * shared references, not duplicates.
     */
    public DialogInfo(Builder builder) {
        mType = builder.mType;
        mPageId = builder.mPageId;
        mLabel = builder.mLabel;
        mCloseType = builder.mCloseType;
        mExtInfo = builder.mExtInfo;
        mId = builder.mId;
        mCombine = builder.mCombine;
        mDelayClose = builder.mDelayClose;
        mTimeout = builder.mTimeout;
        mGlobal = builder.mGlobal;
        mDismissListener = builder.mDismissListener;
        mNotifyClose = builder.mNotifyClose;
        mState = builder.mState;
        mNotifyCloseMessageId = builder.mNotifyCloseMessageId;
        mNotifyCloseData = builder.mNotifyCloseData;
        mNotifyStateMessageId = builder.mNotifyStateMessageId;
        mNotifyStateData = builder.mNotifyStateData;
        mCustomEvent = builder.mCustomEvent;
    }

    /**
     * Ints, booleans and strings keep their values; only object references are dropped.
     */
    public void clear() {
        mOwnerPageInstance = null;
        mExtInfo = null;
        // Needed because the control may never have been assigned.
        if (mDialogControl != null) {
            mDialogControl.mXulPresenter = null;
        }
        mDialogControl = null;
        mDismissListener = null;
        mNotifyCloseData = null;
        mNotifyStateData = null;
        mCustomEvent = null;
    }

    public static class Builder {
        private int mType;
        private String mPageId;

        private String mLabel;
        private int mCloseType;
        private XulDataNode mExtInfo;
        private String mId;
        private boolean mCombine;
        private long mDelayClose;
        private long mTimeout;
        private boolean mGlobal;
        private DialogInterface.OnDismissListener mDismissListener;
        private boolean mNotifyClose;
        private boolean mState;
        private int mNotifyCloseMessageId;
        private Object mNotifyCloseData;
        private int mNotifyStateMessageId;
        private Object mNotifyStateData;
        private DialogCustomEvent mCustomEvent;

        /**
         * Type and page id are the only required values; every other setting defaults to 0, false
         * or null.
         */
        public Builder(int type, String pageId) {
            mType = type;
            mPageId = pageId;
        }

        public Builder closeType(int mCloseType) {
            this.mCloseType = mCloseType;
            return this;
        }

        public Builder label(String mLabel) {
            this.mLabel = mLabel;
            return this;
        }

        public Builder extInfo(XulDataNode mExtInfo) {
            this.mExtInfo = mExtInfo;
            return this;
        }

        /**
         * Sets the id and turns combining on together; this builder has no setter to turn
         * combining off again.
         */
        public Builder combine(String mId) {
            this.mId = mId;
            this.mCombine = true;
            return this;
        }

        public Builder delayClose(long mDelayClose) {
            this.mDelayClose = mDelayClose;
            return this;
        }

        public Builder timeout(long mTimeout) {
            this.mTimeout = mTimeout;
            return this;
        }

        public Builder global(boolean mGlobal) {
            this.mGlobal = mGlobal;
            return this;
        }

        /**
         * Turns on the close notice only; the message id stays 0 and the data stays null.
         */
        public Builder notifyClose() {
            this.mNotifyClose = true;
            return this;
        }

        /**
         * Same flag as the no-argument form, plus the message id and data for the notice.
         */
        public Builder notifyClose(int mNotifyCloseMessageId, Object mNotifyCloseData) {
            mNotifyClose = true;
            this.mNotifyCloseMessageId = mNotifyCloseMessageId;
            this.mNotifyCloseData = mNotifyCloseData;
            return this;
        }

        /**
         * State counterpart of notifyClose; the message id stays 0 and the data stays null.
         */
        public Builder notifyDialogState() {
            mState = true;
            return this;
        }

        /**
         * Turns on state notices and stores the message id and data together.
         */
        public Builder notifyDialogState(int mNotifyStateMessageId, Object mNotifyStateData) {
            mState = true;
            this.mNotifyStateMessageId = mNotifyStateMessageId;
            this.mNotifyStateData = mNotifyStateData;
            return this;
        }

        public Builder onDismissListener(DialogInterface.OnDismissListener mDismissListener) {
            this.mDismissListener = mDismissListener;
            return this;
        }

        public Builder onCustomEventListener(DialogCustomEvent mCustomEvent) {
            this.mCustomEvent = mCustomEvent;
            return this;
        }

        /**
         * Each call builds a fresh DialogInfo from the builder's current values and hands it to
         * the shared manager.
         */
        public DialogControl show() {
            return DialogManager.INSTANCE.openDialog(new DialogInfo(this));
        }
    }
}
