package com.dalnorix.plugin.products;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * The product and purchase type chosen on the detail page, carried to the QR code page as the
 * params of its LaunchParam, in JSON: {"productId":"p1","purchaseType":"t1"}.
 */
public class PurchaseEntity {
    private final String productId;
    private final String purchaseType;

    public PurchaseEntity(String productId, String purchaseType) {
        this.productId = productId;
        this.purchaseType = purchaseType;
    }

    public String build() {
        JSONObject json = new JSONObject(true);
        json.put("productId", productId);
        json.put("purchaseType", purchaseType);
        return json.toJSONString();
    }

    /**
     * Malformed or missing input gives an entity with null fields.
     */
    public static PurchaseEntity parse(String s) {
        JSONObject json = null;
        try {
            json = JSON.parseObject(s);
        } catch (RuntimeException e) {
            // malformed: empty entity below
        }
        if (json == null) {
            return new PurchaseEntity(null, null);
        }
        return new PurchaseEntity(json.getString("productId"), json.getString("purchaseType"));
    }

    public String getProductId() {
        return productId;
    }

    public String getPurchaseType() {
        return purchaseType;
    }
}
