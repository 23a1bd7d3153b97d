// Stand-in for the UI engine's services (utilities), written from the app's callers.
package com.dalnorix.xulapp.utils;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xul.Wrapper.XulMassiveAreaWrapper;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulPullDataCollection;

/**
 * Fills a massive area from a pull collection: the children of helper.getData(firstPage) become its items,
 * then the next pages are pulled one after another, and their items appended, until the collection is
 * finished. (The stand-in does not scroll, so the pages are pulled right away rather than on scrolling.)
 */
public class XulMassiveHelper {
    public static void syncContent(Object owner, final XulDataNodeHelper helper, XulView massiveView,
                                   final XulPullDataCollection coll, XulDataNode firstPage, int pageSize) {
        final XulMassiveAreaWrapper area = XulMassiveAreaWrapper.fromXulView(massiveView);
        if (area == null) {
            return;
        }
        area.clear();
        addItems(area, helper, firstPage);
        if (coll == null || coll.isPullFinished()) {
            return;
        }
        coll.pullData(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                addItems(area, helper, data);
                if (!coll.isPullFinished()) {
                    coll.pullData(this);
                }
            }
        });
    }

    private static void addItems(XulMassiveAreaWrapper area, XulDataNodeHelper helper, XulDataNode page) {
        XulDataNode items = page == null ? null : helper.getData(page);
        for (XulDataNode item = items == null ? null : items.getFirstChild(); item != null; item = item.getNext()) {
            area.addItem(item);
        }
        area.syncContentView();
    }

    public interface XulDataNodeHelper {
        XulDataNode getData(XulDataNode page);
    }
}
