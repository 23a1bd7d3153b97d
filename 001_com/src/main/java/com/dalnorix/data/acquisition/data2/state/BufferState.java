/*
 * Playback state for buffering; PlayState, PauseState and DragState move here through toBuffer.
 * Buffer, pause, drag, error, stop, complete and, through toIdle, FinishState are allowed. Each of
 * these puts a new state object on the machine and returns true, or returns false when the machine
 * is null. Api and ready are refused with an error log, and play is refused because, per its log
 * message, play happens only once.
 */
package com.dalnorix.data.acquisition.data2.state;

import com.dalnorix.data.acquisition.util.DebugLog;

public class BufferState implements State {
    @Override
    public boolean toApi(PlayStateMachine ctx) {
        DebugLog.logError("-PLAY    ", "You can't switch to api state from buffer state !");
        return false;
    }


    @Override
    public boolean toReady(PlayStateMachine ctx) {
        DebugLog.logError("-PLAY    ", "You can't switch to ready state from buffer state !");
        return false;
    }

    @Override
    public boolean toBuffer(PlayStateMachine ctx) {
        if (ctx != null) {
            // Buffering again replaces this object with a fresh BufferState and still returns
            // true.
            ctx.setState(new BufferState());
            return true;
        }
        return false;
    }

    @Override
    public boolean toPlay(PlayStateMachine ctx) {
        // The machine stays in BufferState after this refusal.
        DebugLog.logError("-PLAY    ", "play state only need once time,so  ignore this!");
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
