package com.dalnorix.plugins.app.utils;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Hidden remote-key sequences: register(keys, action) runs the action when the last keys pressed
 * (fed by listenKeyInput, one call per key-down) spell keys. '0'-'9' are the digit keys; 'F' is
 * the MENU key: every sequence ends in 'F's, so it is a key a viewer seldom presses by chance, and
 * besides digits and D-pad MENU is the only remote key the app's pages read (the debug pages and
 * the web page's key map); no colour key appears anywhere. Any other key breaks a sequence.
 */
public class KeyEventListener {
    private static final List<char[]> sequences = new ArrayList<>();
    private static final List<Runnable> actions = new ArrayList<>();
    private static final StringBuilder recent = new StringBuilder();
    private static int maxLength = 0;

    public static synchronized void register(char[] keys, Runnable runnable) {
        sequences.add(keys);
        actions.add(runnable);
        maxLength = Math.max(maxLength, keys.length);
    }

    public static void listenKeyInput(int keyCode) {
        Runnable matched = null;
        synchronized (KeyEventListener.class) {
            char key = toChar(keyCode);
            if (key == 0) {
                recent.setLength(0);
                return;
            }
            recent.append(key);
            if (recent.length() > maxLength) {
                recent.delete(0, recent.length() - maxLength);
            }
            for (int i = 0; i < sequences.size(); i++) {
                char[] keys = sequences.get(i);
                int start = recent.length() - keys.length;
                if (start >= 0 && Arrays.equals(keys, recent.substring(start).toCharArray())) {
                    matched = actions.get(i);
                    // Cleared, so the keys of one match do not count towards the next.
                    recent.setLength(0);
                    break;
                }
            }
        }
        if (matched != null) {
            matched.run();
        }
    }

    private static char toChar(int keyCode) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            return (char) ('0' + keyCode - KeyEvent.KEYCODE_0);
        }
        return keyCode == KeyEvent.KEYCODE_MENU ? 'F' : 0;
    }
}
