/*
 * Fallback page that shows a running clock and, once rendered, starts the scheduling work through
 * ControllerCenter. register must run before the framework can create the page by NAME;
 * xulOnRenderIsReady then binds the time_area view, which onTimeChanged rewrites on each message.
 * Back presses are swallowed, and the fetchScheduleData command closes all pages and exits the
 * app.
 */
package com.dalnorix.evs.schedulingcontrol.page;

import com.dalnorix.evs.UiManager;
import com.dalnorix.evs.base.BaseBehavior;
import com.dalnorix.evs.schedulingcontrol.ControllerCenter;
import com.dalnorix.evs.utils.SystemUtil;
import com.dalnorix.xul.Prop.XulPropNameCache;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.utils.XulTime;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DefaultPage extends BaseBehavior {
    public static final String NAME = "com.dalnorix.evs.schedulingcontrol.page.DefaultPage";
    /**
     * One static formatter is shared by all instances; HH:mm:ss renders, for example, 14:05:09.
     */
    private static final SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
    public static final String PAGE_ID = "default_page";
    public static final String XUL_LAYOUT_FILE = "xul_layouts/default_page.xml";
    /**
     * Null until the render is ready, so clock messages that arrive earlier are ignored.
     */
    private XulView timeArea;

    public DefaultPage(XulPresenter xulPresenter) {
        super(xulPresenter, null);
    }

    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter xulPresenter) {
                return new DefaultPage(xulPresenter);
            }

            @Override
            public Class getBehaviorClass() {
                return DefaultPage.class;
            }
        });
    }

    @Override
    public void xulOnRenderIsReady() {
        super.xulOnRenderIsReady();
        timeArea = findViewById("time_area");
        // Scheduling is triggered from here only after this page has rendered, so the page must be
        // registered and shown for arrangeFilmTask to start this way.
        ControllerCenter.INSTANCE.arrangeFilmTask();
    }

    @Override
    public void xulDoAction(final XulView source, String action, String type, final String command, final Object userdata) {
        if ("fetchScheduleData".equals(command)) {
            UiManager.finishAllPage();
            SystemUtil.exit();
        } else {
            super.xulDoAction(source, action, type, command, userdata);
        }
    }

    // fired once per second to refresh the clock
    @XulSubscriber(tag = 49153)
    private void onTimeChanged(Object aMsg) {
        if (timeArea != null) {
            String timeStr = formatter.format(new Date(XulTime.currentTimeMillis()));
            timeArea.setAttr(XulPropNameCache.TagId.TEXT, timeStr);
            timeArea.resetRender();
        }
    }

    @Override
    public boolean xulOnBackPressed() {
        // Returns true without calling the base handler, marking every back press as consumed.
        return true;
    }

}
