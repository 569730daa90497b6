/*
 * Wraps the server's advert_cards list and derives two things from it: the visible cards in
 * position order, and whether a newsletter-type card is present.
 */
package me.solledor.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AdvertCards {

    @SerializedName("advert_cards")
    private ArrayList<AdvertCard> advertCards;

    /**
     * Keeps the cards whose isDisplay is true, then repeatedly moves out the one with the lowest
     * position. Ties keep list order because only a strictly smaller position replaces the pick,
     * so positions 3, 1, 1 come out as 1, 1, 3.
     */
    public  ArrayList<AdvertCard> getAdvertCardsShowed(){
        ArrayList<AdvertCard> list = new ArrayList<>() ;
        for (int i=0; i < advertCards.size();i++) {
            if (advertCards.get(i).isDisplay){
            list.add(advertCards.get(i));}
        }
        // selection sort by position
          ArrayList<AdvertCard> newlist = new ArrayList<>() ;
        while (list.isEmpty() == false) {
            int smallest = 0;
            for (int i=0; i<list.size();i++) {
                if (list.get(i).position < list.get(smallest).position) {
                     smallest = i;
                }
            }
            newlist.add(list.get(smallest));
            list.remove(smallest);
        }
        return newlist;
    }


    public boolean hasNewsletterCard() {
        for (int i = 0; i < advertCards.size(); i++) {
            // Checks every card, shown or hidden, and stops at the first exact, case-sensitive
            // match.
            if (advertCards.get(i).adType.equals("newLetter")) {
                return true;
            }
        }
        return false;
    }
}
