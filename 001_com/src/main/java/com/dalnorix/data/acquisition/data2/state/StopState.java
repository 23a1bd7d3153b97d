/*
 * Stop state of the playback state machine, where nearly every move is refused: each to-method
 * except toIdle logs an error and returns false, and the machine stays in this state. toIdle is
 * the only exit; it replaces the state with FinishState, just as ReadyState does.
 */
package com.dalnorix.data.acquisition.data2.state;

import com.dalnorix.data.acquisition.util.DebugLog;

/**
 * Holds no fields, so each new instance created for a transition behaves the same as any other.
 */
public class StopState implements State {
    @Override
    public boolean toApi(PlayStateMachine stateMachine) {
        DebugLog.logError("-PLAY    ", "You can't switch to api state from stop state !");
        return false;
    }

    @Override
    public boolean toReady(PlayStateMachine stateMachine) {
        DebugLog.logError("-PLAY    ", "You can't switch to ready state from stop state !");
        return false;
    }

    @Override
    public boolean toBuffer(PlayStateMachine stateMachine) {
        DebugLog.logError("-PLAY    ", "You can't switch to buffer state from stop state !");
        return false;
    }

    @Override
    public boolean toPlay(PlayStateMachine stateMachine) {
        DebugLog.logError("-PLAY    ", "You can't switch to play state from stop state !");
        return false;
    }

    @Override
    public boolean toPause(PlayStateMachine stateMachine) {
        DebugLog.logError("-PLAY    ", "You can't switch to pause state from stop state !");
        return false;
    }

    @Override
    public boolean toDrag(PlayStateMachine stateMachine) {
        DebugLog.logError("-PLAY    ", "You can't switch to drag state from stop state !");
        return false;
    }

    @Override
    public boolean toError(PlayStateMachine stateMachine) {
        // Even error is refused, so an error raised after a stop does not change the state.
        DebugLog.logError("-PLAY    ", "You can't switch to error state from stop state !");
        return false;
    }

    @Override
    public boolean toStop(PlayStateMachine stateMachine) {
        DebugLog.logError("-PLAY    ", "You can't switch to stop state from stop state !");
        return false;
    }

    @Override
    public boolean toComplete(PlayStateMachine stateMachine) {
        DebugLog.logError("-PLAY    ", "You can't switch to complete state from stop state !");
        return false;
    }

    @Override
    public boolean toIdle(PlayStateMachine stateMachine) {
        // With a null machine this returns false and changes nothing, so callers should check the
        // result rather than assume the move happened.
        if (stateMachine != null) {
            stateMachine.setState(new FinishState());
            return true;
        }
        return false;
    }
}
