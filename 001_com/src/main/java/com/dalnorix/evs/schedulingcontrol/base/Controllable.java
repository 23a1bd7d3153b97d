/*
 * Base controller for a module that drives a stack of behaviors and relays what they report to one
 * EventCallback. Behaviors register themselves when constructed and unregister when destroyed, and
 * the most recently registered one becomes the target that pause, resume, stop and reset are
 * forwarded to. start marks the module as starting and hands the data to the subclass. The module
 * counts as finished starting once the target's render is ready and a callback is set. Behaviors
 * are held only through weak references.
 */
package com.dalnorix.evs.schedulingcontrol.base;

import android.view.KeyEvent;

import com.dalnorix.evs.schedulingcontrol.Event;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.utils.XulLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class Controllable implements ControlFacade {
    /**
     * Top of behaviorStack, or null when the stack is empty; every use must check both the
     * reference and its referent.
     */
    protected WeakReference<PpBaseBehavior> target;
    protected EventCallback callback;
    /**
     * Newest behavior sits at index 0; entries are weak, so a collected behavior leaves a cleared
     * reference in the list until it is removed.
     */
    private List<WeakReference<PpBaseBehavior>> behaviorStack = new ArrayList<>();
    private ModuleState currentState = ModuleState.STATE_READY;
    private final String controllableType;
    public static final String TAG = "Controllable";

    public Controllable(String type) {
        this.controllableType = type;
    }

    /**
     * 此方法支持动态变更页面数据
     *
     * @return 页面或roombase数据改变
     */
    public boolean changeData(XulDataNode dataNode) {
        // The default reports no change; subclasses that can apply new data override this.
        return false;
    }

    public String getType() {
        return controllableType;
    }

    protected void addBehavior(PpBaseBehavior behavior) {
        WeakReference<PpBaseBehavior> reference = new WeakReference<>(behavior);
        // Inserting at index 0 makes the newest behavior the target, so a behavior created on top
        // of another takes over the control calls until it is removed.
        behaviorStack.add(0, reference);
        target = reference;
    }

    protected void removeBehavior(PpBaseBehavior behavior) {
        // Only the first matching entry is removed, and the loop breaks right after remove so the
        // for-each iterator never advances over the modified list.
        for (WeakReference<PpBaseBehavior> reference : behaviorStack) {
            if (behavior == reference.get()) {
                behaviorStack.remove(reference);
                break;
            }
        }
        // The target is recomputed even when nothing matched; after the top is removed, the
        // behavior registered before it becomes the target again.
        target = behaviorStack.isEmpty() ? null : behaviorStack.get(0);
    }

    protected void setCurrentState(ModuleState state) {
        this.currentState = state;
    }

    public ModuleState getCurrentState() {
        return currentState;
    }

    public void setCallback(EventCallback callback) {
        this.callback = callback;
    }

    public void start(XulDataNode xulDataNode) {
        // The state is set before onStart so that the subclass, and any behavior it creates,
        // already sees STATE_STARTING.
        setCurrentState(ModuleState.STATE_STARTING);
        onStart(xulDataNode);
    }

    protected abstract void onStart(XulDataNode parameter);

    public void pause() {
        // Control calls do nothing when no behavior is registered or the top one has been
        // collected.
        if ((target == null) || (target.get() == null)) {
            return;
        }
        target.get().pause();
    }

    public void resume() {
        if ((target == null) || (target.get() == null)) {
            return;
        }
        target.get().resume();
    }

    public void stop() {
        if ((target == null) || (target.get() == null)) {
            return;
        }
        target.get().stop();
    }

    public void reset() {
        if ((target == null) || (target.get() == null)) {
            return;
        }
        target.get().reset();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        XulLog.d(TAG, "finalize ------------" + getClass().getSimpleName() + "------------");
    }

    @Override
    public void onTargetStart() {
        // Without a callback the state stays at STATE_STARTING, since the transition is made only
        // inside this check.
        if (callback != null) {
            callback.onModuleStateOK();
            setCurrentState(ModuleState.STATE_START_FINISHED);
        }
    }

    @Override
    public void onError() {
        if (callback != null) {
            callback.onError();
        }
    }

    @Override
    public void onFinished() {
        if (callback != null) {
            callback.onFinished();
        }
    }

    @Override
    public void onBehaviorCreated(PpBaseBehavior behavior) {
        addBehavior(behavior);
    }

    @Override
    public void onBehaviorDestroy(PpBaseBehavior behavior) {
        removeBehavior(behavior);
    }

    @Override
    public boolean handleKeyEvent(KeyEvent event) {
        // Key events are reported as unhandled when no callback is set.
        return callback != null && callback.handleKeyEvent(event);
    }

    @Override
    public void onInfo(Event event) {
        if (callback != null) {
            callback.onInfo(event);
        }
    }

    public enum ModuleState {
        STATE_READY,
        STATE_STARTING,
        STATE_START_FINISHED
    }
}
