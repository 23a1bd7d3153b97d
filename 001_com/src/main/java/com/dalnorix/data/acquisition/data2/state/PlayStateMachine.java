package com.dalnorix.data.acquisition.data2.state;

/**
 * The state of one playback. It starts finished, so only onApi opens a cycle. Each onX asks the
 * current state for the move and answers whether it was allowed; onFinish is the move to idle,
 * which ends in FinishState.
 * State codes: 1 api, 2 ready, 3 buffer, 4 play, 5 drag, 6 pause, 7 stop, 8 error, 9 complete,
 * 16 finished.
 */
public class PlayStateMachine {
    private State state = new FinishState();

    public void setState(State state) {
        this.state = state;
    }

    public int getState() {
        if (state instanceof ApiState) return 1;
        if (state instanceof ReadyState) return 2;
        if (state instanceof BufferState) return 3;
        if (state instanceof PlayState) return 4;
        if (state instanceof DragState) return 5;
        if (state instanceof PauseState) return 6;
        if (state instanceof StopState) return 7;
        if (state instanceof ErrorState) return 8;
        if (state instanceof CompleteState) return 9;
        return 16;
    }

    public boolean onApi() {
        return state.toApi(this);
    }

    public boolean onReady() {
        return state.toReady(this);
    }

    public boolean onBuffer() {
        return state.toBuffer(this);
    }

    public boolean onPlay() {
        return state.toPlay(this);
    }

    public boolean onPause() {
        return state.toPause(this);
    }

    public boolean onDrag() {
        return state.toDrag(this);
    }

    public boolean onError() {
        return state.toError(this);
    }

    public boolean onStop() {
        return state.toStop(this);
    }

    public boolean onComplete() {
        return state.toComplete(this);
    }

    public boolean onFinish() {
        return state.toIdle(this);
    }
}
