/*
 * Data provider behind the products pages. Each query's DK_TYPE condition selects one of five HTTP
 * operations: product list, product detail, purchase types, order commit and order history. Any
 * other value goes to the base provider. Each operation builds its request from the clause
 * conditions in createHttpTask. In buildResult it parses the JSON reply into a small XulDataNode
 * tree whose child names the pages bind to. Every parser accepts a reply only when its code
 * attribute is the string "0", and otherwise returns null, which the pages handle as a failure or
 * an empty list.
 */
package com.dalnorix.plugin.products;

import android.text.TextUtils;

import com.dalnorix.evs.entity.DataId;
import com.dalnorix.evs.utils.DataModelUtils;
import com.dalnorix.evs.utils.SystemUtil;
import com.dalnorix.plugins.app.base.DataProvider;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataException;
import com.dalnorix.xulapp.model.XulDataOperation;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataServiceContext;
import com.dalnorix.xulapp.model.utils.XulHttpDataOperation;
import com.dalnorix.xulapp.model.utils.XulPullCollectionException;

import java.io.InputStream;

public class ProductProvider extends DataProvider {
    /**
     * Registration key; pages pass it to query() to reach this provider.
     */
    public static final String TARGET_NAME = "com.dalnorix.plugin.products.ProductProvider";

    /**
     * 根据mediaId条件查询商品列表
     */
    public static final String DKV_PRODUCT_LIST = "product_list";
    /**
     * 根据商品id查询商品详情
     */
    public static final String DKV_PRODUCT_DETAIL = "product_detail";
    /**
     * 根据商品id，查询商品支持的支付类型
     */
    public static final String DKV_PURCHASE_TYPE = "purchase_type";
    /**
     * 根据商品id和支付类型启动支付流程
     */
    public static final String DKV_START_PAY = "start_pay";
    /**
     * 历史订单
     */
    public static final String DKV_PRODUCT_SHOPPING_DETAIL = "product_shopping_detail";
    /**
     * Condition keys carrying the product id and the chosen purchase type id in a query clause.
     */
    public static final String PRODUCT_ID = "product_id";
    public static final String PURCHASE_TPYE_ID = "purchase_type";

    /**
     * Registers a single shared instance under TARGET_NAME, so every query on that target is
     * answered by it.
     */
    public static void register() {
        XulDataService.registerDataProvider(TARGET_NAME, 1, new ProductProvider());

    }

    @Override
    public XulDataOperation execQueryClause(XulDataServiceContext context, XulClauseInfo clauseInfo) throws XulDataException {
        // DK_TYPE is required for routing, so a clause without it throws instead of falling
        // through to the base provider.
        XulClauseInfo.Conditions cond = clauseInfo.getCondition(DK_TYPE);
        if (cond == null) {
            throw new XulDataException("DK_TYPE can not be null");
        }

        // Conditions are tested in order and the first match wins. For example, DK_TYPE
        // purchase_type reaches fetchProductPurchaseType, while an unknown value such as
        // order_list falls through to super.
        if (cond.test(DKV_PRODUCT_LIST)) {
            return queryProductList(context, clauseInfo);
        } else if (cond.test(DKV_PRODUCT_DETAIL)) {
            return fetchProductDetail(context, clauseInfo);
        } else if (cond.test(DKV_PURCHASE_TYPE)) {
            return fetchProductPurchaseType(context, clauseInfo);
        } else if (cond.test(DKV_START_PAY)) {
            return commitProductOrder(context, clauseInfo);
        } else if (cond.test(DKV_PRODUCT_SHOPPING_DETAIL)) {
            return fetchProductShoppingDetail(context, clauseInfo);
        }

        return super.execQueryClause(context, clauseInfo);
    }

    /**
     * Starts payment for a product and purchase type. It sends both ids and returns a purchase
     * node with state, url and orderId, or null when the reply has no data/payment_state node.
     */
    private XulDataOperation commitProductOrder(XulDataServiceContext context, XulClauseInfo clauseInfo) {
        // Both ids are read once when the operation is built and are captured for createHttpTask.
        final String productId = clauseInfo.getConditionValue(PRODUCT_ID);
        final String typeId = clauseInfo.getConditionValue(PURCHASE_TPYE_ID);

        return new XulHttpDataOperation(context, clauseInfo) {
            @Override
            protected XulDataNode buildResult(InputStream inputStream) throws XulPullCollectionException {
                XulDataNode result = null;
                XulDataNode root = XulDataNode.buildFromJson(inputStream);
                // The reply is accepted only when root exists and its code attribute equals "0";
                // every other case leaves result null.
                if (root != null && "0".equals(root.getAttributeValue("code"))) {
                    XulDataNode paymentState = root.getChildNode(new String[]{"data", "payment_state"});
                    if (paymentState != null) {
                        String state = paymentState.getAttributeValue("state");
                        // The server's qrcode attribute is stored under the child name url in the
                        // result node.
                        String url = paymentState.getAttributeValue("qrcode");
                        String orderId = paymentState.getAttributeValue("orderId");
                        result = XulDataNode.obtainDataNode("purchase");
                        result.appendChild("state", state);
                        result.appendChild("url", url);
                        result.appendChild("orderId", orderId);
                    }
                }

                return result;
            }

            @Override
            protected XulHttpStack.XulHttpTask createHttpTask() {
                // The product and payment type ids go out as the evs_product_id and
                // evs_payment_type query parameters.
                return XulHttpStack.newTask("q503_a_1")
                        .addQuery("evs_product_id", productId)
                        .addQuery("evs_payment_type", typeId);
            }
        };
    }

