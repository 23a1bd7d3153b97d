/*
 * Playback state after a failure, reached through toError from the api, play, buffer, pause and
 * drag states. Every request except toComplete and toIdle logs an error and returns false, a
 * second error included. toComplete returns false without a log. toIdle installs a new FinishState
 * and returns true, or false for a null machine.
 */
package com.dalnorix.data.acquisition.data2.state;

import com.dalnorix.data.acquisition.util.DebugLog;

public class ErrorState implements State {
    @Override
    public boolean toApi(PlayStateMachine ctx) {
        DebugLog.logError("-PLAY    ", "You can't switch to api state from error state !");
        return false;
    }

    @Override
    public boolean toReady(PlayStateMachine ctx) {
        DebugLog.logError("-PLAY    ", "You can't switch to ready state from error state !");
        return false;
    }

    @Override
    public boolean toBuffer(PlayStateMachine ctx) {
        DebugLog.logError("-PLAY    ", "You can't switch to buffer state from error state !");
        return false;
    }

    @Override
    public boolean toPlay(PlayStateMachine ctx) {
        DebugLog.logError("-PLAY    ", "You can't switch to play state from error state !");
        return false;
    }

    @Override
    public boolean toPause(PlayStateMachine ctx) {
        DebugLog.logError("-PLAY    ", "You can't switch to pause state from error state !");
        return false;
    }

    @Override
    public boolean toDrag(PlayStateMachine ctx) {
        DebugLog.logError("-PLAY    ", "You can't switch to drag state from error state !");
        return false;
    }

    @Override
    public boolean toError(PlayStateMachine ctx) {
        DebugLog.logError("-PLAY    ", "You can't switch to error state from error state !");
        return false;
    }

    @Override
    public boolean toStop(PlayStateMachine ctx) {
        DebugLog.logError("-PLAY    ", "You can't switch to stop state from error state !");
        return false;
    }

    @Override
    public boolean toComplete(PlayStateMachine ctx) {
        // Silent refusal: an errored session is not moved to complete, and nothing is logged.
        return false;
    }

    @Override
    public boolean toIdle(PlayStateMachine ctx) {
        if (ctx != null) {
            // The only exit, leading to FinishState.
            ctx.setState(new FinishState());
            return true;
        }
        return false;
    }
}
