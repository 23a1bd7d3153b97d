/*
 * Wraps a view whose render is a XulProgressRender and passes progress values to that render,
 * clamped to 0–100. Instances come only from fromView, which returns null for a null view or any
 * other kind of render.
 */
package com.dalnorix.evs.utils;

import com.dalnorix.evs.render.XulProgressRender;
import com.dalnorix.xul.Render.XulViewRender;
import com.dalnorix.xul.XulView;

public class XulProgressWrapper {
    private XulView xulView;

    private XulProgressWrapper(XulView xulView) {
        this.xulView = xulView;
    }

    public static XulProgressWrapper fromView(XulView xulView) {
        if (xulView == null) {
            return null;
        }
        XulViewRender render = xulView.getRender();
        // This check is what makes the casts in updateProgress and resetProgress hold, as long as
        // the view keeps the same render.
        if (!(render instanceof XulProgressRender)) {
            return null;
        }
        return new XulProgressWrapper(xulView);
    }

    public void updateProgress(float progress) {
        XulProgressRender render = (XulProgressRender) xulView.getRender();
        if (render == null) {
            return;
        }
        // Out-of-range values are clamped: 150 becomes 100, -5 becomes 0, and 42.5 passes through
        // unchanged.
        if (progress < 0) {
            progress = 0;
        }
        if (progress > 100) {
            progress = 100;
        }
        render.setProgress(progress);
    }

    public void resetProgress() {
        XulProgressRender render = (XulProgressRender) xulView.getRender();
        if (render == null) {
            return;
        }
        render.resetProgress();
    }
}