    /**
     * Lists the payment types a product supports; each child of data/payment_type becomes an item
     * with id and name under a purchase node.
     */
    private XulDataOperation fetchProductPurchaseType(XulDataServiceContext context, XulClauseInfo clauseInfo) {
        final String productId = clauseInfo.getConditionValue(PRODUCT_ID);

        return new XulHttpDataOperation(context, clauseInfo) {
            @Override
            protected XulDataNode buildResult(InputStream inputStream) throws XulPullCollectionException {
                XulDataNode result = null;
                XulDataNode root = XulDataNode.buildFromJson(inputStream);
                if (root != null && "0".equals(root.getAttributeValue("code"))) {
                    XulDataNode paymentTypeNode = root.getChildNode(new String[]{"data", "payment_type"});
                    // If payment_type exists but has no children, the result is an empty purchase
                    // node rather than null. The detail page binds it as is, because only a null
                    // result opens its error dialog.
                    if (paymentTypeNode != null) {
                        result = XulDataNode.obtainDataNode("purchase");
                        XulDataNode node = paymentTypeNode.getFirstChild();
                        for (; node != null; node = node.getNext()) {
                            String id = node.getAttributeValue("id");
                            String name = node.getAttributeValue("name");
                            XulDataNode itemNode = result.appendChild("item");
                            itemNode.appendChild("id", id);
                            itemNode.appendChild("name", name);
                        }
                    }

                }

                return result;
            }

            @Override
            protected XulHttpStack.XulHttpTask createHttpTask() {
                return XulHttpStack.newTask("q502_a_1")
                        .addQuery("evs_product_id", productId);
            }
        };
    }

    /**
     * Fetches one product's details; a null or empty product id returns null before any operation
     * is built, so no request is sent.
     */
    private XulDataOperation fetchProductDetail(XulDataServiceContext context, XulClauseInfo clauseInfo) {
        final String productId = clauseInfo.getConditionValue(PRODUCT_ID);

        if (TextUtils.isEmpty(productId)) {
            return null;
        }

        return new XulHttpDataOperation(context, clauseInfo) {
            @Override
            protected XulDataNode buildResult(InputStream inputStream) throws XulPullCollectionException {
                XulDataNode result = null;
                XulDataNode root = XulDataNode.buildFromJson(inputStream);
                if (root != null && "0".equals(root.getAttributeValue("code"))) {
                    XulDataNode productNode = root.getChildNode(new String[]{"data", "product"});
                    if (productNode != null) {
                        String id = productNode.getAttributeValue("id");
                        String name = productNode.getAttributeValue("name");
                        String price = productNode.getAttributeValue("price");
                        String description = productNode.getAttributeValue("description");
                        String expirationDate = productNode.getAttributeValue("expiration_date");
                        XulDataNode postersNode = productNode.getChildNode("posters");
                        result = XulDataNode.obtainDataNode("product");
                        result.appendChild("id", id);
                        result.appendChild("name", name);
                        result.appendChild("price", price);
                        result.appendChild("description", description);
                        // The expiration_date attribute is stored under the shorter name
                        // expiration.
                        result.appendChild("expiration", expirationDate);
                        // Every poster URL is kept, in reply order, as an image child. The posters
                        // node is added only when the reply has at least one poster, so its
                        // absence means no images.
                        if (postersNode != null && postersNode.hasChild()) {
                            XulDataNode imagesNode = result.appendChild("posters");
                            XulDataNode node = postersNode.getFirstChild();
                            for (; node != null; node = node.getNext()) {
                                imagesNode.appendChild("image", node.getAttributeValue("url"));
                            }
                        }
                    }
                }

                return result;
            }

            @Override
            protected XulHttpStack.XulHttpTask createHttpTask() {
                return XulHttpStack.newTask("q501_a_1").addQuery("evs_product_id", productId);
            }
        };
    }

