/*
 * Statistics reply: city, country and route lists, a total count, and per-language and
 * per-transport totals, on top of the BaseResponse fields. The list getters copy the arrays into
 * new ArrayLists. The two totals getters substitute an empty object when the reply lacks them.
 */
package me.solledor.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StatsResponse extends BaseResponse {
    private static final String TAG =  "SolleDor." + StatsResponse.class.getSimpleName();
    /**
     * Cities and countries both hold Destination entries, not City2 or Country.
     */
    private Destination[] cities;
    private Destination[] countries;
    private Tour[] routes;
    /**
     * Hides BaseResponse.totalCount. getTotalCount and setTotalCount here use this field.
     */
    @SerializedName("total_count")
    private int totalCount;
    @SerializedName("total_languages")
    private LanguageTotals totalLanguages;
    @SerializedName("total_transports")
    private TransportTotals totalTransports;

    public List<Destination> getCities() {
        // Each call builds a new ArrayList from the array, so edits to the result never reach this
        // response. A null array throws.
        return new ArrayList<>(Arrays.asList(cities));
    }

    public List<Destination> getCountries() {
        return new ArrayList<>(Arrays.asList(countries));
    }

    public List<Tour> getRoutes() {
        return new ArrayList<>(Arrays.asList(routes));
    }

    public int getTotalCount() {
        return totalCount;
    }

    public LanguageTotals getTotalLanguages() {
        // A missing total_languages yields a new LanguageTotals with every count 0. That object is
        // not stored, so values set on it are lost.
        if (totalLanguages == null) {
            return new LanguageTotals();
        }
        return totalLanguages;
    }

    public TransportTotals getTotalTransports() {
        // Same fallback as above: a new all-zero TransportTotals, built again on each call while
        // the field stays null.
        if (totalTransports == null) {
            return new TransportTotals();
        }
        return totalTransports;
    }

    public void setCities(Destination[] cities) {
        this.cities = cities;
    }

    public void setCountries(Destination[] countries) {
        this.countries = countries;
    }

    public void setRoutes(Tour[] tours) {
        this.routes = tours;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setTotalLanguages(LanguageTotals totalLanguages) {
        this.totalLanguages = totalLanguages;
    }

    public void setTotalTransports(TransportTotals totalTransports) {
        this.totalTransports = totalTransports;
    }
}
