/*
 * Playback state marking the end of a session. ApiState, BufferState, CompleteState, DragState,
 * ErrorState, PauseState and PlayState all lead here through toIdle. Only toApi moves on,
 * installing a new ApiState and returning true, or false when the machine is null. Ready, buffer,
 * play, pause, drag and error requests log an error and return false.
 */
package com.dalnorix.data.acquisition.data2.state;

import com.dalnorix.data.acquisition.util.DebugLog;

public class FinishState implements State {//播放结束状态
    @Override
    public boolean toApi(PlayStateMachine ctx) {
        if (ctx != null) {
            ctx.setState(new ApiState());
            return true;
        }
        return false;
    }

    @Override
    public boolean toReady(PlayStateMachine ctx) {
        DebugLog.logError("-PLAY    ", "You can't switch to ready state from finish state !");
        return false;
    }

    @Override
    public boolean toBuffer(PlayStateMachine ctx) {
        DebugLog.logError("-PLAY    ", "You can't switch to buffer state from finish state !");
        return false;
    }

    @Override
    public boolean toPlay(PlayStateMachine ctx) {
        DebugLog.logError("-PLAY    ", "You can't switch to play state from finish state !");
        return false;
    }

    @Override
    public boolean toPause(PlayStateMachine ctx) {
        DebugLog.logError("-PLAY    ", "You can't switch to pause state from finish state !");
        return false;
    }

    @Override
    public boolean toDrag(PlayStateMachine ctx) {
        DebugLog.logError("-PLAY    ", "You can't switch to drag state from finish state !");
        return false;
    }

    @Override
    public boolean toError(PlayStateMachine ctx) {
        DebugLog.logError("-PLAY    ", "You can't switch to error state from finish state !");
        return false;
    }

    @Override
    public boolean toStop(PlayStateMachine ctx) {
        // Stop, complete and idle after finishing are refused without a log, so repeated end calls
        // are ignored quietly.
        return false;
    }

    @Override
    public boolean toComplete(PlayStateMachine ctx) {
        return false;
    }

    @Override
    public boolean toIdle(PlayStateMachine ctx) {
        return false;
    }

}