    /**
     * Lists the products for a media item: the media id from DK_MEDIA_ID is parsed and its fId is
     * sent as evs_data_id.
     */
    private XulDataOperation queryProductList(XulDataServiceContext context, final XulClauseInfo clauseInfo) {
        return new XulHttpDataOperation(context, clauseInfo) {
            @Override
            protected XulDataNode buildResult(InputStream inputStream) throws XulPullCollectionException {
                XulDataNode result = null;
                XulDataNode root = XulDataNode.buildFromJson(inputStream);
                SystemUtil.printXulDataNode(root);
                if (root != null && "0".equals(root.getAttributeValue("code"))) {
                    // Product entries are the children of data/simple_products/simple_product,
                    // three levels down; if that path is missing the result stays null.
                    XulDataNode productsNode = root.getChildNode(new String[]{"data", "simple_products", "simple_product"});
                    if (productsNode != null) {
                        XulDataNode node = productsNode.getFirstChild();
                        // The products node is created before the loop, so a simple_product node
                        // with no children yields an empty node, which the list page shows as no
                        // data because it checks hasChild.
                        result = XulDataNode.obtainDataNode("products");
                        for (; node != null; node = node.getNext()) {
                            String id = node.getAttributeValue("id");
                            String name = node.getAttributeValue("name");
                            String posterUrl = null;
                            XulDataNode postersNode = node.getChildNode("posters");
                            if (postersNode != null && postersNode.hasChild()) {
                                // Only the first poster's URL is used. Without posters the image
                                // child is still added with a null value, so every product gets a
                                // posters/image entry marked type main.
                                posterUrl = postersNode.getFirstChild().getAttributeValue("url");
                            }
                            XulDataNode productNode = result.appendChild("product");
                            productNode.appendChild("id", id);
                            productNode.appendChild("name", name);
                            XulDataNode imageNode = productNode.appendChild("posters");
                            imageNode.appendChild("image", posterUrl).setAttribute("type", "main");
                        }
                    }
                }

                return result;
            }

            @Override
            protected XulHttpStack.XulHttpTask createHttpTask() {
                String mediaId = clauseInfo.getConditionValue(DK_MEDIA_ID);
                DataId dataId = DataModelUtils.parseDataId(mediaId);
                String fId = dataId.fId;
                // This operation asks only for page 1 with page size 100 and requests no further
                // pages.
                return XulHttpStack.newTask("q500_a_1")
                        .addQuery("evs_current_page", "1")
                        .addQuery("evs_page_size", 100)
                        .addQuery("evs_data_id", fId);
            }
        };
    }

    /**
     * Reads the order history: each child of data/order_historys/order_history becomes a product
     * node, with order_date and due_date renamed to purchase_time and expiration_date.
     */
    private XulDataOperation fetchProductShoppingDetail(XulDataServiceContext context, final XulClauseInfo clauseInfo) {
        return new XulHttpDataOperation(context, clauseInfo) {
            @Override
            protected XulDataNode buildResult(InputStream inputStream) throws XulPullCollectionException {
                XulDataNode result = null;
                XulDataNode root = XulDataNode.buildFromJson(inputStream);
                SystemUtil.printXulDataNode(root);
                if (root != null && "0".equals(root.getAttributeValue("code"))) {
                    XulDataNode productsNode = root.getChildNode(new String[]{"data", "order_historys", "order_history"});
                    if (productsNode != null) {
                        XulDataNode node = productsNode.getFirstChild();
                        result = XulDataNode.obtainDataNode("products");
                        for (; node != null; node = node.getNext()) {
                            String product_id = node.getAttributeValue("product_id");
                            String status_memo = node.getAttributeValue("status_memo");
                            String status = node.getAttributeValue("status");
                            String product_name = node.getAttributeValue("product_name");
                            String order_date = node.getAttributeValue("order_date");
                            String due_date = node.getAttributeValue("due_date");

                            XulDataNode productNode = result.appendChild("product");
                            productNode.appendChild("id", product_id);
                            productNode.appendChild("name", product_name);
                            productNode.appendChild("purchase_time", order_date);
                            productNode.appendChild("expiration_date", due_date);
                            productNode.appendChild("status_memo", status_memo);
                            productNode.appendChild("status", status);
                        }
                    }
                }

                return result;
            }

            @Override
            protected XulHttpStack.XulHttpTask createHttpTask() {
                // No clause conditions are used; like the list query, it asks for page 1 with page
                // size 100.
                return XulHttpStack.newTask("q505_a_1")
                        .addQuery("evs_current_page", "1")
                        .addQuery("evs_page_size", 100);
            }
        };
    }
}
