/*
 * Thin adapter over a XulView whose render is a CustomPosterRender, passing binding data,
 * transition transformers and cache clearing on to that render. fromXulView returns null unless
 * the render has that type; the public constructor does no check, so the casts in the other
 * methods depend on it.
 */
package com.dalnorix.plugin.ppfullscreen.multimedia;

import com.dalnorix.plugin.ppfullscreen.render.CustomPosterRender;
import com.dalnorix.plugin.ppfullscreen.transformer.BaseTransformer;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;

public class CustomPosterImageWrapper {

    private XulView xulView;

    public CustomPosterImageWrapper(XulView view) {
        xulView = view;
    }

    public static CustomPosterImageWrapper fromXulView(XulView view) {
        if (view != null && view.getRender() instanceof CustomPosterRender) {
            return new CustomPosterImageWrapper(view);
        }
        return null;
    }

    public void updateBindingData(XulDataNode dataNode) {
        CustomPosterRender render = (CustomPosterRender) xulView.getRender();
        if (render != null) {
            render.setBindingData(dataNode);
        }
    }

    public void updateBindingData(XulDataNode dataNode, BaseTransformer transformer) {
        CustomPosterRender render = (CustomPosterRender) xulView.getRender();
        if (render != null) {
            // The transformer is set before the data is bound, so it is already in place when the
            // render gets the new image.
            render.applyTransformer(transformer);
            render.setBindingData(dataNode);
        }
    }

    public void clearCacheDrawable() {
        CustomPosterRender render = (CustomPosterRender) xulView.getRender();
        if (render != null) {
            render.clearCacheDrawable();
        }
    }
}
