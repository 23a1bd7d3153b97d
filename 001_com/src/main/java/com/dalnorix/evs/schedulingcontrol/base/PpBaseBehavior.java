/*
 * Base behavior that ties a UI behavior to its ControlFacade: it registers itself on construction,
 * unregisters on destroy, reports render-ready as the target's start, and relays errors, info and
 * completion. Subclasses implement pause, resume and stop, and may take keys through
 * disPatchKeyEvent.
 */
package com.dalnorix.evs.schedulingcontrol.base;

import android.view.KeyEvent;

import com.dalnorix.evs.base.BaseBehavior;
import com.dalnorix.evs.schedulingcontrol.Event;
import com.dalnorix.plugins.sdk.BasePlugin;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulUiBehavior;

public abstract class PpBaseBehavior extends BaseBehavior {
    protected ControlFacade controlFacade;

    public PpBaseBehavior(XulPresenter presenter, BasePlugin pluginObj, ControlFacade controlFacades) {
        super(presenter, pluginObj);
        this.controlFacade = controlFacades;
        // Registration happens in the constructor, so the facade must be non-null, and it receives
        // this object before the subclass constructor body has run.
        controlFacade.onBehaviorCreated(this);
    }


    public abstract void pause();

    public abstract void resume();

    public abstract void stop();

    public void reset() {

    }

    public boolean reuseBehavior(String key) {
        return false;
    }

    public boolean onNewData(String data) {
        return false;
    }

    public void onGetParentBehavior(XulUiBehavior uiBehavior) {
    }

    @Override
    public void xulOnRenderIsReady() {
        super.xulOnRenderIsReady();
        if (controlFacade != null) {
            controlFacade.onTargetStart();
        }
    }

    @Override
    public void xulOnDestroy() {
        super.xulOnDestroy();
        // Unlike the other facade calls this one is not null-checked; removing this behavior makes
        // the facade's target fall back to the previous one.
        controlFacade.onBehaviorDestroy(this);
    }

    protected void onError() {
        if (controlFacade != null) {
            controlFacade.onError();
        }
    }

    protected void onInfo(Event event) {
        if (controlFacade != null) {
            controlFacade.onInfo(event);
        }
    }

    protected void onFinished() {
        if (controlFacade != null) {
            controlFacade.onFinished();
        }
    }

    public boolean disPatchKeyEvent(KeyEvent keyEvent) {
        return false;
    }

    @Override
    public boolean xulOnDispatchKeyEvent(KeyEvent event) {
        boolean handle = super.xulOnDispatchKeyEvent(event);
        if (controlFacade != null) {
            // super always runs first, then the facade is asked; if it returns true,
            // disPatchKeyEvent is skipped by short-circuit. The event counts as handled if any of
            // the three says so.
            return controlFacade.handleKeyEvent(event) || disPatchKeyEvent(event) || handle;
        }
        return disPatchKeyEvent(event) || handle;
    }

}
