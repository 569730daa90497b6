/*
 * Gson model of a price tier: JSON "id" lands in priceTierId and "product_id" in productId, while
 * price has no key annotation and is held as a float.
 */
package me.solledor.android.model;

import com.google.gson.annotations.SerializedName;

public class PriceTier {

    private float price;

    @SerializedName("id")
    private String priceTierId;

    @SerializedName("product_id")
    private String productId;

    public float getPrice() {
        return price;
    }

    public String getPriceTierId() {
        return priceTierId;
    }

    public String getProductId() {
        return productId;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public void setPriceTierId(String priceTierId) {
        this.priceTierId = priceTierId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }
}
