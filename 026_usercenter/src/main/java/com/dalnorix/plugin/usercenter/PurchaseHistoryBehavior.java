/*
 * Drives the purchase history page. On start it shows a loading indicator and opens a pull query
 * for product_shopping_detail data, then XulMassiveHelper fills the area_record_list view from the
 * result. The result's total item count feeds setPageInfo, which renders a page index and page
 * count in pages of eight. Focus actions from the layout update the index as the user moves
 * through the list. The page also reports its type, id and event source for statistics.
 */
package com.dalnorix.plugin.usercenter;

import com.dalnorix.evs.base.BaseBehavior;
import com.dalnorix.plugins.app.base.DataProvider;
import com.dalnorix.plugins.sdk.BasePlugin;
import com.dalnorix.statistics.StcBigDataPageReportObj;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulPullDataCollection;
import com.dalnorix.xulapp.utils.XulMassiveHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHistoryBehavior extends BaseBehavior implements StcBigDataPageReportObj {
  public static final String PAGE_ID = "purchase_history";
  public static final String LAYOUT_FILE_PATH = "file:///.assets/plugin/usercenter/xul_user_center.xml";
  public static final String NAME = "PurchaseHistoryBehavior";
  /**
   * Total record count from the latest pull result, or zero when the result is null; the page
   * count is derived from it.
   */
  private int mTotalSize = 0;
  /**
   * The pull collection of the current query; callbacks that carry any other collection are
   * ignored.
   */
  private XulPullDataCollection mPullDataCollection;

  public PurchaseHistoryBehavior(XulPresenter xulPresenter, BasePlugin plugin) {
    super(xulPresenter, plugin);
  }

  /**
   * Registers a factory under NAME, so the behavior manager builds a new instance for each
   * presenter, each tied to the given plugin.
   */
  public static void register(final BasePlugin plugin) {
    XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
      @Override
      public XulUiBehavior createBehavior(XulPresenter xulPresenter) {
        return new PurchaseHistoryBehavior(xulPresenter, plugin);
      }

      @Override
      public Class getBehaviorClass() {
        return PurchaseHistoryBehavior.class;
      }
    });
  }

  @Override
  protected void appOnStartUp(boolean isNewStart) {
    super.appOnStartUp(isNewStart);

    showLoading();
    final XulDataCallback dataCallback = new XulDataCallback() {
      @Override
      public void onResult(XulDataService.Clause clause, int resultId, XulDataNode data) {
        XulPullDataCollection pull = (XulPullDataCollection) clause.dataOperation();
        // Drops results from a pull that is no longer current, so a stale response cannot
        // overwrite the list or the page labels.
        if (mPullDataCollection != pull) {
          return;
        }
        dismissLoading();
        onPageLoaded();
        if (data != null) {
          mTotalSize = XulUtils.tryParseInt(data.getChildNode("sub_items").getAttributeValue("totalSize"));
        } else {
          mTotalSize = 0;
        }
        // With no records, the page labels keep whatever the layout defines.
        if (mTotalSize > 0) {
          setPageInfo(0);
        }
        XulView xulRecordList = findViewById("area_record_list");
        // The helper reads list items from the sub_items child of each node, the same child that
        // totalSize is read from above.
        XulMassiveHelper.syncContent(PurchaseHistoryBehavior.this, new XulMassiveHelper.XulDataNodeHelper() {
          @Override
          public XulDataNode getData(XulDataNode node) {
            return node.getChildNode("sub_items");
          }
        }, xulRecordList, pull, data, 24);
        requestFocus(xulRecordList);
      }

      @Override
      public void onError(XulDataService.Clause clause, int resultId) {
        dismissLoading();
      }
    };
    mPullDataCollection = xulGetDataService()
        .query("com.dalnorix.plugin.products.ProductProvider")
        .where(DataProvider.DK_TYPE).is("product_shopping_detail")
        .pull(dataCallback);
  }

  /**
   * Eight items per page: idx is pos / 8 + 1 and total is (mTotalSize - 1) / 8 + 1. For example,
   * pos 9 gives page 2, and 17 records give 3 pages. Java division truncates toward zero, so an
   * mTotalSize of 0 still gives a total of 1. Views that are missing are skipped.
   */
  private void setPageInfo(int pos) {
    int idx = pos / 8 + 1;
    int total = (mTotalSize - 1) / 8 + 1;
    XulView xulPageIndex = findViewById("item_page_index");
    if (xulPageIndex != null) {
      xulPageIndex.setAttr("text", String.valueOf(idx));
      xulPageIndex.resetRender();
    }
    XulView xulPageMax = findViewById("item_page_count");
    if (xulPageMax != null) {
      xulPageMax.setAttr("text", " / " + total);
      xulPageMax.resetRender();
    }
  }

  @Override
  public void xulDoAction(XulView source, String action, String type, String arg, Object userdata) {
    // Only focus actions of type setPageInfo are handled here; arg is JSON whose idx is the
    // focused item's position. Unparsable JSON leaves the labels unchanged, and a missing idx
    // becomes 0, which shows page 1. Every action is still passed to super.
    if ("focus".equals(action)) {
      if ("setPageInfo".equals(type)) {
        JSONObject obj = null;
        try {
          obj = new JSONObject(arg);
        } catch (JSONException e) {
        }
        if (obj != null) {
          setPageInfo(obj.optInt("idx"));
        }
      }
    }
    super.xulDoAction(source, action, type, arg, userdata);
  }

  /**
   * Page type and id are reported through StcBigDataPageReportObj, and the event source reuses the
   * page id.
   */
  @Override
  public String getPageType() {
    return "p_order_record";
  }

  @Override
  public String getPageId() {
    return PAGE_ID;
  }

  @Override
  public String getEventSource() {
    return PAGE_ID;
  }
}
