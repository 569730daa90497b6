/*
 * Records product purchases with a time in the purchase table via ActiveAndroid.
 */
package me.solledor.android.model.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

@Table(name = "purchase")
public class Purchase extends Model {

    @Column(name = "time")
    public long time;

    @Column(name = "product")
    public String product;

    /**
     * Orders by time descending and keeps the first row, so it returns the newest purchase of the
     * product, or null.
     */
    public static final Purchase getLastPurchase(String product) {
        return new Select()
            .from(Purchase.class)
            .where("product = ?", product)
            .orderBy("time DESC")
            .executeSingle();
    }

}
