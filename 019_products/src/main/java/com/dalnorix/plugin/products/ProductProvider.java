/*
 * Supplies product data to the XUL data service, choosing an operation from the clause's DK_TYPE
 * condition. Product list, product detail, payment types and starting a payment go through
 * execQueryClause, and paged order history goes through execPullClause. Anything else falls back
 * to the base DataProvider. Each operation builds an HTTP task from clause conditions and turns
 * the JSON reply into a small data-node tree for page bindings. Every parser accepts a reply only
 * when its "code" attribute is "0" and returns null data otherwise. register() makes the provider
 * reachable under TARGET_NAME, the name ProductsBehavior queries.
 */
package com.dalnorix.plugin.products;

import android.text.TextUtils;

import com.dalnorix.evs.entity.DataId;
import com.dalnorix.evs.utils.DataModelUtils;
import com.dalnorix.evs.utils.SystemUtil;
import com.dalnorix.plugins.app.base.DataProvider;
import com.dalnorix.plugins.sdk.LanguageHelper;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataException;
import com.dalnorix.xulapp.model.XulDataOperation;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataServiceContext;
import com.dalnorix.xulapp.model.XulPullDataCollection;
import com.dalnorix.xulapp.model.utils.XulHttpDataOperation;
import com.dalnorix.xulapp.model.utils.XulHttpPullDataCollection;
import com.dalnorix.xulapp.model.utils.XulPullCollectionException;

import java.io.InputStream;

public class ProductProvider extends DataProvider {
    /**
     * Holds the same string as DKV_PURCHASE_TYPE but has a different role: it is the condition key
     * that carries the chosen payment type id into commitProductOrder. DKV_PURCHASE_TYPE is a
     * value tested against DK_TYPE.
     */
    public static final String PURCHASE_TPYE_ID = "purchase_type";
    public static final String TARGET_NAME = "com.dalnorix.plugin.products.ProductProvider";
    public static final String DKV_START_PAY = "start_pay";
    public static final String DKV_PURCHASE_TYPE = "purchase_type";
    /**
     * Condition key read by the order, payment-type and detail operations to get the product id
     * sent as evs_product_id.
     */
    public static final String PRODUCT_ID = "product_id";
    public static final String DKV_PRODUCT_DETAIL = "product_detail";
    public static final String DKV_PRODUCT_LIST = "product_list";
    public static final String DKV_PRODUCT_SHOPPING_DETAIL = "product_shopping_detail";

    /**
     * Registers a new instance under TARGET_NAME, so each call adds its own provider object.
     */
    public static void register() {
        XulDataService.registerDataProvider(TARGET_NAME, 1, new ProductProvider());
    }

