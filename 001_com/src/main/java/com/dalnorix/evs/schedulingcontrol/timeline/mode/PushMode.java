/*
 * Binds BaseMode to the push mode; checkTimeLine skips it, so only the delayed notices apply.
 */
package com.dalnorix.evs.schedulingcontrol.timeline.mode;

public class PushMode extends BaseMode {

    private static final String TAG = "PushMode";
    public static final String MODE = "push";

    public PushMode() {
        super.mode = MODE;
    }

}
