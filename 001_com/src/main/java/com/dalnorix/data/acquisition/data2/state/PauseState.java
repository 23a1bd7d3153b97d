/*
 * Playback state while paused; PlayState, BufferState and DragState enter it through toPause.
 * Buffer, pause, drag, error, stop, complete and, through toIdle, FinishState are allowed. Each
 * installs a new state object and returns true, or returns false when the machine is null. Api and
 * ready requests log an error and return false, and play is refused with a log saying play is
 * needed only once.
 */
package com.dalnorix.data.acquisition.data2.state;

import com.dalnorix.data.acquisition.util.DebugLog;

public class PauseState implements State {
    @Override
    public boolean toApi(PlayStateMachine ctx) {
        DebugLog.logError("-PLAY    ", "You can't switch to api state from pause state !");
        return false;
    }

    @Override
    public boolean toReady(PlayStateMachine ctx) {
        DebugLog.logError("-PLAY    ", "You can't switch to ready state from pause state !");
        return false;
    }

    @Override
    public boolean toBuffer(PlayStateMachine ctx) {
        if (ctx != null) {
            ctx.setState(new BufferState());
            return true;
        }
        return false;
    }

    @Override
    public boolean toPlay(PlayStateMachine ctx) {
        // Refused as in buffer and drag; the machine stays paused.
        DebugLog.logError("-PLAY    ", "play state only need once time,so  ignore this!");
        return false;
    }

    @Override
    public boolean toPause(PlayStateMachine ctx) {
        if (ctx != null) {
            // Pausing again installs a fresh PauseState and returns true.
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
