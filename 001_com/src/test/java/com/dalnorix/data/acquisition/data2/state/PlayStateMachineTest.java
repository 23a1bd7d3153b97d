/*
 * Tests PlayStateMachine's transitions. Each on… method returns true and changes getState when the
 * move is allowed; it returns false and leaves the state unchanged when refused. The codes the
 * tests expect are 16 finish, 1 api, 2 ready, 4 play, 3 buffer, 5 drag, 6 pause, 9 complete, 8
 * error and 7 stop.
 */
package com.dalnorix.data.acquisition.data2.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The moves a playback may make, as the State classes allow them, and the codes the SDK reads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayStateMachineTest {

    /**
     * JUnit builds a new test instance for each test method, so every test starts from a fresh
     * machine.
     */
    private final PlayStateMachine machine = new PlayStateMachine();

    @Test
    public void aPlaybackGoesFromApiThroughPlayToFinish() {
        // A new machine starts in 16, the same code onFinish returns it to.
        assertEquals(16, machine.getState());
        assertTrue(machine.onApi());
        assertEquals(1, machine.getState());
        assertTrue(machine.onReady());
        assertEquals(2, machine.getState());
        assertTrue(machine.onPlay());
        assertEquals(4, machine.getState());
        assertTrue(machine.onBuffer());
        assertEquals(3, machine.getState());
        assertTrue(machine.onDrag());
        assertEquals(5, machine.getState());
        assertTrue(machine.onPause());
        assertEquals(6, machine.getState());
        assertTrue(machine.onComplete());
        assertEquals(9, machine.getState());
        assertTrue(machine.onFinish());
        assertEquals(16, machine.getState());
    }

    @Test
    public void playCountsOnlyOnce() {
        machine.onApi();
        machine.onReady();
        assertTrue(machine.onPlay());
        // A second onPlay while playing is refused. After pause onPlay is refused as well, so the
        // state stays 6 instead of returning to 4.
        assertFalse(machine.onPlay());
        machine.onPause();
        assertFalse(machine.onPlay());
        assertEquals(6, machine.getState());
    }

    @Test
    public void onlyApiLeavesFinish() {
        // From 16 every event except onApi is refused. onApi itself is refused once the machine
        // has left 16.
        assertFalse(machine.onReady());
        assertFalse(machine.onPlay());
        assertFalse(machine.onStop());
        assertFalse(machine.onComplete());
        assertFalse(machine.onFinish());
        assertEquals(16, machine.getState());
        assertTrue(machine.onApi());
        assertFalse(machine.onApi());
    }

    @Test
    public void readyRefusesBufferAndComplete() {
        machine.onApi();
        machine.onReady();
        // From ready (2), buffer and complete are both refused and the state stays 2.
        assertFalse(machine.onBuffer());
        assertFalse(machine.onComplete());
        assertEquals(2, machine.getState());
    }

    @Test
    public void errorAndStopOnlyLeaveToFinish() {
        machine.onApi();
        // Error (8) is reachable straight from api (1). From 8, stop and a second error are
        // refused, and only finish leaves it.
        assertTrue(machine.onError());
        assertEquals(8, machine.getState());
        assertFalse(machine.onStop());
        assertFalse(machine.onError());
        assertTrue(machine.onFinish());

        machine.onApi();
        machine.onReady();
        // Stop from ready gives 7. From there error and api are refused, and finish brings the
        // machine back to 16.
        assertTrue(machine.onStop());
        assertEquals(7, machine.getState());
        assertFalse(machine.onError());
        assertFalse(machine.onApi());
        assertTrue(machine.onFinish());
        assertEquals(16, machine.getState());
    }
}
