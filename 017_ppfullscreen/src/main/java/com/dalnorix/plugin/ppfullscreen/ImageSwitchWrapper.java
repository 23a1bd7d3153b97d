/*
 * Wraps a XUL view whose render is an ImageSwitchRender and forwards image switching, index
 * access, switch animations, data binding and cache clearing to that render. Each method reads the
 * render from the view on every call instead of holding it. Each method does nothing, or returns a
 * fixed default, when the render is null.
 */
package com.dalnorix.plugin.ppfullscreen;

import android.util.Pair;

import com.dalnorix.evs.render.ImageSwitchRender;
import com.dalnorix.evs.render.animation.BaseAnimation;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;

public class ImageSwitchWrapper {

    private XulView xulView;

    public ImageSwitchWrapper(XulView xulView) {
        this.xulView = xulView;
    }

    /**
     * Returns null for a null view or for a view whose render is of another type, so callers must
     * check the result before use.
     */
    public static ImageSwitchWrapper fromXulView(XulView imageShower) {
        if (imageShower != null && imageShower.getRender() instanceof ImageSwitchRender) {
            return new ImageSwitchWrapper(imageShower);
        }
        return null;
    }

    /**
     * The pair holds the incoming animation first and the outgoing one second.
     */
    public void setImageAnim(BaseAnimation in, BaseAnimation out) {
        ImageSwitchRender render = (ImageSwitchRender) xulView.getRender();
        if (render != null)
            render.setSwitchAnim(new Pair<BaseAnimation, BaseAnimation>(in, out));
    }

    public void switchImage() {
        ImageSwitchRender render = (ImageSwitchRender) xulView.getRender();
        if (render != null)
            render.switchImage();
    }

    public int getCurrentIndex() {
        ImageSwitchRender render = (ImageSwitchRender) xulView.getRender();
        // -1 means the view currently has no render, so no index exists.
        return render == null ? -1 : render.getCurrentIndex();
    }

    public int getSize() {
        ImageSwitchRender render = (ImageSwitchRender) xulView.getRender();
        // Reports zero images when the view has no render.
        return render == null ? 0 : render.getSize();
    }

    public void setCurrentIndex(int index) {
        ImageSwitchRender render = (ImageSwitchRender) xulView.getRender();
        if (render != null) {
            render.setCurrentIndex(index);
        }
    }

    public void updateBindingData(XulDataNode dataNode) {
        ImageSwitchRender render = (ImageSwitchRender) xulView.getRender();
        if (render != null) {
            render.setBindingData(dataNode);
        }
    }

    public void clearCacheDrawable() {
        ImageSwitchRender render = (ImageSwitchRender) xulView.getRender();
        if (render != null) {
            render.clearCacheDrawable();
        }
    }
}
