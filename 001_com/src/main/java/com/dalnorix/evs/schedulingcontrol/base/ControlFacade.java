/*
 * Callbacks through which a behavior reports its start, errors, info events, completion, creation,
 * destruction and key presses to its controller.
 */
package com.dalnorix.evs.schedulingcontrol.base;

import android.view.KeyEvent;

import com.dalnorix.evs.schedulingcontrol.Event;

public interface ControlFacade {

    void onTargetStart();

    void onError();

    void onInfo(Event event);

    void onBehaviorCreated(PpBaseBehavior behavior);

    void onBehaviorDestroy(PpBaseBehavior baseBehavior);

    void onFinished();

    boolean handleKeyEvent(KeyEvent keyEvent);
}
