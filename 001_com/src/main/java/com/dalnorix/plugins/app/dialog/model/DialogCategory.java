/*
 * Maps a dialog's numeric type code to the rule object that decides how that dialog is shown
 * against the current dialog queue. The int constants are the codes expected in DialogInfo.mType.
 * convert2ProcessType builds the matching DialogState subclass, runs its process() once and
 * returns the resulting DialogState action code. The empty Type annotation is kept only in source.
 */
package com.dalnorix.plugins.app.dialog.model;

import com.dalnorix.plugins.app.dialog.DialogInfo;
import com.dalnorix.plugins.app.dialog.state.CuttingExtState;
import com.dalnorix.plugins.app.dialog.state.CuttingState;
import com.dalnorix.plugins.app.dialog.state.DialogState;
import com.dalnorix.plugins.app.dialog.state.DisorderState;
import com.dalnorix.plugins.app.dialog.state.LowState;
import com.dalnorix.plugins.app.dialog.state.MasterState;
import com.dalnorix.plugins.app.dialog.state.ReplaceState;
import com.dalnorix.plugins.app.dialog.state.StandardState;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

public class DialogCategory {
    public static final int LOW = 0;
    public static final int STANDARD = 1;
    public static final int REPLACE = 2;
    public static final int CUTTING = 3;
    public static final int DISORDER = 4;
    public static final int MASTER = 5;
    public static final int CUTTING_EXT = 6;

    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {

    }

    /**
     * LOW, STANDARD, REPLACE and CUTTING states receive both the incoming info and the queue,
     * CUTTING_EXT gets only the queue, and DISORDER and MASTER get neither because their answers
     * are fixed. Example: a CUTTING dialog arriving while a live LOW dialog is current yields
     * REPLACE_DIALOG.
     */
    public static int convert2ProcessType(DialogInfo info, ArrayList<DialogInfo> dialogs) {
        DialogState state;
        switch (info.mType) {
            case LOW:
                state = new LowState(info, dialogs);
                break;
            case STANDARD:
                state = new StandardState(info, dialogs);
                break;
            case REPLACE:
                state = new ReplaceState(info, dialogs);
                break;
            case CUTTING:
                state = new CuttingState(info, dialogs);
                break;
            case DISORDER:
                state = new DisorderState();
                break;
            case MASTER:
                state = new MasterState();
                break;
            case CUTTING_EXT:
                state = new CuttingExtState(dialogs);
                break;
            default:
                // Any code outside 0 to 6 fails here rather than returning an action.
                throw new RuntimeException("Incorrect dialogType");
        }
        return state.process();
    }
}
