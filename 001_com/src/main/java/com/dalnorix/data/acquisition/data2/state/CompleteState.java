/*
 * Playback state after completion, reached from the play, buffer, pause and drag states through
 * toComplete. Every transition except toIdle logs an error naming the requested state and returns
 * false, complete-to-complete included. toIdle installs a new FinishState and returns true, or
 * returns false when the machine is null.
 */
package com.dalnorix.data.acquisition.data2.state;

import com.dalnorix.data.acquisition.util.DebugLog;

public class CompleteState implements State {
    @Override
    public boolean toApi(PlayStateMachine ctx) {
        DebugLog.logError("-PLAY    ", "You can't switch to api state from complete state !");
        return false;
    }

    @Override
    public boolean toReady(PlayStateMachine ctx) {
        DebugLog.logError("-PLAY    ", "You can't switch to ready state from complete state !");
        return false;
    }

    @Override
    public boolean toBuffer(PlayStateMachine ctx) {
        DebugLog.logError("-PLAY    ", "You can't switch to buffer state from complete state !");
        return false;
    }

    @Override
    public boolean toPlay(PlayStateMachine ctx) {
        DebugLog.logError("-PLAY    ", "You can't switch to play state from complete state !");
        return false;
    }

    @Override
    public boolean toPause(PlayStateMachine ctx) {
        DebugLog.logError("-PLAY    ", "You can't switch to pause state from complete state !");
        return false;
    }

    @Override
    public boolean toDrag(PlayStateMachine ctx) {
        DebugLog.logError("-PLAY    ", "You can't switch to drag state from complete state !");
        return false;
    }

    @Override
    public boolean toError(PlayStateMachine ctx) {
        DebugLog.logError("-PLAY    ", "You can't switch to error state from complete state !");
        return false;
    }

    @Override
    public boolean toStop(PlayStateMachine ctx) {
        DebugLog.logError("-PLAY    ", "You can't switch to stop state from complete state !");
        return false;
    }

    @Override
    public boolean toComplete(PlayStateMachine ctx) {
        DebugLog.logError("-PLAY    ", "You can't switch to complete state from complete state !");
        return false;
    }

    @Override
    public boolean toIdle(PlayStateMachine ctx) {
        // The only way out of this state; from FinishState, toApi leads back to ApiState.
        if (ctx != null) {
            ctx.setState(new FinishState());
            return true;
        }
        return false;
    }

}
