/*
 * Playback state for active playing. Buffer, pause, drag, error, stop, complete and, through
 * toIdle, FinishState are allowed. Each installs a new state on the machine and returns true, or
 * returns false for a null machine. Api and ready are refused with an error log. Unlike buffer,
 * pause and drag, this state refuses a move to itself, so a repeated play request leaves the
 * machine unchanged and returns false.
 */
package com.dalnorix.data.acquisition.data2.state;

import com.dalnorix.data.acquisition.util.DebugLog;

public class PlayState implements State {

    @Override
    public boolean toApi(PlayStateMachine ctx) {
        DebugLog.logError("-PLAY    ", "You can't switch to api state from play state !");
        return false;
    }

    @Override
    public boolean toReady(PlayStateMachine ctx) {
        DebugLog.logError("-PLAY    ", "You can't switch to ready state from play state !");
        return false;
    }

    @Override
    public boolean toBuffer(PlayStateMachine ctx) {
        if (ctx != null) {
            // Buffering mid-play moves to BufferState. Its toPlay refuses, so playback does not
            // return to this state from there.
            ctx.setState(new BufferState());
            return true;
        }
        return false;
    }

    @Override
    public boolean toPlay(PlayStateMachine ctx) {
        // A repeated play is logged and refused, while buffer, pause and drag each accept a move
        // to themselves.
        DebugLog.logError("-PLAY    ", "You can't switch to play state from play state !");
        return false;
    }

    @Override
    public boolean toPause(PlayStateMachine ctx) {
        if (ctx != null) {
            ctx.setState(new PauseState());
            return true;
        }
        return false;
    }

    @Override
    public boolean toDrag(PlayStateMachine ctx) {
        if (ctx != null) {
            ctx.setState(new DragState());
            return true;
        }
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
        if (ctx != null) {
            ctx.setState(new CompleteState());
            return true;
        }
        return false;
    }

    @Override
    public boolean toIdle(PlayStateMachine ctx) {
        if (ctx != null) {
            ctx.setState(new FinishState());
            return true;
        }
        return false;
    }
}
