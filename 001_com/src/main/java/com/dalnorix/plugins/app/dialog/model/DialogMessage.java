/*
 * Message codes for dialog close and dialog state events.
 */
package com.dalnorix.plugins.app.dialog.model;

public interface DialogMessage {
    int EVENT_DIALOG_CLOSE = 0x8000;
    int EVENT_DIALOG_STATE = 0x8001;
}
