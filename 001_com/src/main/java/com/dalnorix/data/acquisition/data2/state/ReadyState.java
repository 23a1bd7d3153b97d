/*
 * Ready state of the playback state machine, where each to-method either installs a new state
 * object on the machine and returns true, or refuses and returns false. From ready, only play,
 * error, stop and idle succeed. Refused moves to api, ready, pause and drag log an error, while
 * buffer and complete are refused without a log.
 */
package com.dalnorix.data.acquisition.data2.state;

import com.dalnorix.data.acquisition.util.DebugLog;

public class ReadyState implements State {
    @Override
    public boolean toApi(PlayStateMachine stateMachine) {
        DebugLog.logError("-PLAY    ", "You can't switch to api state from ready state !");
        return false;
    }

    @Override
    public boolean toReady(PlayStateMachine stateMachine) {
        DebugLog.logError("-PLAY    ", "You can't switch to ready state from ready state !");
        return false;
    }

    @Override
    public boolean toBuffer(PlayStateMachine stateMachine) {
        return false;
    }

    @Override
    public boolean toPlay(PlayStateMachine stateMachine) {
        // A null machine makes every allowed move return false without logging, and the state is
        // not changed.
        if (stateMachine != null) {
            stateMachine.setState(new PlayState());
            return true;
        }
        return false;
    }

    @Override
    public boolean toPause(PlayStateMachine stateMachine) {
        DebugLog.logError("-PLAY    ", "You can't switch to pause state from ready state !");
        return false;
    }

    @Override
    public boolean toDrag(PlayStateMachine stateMachine) {
        DebugLog.logError("-PLAY    ", "You can't switch to drag state from ready state !");
        return false;
    }

    @Override
    public boolean toError(PlayStateMachine stateMachine) {
        if (stateMachine != null) {
            stateMachine.setState(new ErrorState());
            return true;
        }
        return false;
    }

    @Override
    public boolean toStop(PlayStateMachine stateMachine) {
        if (stateMachine != null) {
            stateMachine.setState(new StopState());
            return true;
        }
        return false;
    }

    @Override
    public boolean toComplete(PlayStateMachine stateMachine) {
        return false;
    }

    @Override
    public boolean toIdle(PlayStateMachine stateMachine) {
        // Idle leads to FinishState, the same target that StopState uses for idle.
        if (stateMachine != null) {
            stateMachine.setState(new FinishState());
            return true;
        }
        return false;
    }
}