    @Override
    public XulDataOperation execQueryClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo)
            throws XulDataException {
        // A clause without a DK_TYPE condition fails at once with an exception rather than
        // reaching the base class. The four tested values are distinct strings, so the order of
        // the checks does not change which branch is taken.
        XulClauseInfo.Conditions condition = clauseInfo.getCondition(DK_TYPE);
        if (condition == null) {
            throw new XulDataException("DK_TYPE can not be null");
        } else if (condition.test(DKV_PRODUCT_LIST)) {
            return queryProductList(ctx, clauseInfo);
        } else if (condition.test(DKV_PRODUCT_DETAIL)) {
            return fetchProductDetail(ctx, clauseInfo);
        } else if (condition.test(DKV_PURCHASE_TYPE)) {
            return fetchProductPurchaseType(ctx, clauseInfo);
        } else if (condition.test(DKV_START_PAY)) {
            return commitProductOrder(ctx, clauseInfo);
        } else {
            return super.execQueryClause(ctx, clauseInfo);
        }
    }

    @Override
    public XulDataOperation execPullClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
        XulClauseInfo.Conditions condition = clauseInfo.getCondition(DK_TYPE);
        // Only the order-history type is handled here; every other pull type is delegated to the
        // base provider.
        if (condition.test(DKV_PRODUCT_SHOPPING_DETAIL)) {
            return fetchProductShoppingDetail(ctx, clauseInfo);
        } else {
            return super.execPullClause(ctx, clauseInfo);
        }
    }

    /**
     * Both condition values are read once, into final locals, because createHttpTask in the
     * anonymous operation reads them later when the request is built. A missing condition is
     * passed on to addQuery unchanged.
     */
    private XulDataOperation commitProductOrder(XulDataServiceContext ctx, XulClauseInfo clauseInfo) {
        final String productId = clauseInfo.getConditionValue(PRODUCT_ID);
        final String typeId = clauseInfo.getConditionValue(PURCHASE_TPYE_ID);
        return new XulHttpDataOperation(ctx, clauseInfo) {

            /**
             * 根据code解析，返回成功的情况下生成purchase节点，
             * 包含子节点state（支付状态）、url（二维码URL）、orderId（订单id）
             */
            @Override
            protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
                XulDataNode purchaseNode = null;
                XulDataNode codeNode = XulDataNode.buildFromJson(data);
                if (codeNode != null) {
                    String code = codeNode.getAttributeValue("code");
                    if ("0".equals(code)) {
                        // The state, qrcode and orderId attributes are read from the nested
                        // data/payment_state node. If that node is absent, the result stays null
                        // even though the code is "0".
                        XulDataNode paymentNode = codeNode.getChildNode("data", "payment_state");
                        if (paymentNode != null) {
                            String state = paymentNode.getAttributeValue("state");
                            String urlStr = paymentNode.getAttributeValue("qrcode");
                            String orderId = paymentNode.getAttributeValue("orderId");
                            // Attribute values are copied as they are, so a missing attribute
                            // still produces its child node with a null value.
                            purchaseNode = XulDataNode.obtainDataNode("purchase");
                            purchaseNode.appendChild("state", state);
                            purchaseNode.appendChild("url", urlStr);
                            purchaseNode.appendChild("orderId", orderId);
                        }
                    }
                }
                return purchaseNode;
            }

            @Override
            protected XulHttpStack.XulHttpTask createHttpTask() {
                return XulHttpStack.newTask("q503_a_1")
                        .addQuery("evs_product_id", productId)
                        .addQuery("evs_payment_type", typeId);
            }
        };
    }

    /**
     * Lists the payment types available for one product. It produces a "purchase" node, the same
     * node name commitProductOrder uses, with one "item" child holding id and name for each child
     * of data/payment_type. For example, two payment types in the reply give two item nodes, in
     * reply order.
     */
    private XulDataOperation fetchProductPurchaseType(XulDataServiceContext ctx, XulClauseInfo clauseInfo) {
        final String productId = clauseInfo.getConditionValue(PRODUCT_ID);
        return new XulHttpDataOperation(ctx, clauseInfo) {

            @Override
            protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
                XulDataNode typesNode = null;
                XulDataNode codeNode = XulDataNode.buildFromJson(data);
                if (codeNode != null) {
                    String code = codeNode.getAttributeValue("code");
                    if ("0".equals(code)) {
                        XulDataNode paymentNode = codeNode.getChildNode("data", "payment_type");
                        if (paymentNode != null) {
                            // The result node is created before the loop, so a payment_type node
                            // with no children returns an empty purchase node instead of null.
                            typesNode = XulDataNode.obtainDataNode("purchase");
                            XulDataNode itemNode = paymentNode.getFirstChild();
                            for (; itemNode != null; itemNode = itemNode.getNext()) {
                                String typeId = itemNode.getAttributeValue("id");
                                String typeName = itemNode.getAttributeValue("name");
                                XulDataNode node = typesNode.appendChild("item");
                                node.appendChild("id", typeId);
                                node.appendChild("name", typeName);
                            }
                        }
                    }
                }
                return typesNode;
            }

            @Override
            protected XulHttpStack.XulHttpTask createHttpTask() {
                // Only the product id is sent; the reply lists the payment types for that product.
                return XulHttpStack.newTask("q502_a_1").addQuery("evs_product_id", productId);
            }
        };
    }

    /**
     * 产品详情，productId为空时返回null。
     * 根据code解析，返回成功的情况下生成product节点，包含如下子节点：
     * id:产品id
     * name:产品名称
     * price:价格
     * description:描述
     * expiration:过期日期
     * posters:海报图，每个image子节点的值为海报url
     */
    private XulDataOperation fetchProductDetail(XulDataServiceContext ctx, XulClauseInfo clauseInfo) {
        // An empty or missing product id returns a null operation without sending any request, and
        // execQueryClause hands that null straight back to its caller.
        final String productId = clauseInfo.getConditionValue(PRODUCT_ID);
        if (TextUtils.isEmpty(productId)) {
            return null;
        }
        return new XulHttpDataOperation(ctx, clauseInfo) {

            @Override
            protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
                XulDataNode programNode = null;
                XulDataNode codeNode = XulDataNode.buildFromJson(data);
                if (codeNode != null) {
                    String code = codeNode.getAttributeValue("code");
                    if ("0".equals(code)) {
                        XulDataNode productNode = codeNode.getChildNode("data", "product");
                        if (productNode != null) {
                            String id = productNode.getAttributeValue("id");
                            String name = productNode.getAttributeValue("name");
                            String priceStr = productNode.getAttributeValue("price");//价格
                            String depictionStr = productNode.getAttributeValue("description");//描述
                            String expirationStr = productNode.getAttributeValue("expiration_date");//过期时间
                            XulDataNode postersNode = productNode.getChildNode("posters");
                            programNode = XulDataNode.obtainDataNode("product");
                            programNode.appendChild("id", id);
                            programNode.appendChild("name", name);
                            programNode.appendChild("price", priceStr);
                            programNode.appendChild("description", depictionStr);
                            programNode.appendChild("expiration", expirationStr);
                            // A posters node is added only when the reply has at least one poster.
                            // Each poster's url becomes the value of one image child, in reply
                            // order.
                            if (postersNode != null && postersNode.hasChild()) {
                                XulDataNode node = programNode.appendChild("posters");
                                XulDataNode picNode = postersNode.getFirstChild();
                                for (; picNode != null; picNode = picNode.getNext()) {
                                    String url = picNode.getAttributeValue("url");
                                    node.appendChild("image", url);
                                }
                            }
                        }
                    }
                }
                return programNode;
            }

            @Override
            protected XulHttpStack.XulHttpTask createHttpTask() {
                return XulHttpStack.newTask("q501_a_1").addQuery("evs_product_id", productId);
            }
        };
    }

    /**
     * 产品列表，根据code解析，返回成功的情况下生成products节点，
     * 每个product子节点包含：
     * id:产品id
     * name:产品名称
     * posters:海报图，image子节点的值为第一张海报的url，type="main"
     */
    private XulDataOperation queryProductList(XulDataServiceContext ctx, XulClauseInfo clauseInfo) {
        // Builds the product summary list. For each child of data/simple_products/simple_product
        // it emits a product node with id, name and a posters node. The data id is read from the
        // clause only when the task is created.
        return new XulHttpDataOperation(ctx, clauseInfo) {

            @Override
            protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
                XulDataNode programsNode = null;
                XulDataNode codeNode = XulDataNode.buildFromJson(data);
                SystemUtil.printXulDataNode(codeNode);
                if (codeNode != null) {
                    String code = codeNode.getAttributeValue("code");
                    if ("0".equals(code)) {
                        XulDataNode simpleProductListNode = codeNode.getChildNode("data", "simple_products", "simple_product");
                        if (simpleProductListNode != null) {
                            XulDataNode programNode = simpleProductListNode.getFirstChild();
                            programsNode = XulDataNode.obtainDataNode("products");
                            while (programNode != null) {
                                String id = programNode.getAttributeValue("id");
                                String name = programNode.getAttributeValue("name");
                                // icon stays null when a product has no posters. The image child
                                // with type="main" is still appended, so every product node always
                                // has posters/image, possibly with a null value.
                                String icon = null;
                                XulDataNode postersNode = programNode.getChildNode("posters");
                                if (postersNode != null && postersNode.hasChild()) {
                                    postersNode = postersNode.getFirstChild();
                                    icon = postersNode.getAttributeValue("url");
                                }
                                XulDataNode channelNode = programsNode.appendChild("product");
                                channelNode.appendChild("id", id);
                                channelNode.appendChild("name", name);
                                XulDataNode node = channelNode.appendChild("posters");
                                node.appendChild("image", icon).setAttribute("type", "main");
                                programNode = programNode.getNext();
                            }
                        }
                    }
                }
                return programsNode;
            }

            @Override
            protected XulHttpStack.XulHttpTask createHttpTask() {
                String mediaId = clauseInfo.getConditionValue(DK_MEDIA_ID);
                // The media id condition is parsed as a data id and only its fId part is sent. The
                // request always asks for page 1 with a page size of 100, so at most that one page
                // is fetched.
                DataId parse = DataModelUtils.parseDataId(mediaId);
                String sid = parse.fId;
                return XulHttpStack.newTask("q500_a_1")
                        .addQuery("evs_current_page", "1")
                        .addQuery("evs_page_size", 100)
                        .addQuery("evs_data_id", sid);
            }
        };
    }

    /**
     * Order history is read page by page through a pull collection that starts at page index 0
     * with 24 rows per page. Each pull calls createHttpTask with the current index and size, and
     * buildResult calls finishPullData to stop further pulls.
     */
    private XulPullDataCollection fetchProductShoppingDetail(XulDataServiceContext ctx, XulClauseInfo clauseInfo) {
        return new XulHttpPullDataCollection(ctx, clauseInfo, 0, 24) {

            @Override
            protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
                XulDataNode extendedData = null;
                XulDataNode codeNode = XulDataNode.buildFromJson(data);
                if (codeNode != null) {
                    String code = codeNode.getAttributeValue("code");
                    if ("0".equals(code)) {
                        // A list/sub_items node is created as soon as the code is "0". The result
                        // therefore has this shape even when the page holds no orders.
                        extendedData = XulDataNode.obtainDataNode("list");
                        XulDataNode subItems = extendedData.appendChild("sub_items");
                        XulDataNode dataNode = codeNode.getChildNode("data");
                        XulDataNode productsList = dataNode.getChildNode("order_historys");
                        // Despite its name, pageSize holds the total_pages attribute. The check
                        // below compares the current page number against the total page count, not
                        // against the row count.
                        int curPageNum = XulUtils.tryParseInt(productsList.getAttributeValue("curr_page_num"));
                        int pageSize = XulUtils.tryParseInt(productsList.getAttributeValue("total_pages"));
                        int totalRows = XulUtils.tryParseInt(productsList.getAttributeValue("total_rows"));
                        subItems.setAttribute("totalSize", totalRows);
                        // Reaching the last page ends the pull. For example, curr_page_num 3 with
                        // total_pages 3 calls finishPullData, while 2 of 3 leaves the next pull
                        // allowed. The current page's rows are still appended after this call.
                        if (curPageNum >= pageSize) {
                            finishPullData();
                        }
                        XulDataNode productList = productsList.getChildNode("order_history");
                        // A missing order_history node yields no product children, so size ends up
                        // 0 while totalSize still reports total_rows.
                        XulDataNode p = productList == null ? null : productList.getFirstChild();
                        while (p != null) {
                            String id = p.getAttributeValue("product_id");
                            String depiction = p.getAttributeValue("status_memo");
                            String status = p.getAttributeValue("status");
                            String name = p.getAttributeValue("product_name");
                            String price = p.getAttributeValue("order_amount");
                            String priceUnit = p.getAttributeValue("order_currency_code");
                            String purchase_time = p.getAttributeValue("order_date");
                            String expiration_date = p.getAttributeValue("due_date");
                            XulDataNode n = subItems.appendChild("product");
                            n.appendChild("id", id);
                            n.appendChild("name", name);
                            n.appendChild("purchase_time", purchase_time);
                            n.appendChild("expiration_date", expiration_date);
                            n.appendChild("status_memo", depiction);
                            // The amount is the raw order_amount followed by the localized
                            // products_unit_CNY text only when the currency code equals "CNY",
                            // ignoring case. For example, "30" with "cny" becomes "30" plus that
                            // text, while "30" with any other code stays "30".
                            n.appendChild("amount", price + ("CNY".equalsIgnoreCase(priceUnit) ? LanguageHelper.getText("products_unit_CNY") : ""));
                            n.appendChild("status", status);
                            p = p.getNext();
                        }
                        // size counts only the products appended for this page, unlike totalSize,
                        // which is the server's count across all pages.
                        subItems.setAttribute("size", subItems.size());
                    }
                }
                return extendedData;
            }

            @Override
            protected XulHttpStack.XulHttpTask createHttpTask(int curPageIdx, int curPageSize) {
                // The collection's page index is zero-based but the request's page number is
                // one-based. For example, index 0 and size 24 send evs_current_page 1 and
                // evs_page_size 24.
                return XulHttpStack.newTask("q505_a_1")
                        .addQuery("evs_current_page", curPageIdx + 1)
                        .addQuery("evs_page_size", curPageSize);
            }
        };
    }
}
