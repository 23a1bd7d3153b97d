package com.dalnorix.data.acquisition.data2.state;

/**
 * One state of a playback. Each method answers whether the move is allowed, and if so installs
 * the next state on the machine.
 */
public interface State {
    boolean toApi(PlayStateMachine ctx);

    boolean toReady(PlayStateMachine ctx);

    boolean toBuffer(PlayStateMachine ctx);

    boolean toPlay(PlayStateMachine ctx);

    boolean toPause(PlayStateMachine ctx);

    boolean toDrag(PlayStateMachine ctx);

    boolean toError(PlayStateMachine ctx);

    boolean toStop(PlayStateMachine ctx);

    boolean toComplete(PlayStateMachine ctx);

    boolean toIdle(PlayStateMachine ctx);
}
