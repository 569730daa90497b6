/*
 * Holds a single int pos, which stays zero until setPos assigns it.
 */
package me.solledor.android.model.event;

public class CityList {
    int pos;

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }
}
