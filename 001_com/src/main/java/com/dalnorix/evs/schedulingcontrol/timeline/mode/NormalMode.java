/*
 * Binds BaseMode to the normal mode, the only mode whose tasks reach ScheduleContentManager.
 */
package com.dalnorix.evs.schedulingcontrol.timeline.mode;

public class NormalMode extends BaseMode {

    private static final String TAG = "NormalMode";
    public static final String MODE = "normal";

    public NormalMode() {
        super.mode = MODE;
    }

}
