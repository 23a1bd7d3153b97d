/*
 * Playback state installed by FinishState.toApi. Moves to ready, error and stop, and toIdle to
 * FinishState, each set a new state object on the given machine and return true. Requests for api,
 * buffer, play, pause or drag log an error and return false. toComplete returns false without
 * logging, and any move with a null machine returns false.
 */
package com.dalnorix.data.acquisition.data2.state;

import com.dalnorix.data.acquisition.util.DebugLog;

public class ApiState implements State {
    @Override
    public boolean toApi(PlayStateMachine ctx) {
        DebugLog.logError("-PLAY    ", "You can't switch to api state from api state !");
        return false;
    }

    @Override
    public boolean toReady(PlayStateMachine ctx) {
        if (ctx != null) {
            ctx.setState(new ReadyState());
            return true;
        }
        return false;
    }

    @Override
    public boolean toBuffer(PlayStateMachine ctx) {
        DebugLog.logError("-PLAY    ", "You can't switch to buffer state from api state !");
        return false;
    }

    @Override
    public boolean toPlay(PlayStateMachine ctx) {
        DebugLog.logError("-PLAY    ", "You can't switch to play state from api state !");
        return false;
    }

    @Override
    public boolean toPause(PlayStateMachine ctx) {
        DebugLog.logError("-PLAY    ", "You can't switch to pause state from api state !");
        return false;
    }

    @Override
    public boolean toDrag(PlayStateMachine ctx) {
        DebugLog.logError("-PLAY    ", "You can't switch to drag state from api state !");
        return false;
    }

    @Override
    public boolean toError(PlayStateMachine ctx) {
        if (ctx != null) {
            ctx.setState(new ErrorState());
            return true;
        }
        return false;
    }

    @Override
    public boolean toStop(PlayStateMachine ctx) {
        if (ctx != null) {
            ctx.setState(new StopState());
            return true;
        }
        return false;
    }

    @Override
    public boolean toComplete(PlayStateMachine ctx) {
        // Refused silently, unlike the logged refusals above.
        return false;
    }

    @Override
    public boolean toIdle(PlayStateMachine ctx) {
        if (ctx != null) {
            // toIdle lands in FinishState, whose toApi returns the machine to this state.
            ctx.setState(new FinishState());
            return true;
        }
        return false;
    }
}
