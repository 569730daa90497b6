/*
 * Records which routes were bought, one row per route_id, in the purchase_history table.
 * isPurchased answers by whether a row is present, and deleteAll clears the table.
 */
package me.solledor.android.model.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "purchase_history")
public class PurchaseHistory extends Model {

    @Column(name = "route_id", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    public String routeId;

    @Column(name = "time")
    public long time;

    /**
     * Loads every row and deletes each one separately, with no surrounding transaction.
     */
    public static void deleteAll() {
        List<PurchaseHistory> histories = new Select("*").from(PurchaseHistory.class).execute();
        if (histories != null && !histories.isEmpty()) {
            for (int i = 0; i < histories.size(); i++) {
                histories.get(i).delete();
            }
        }
    }

    /**
     * Returns the row or null, so a non-null result means the route was recorded as bought.
     */
    public static final PurchaseHistory isPurchased(String routeId) {
        return new Select()
            .from(PurchaseHistory.class).where("route_id = ?", routeId)
            .executeSingle();
    }

}
