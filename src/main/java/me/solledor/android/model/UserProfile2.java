/*
 * Holds a user profile read from JSON, including social links, cities and countries, bio languages
 * and the user's routes. Cities and routes are stored as arrays. Their getters hand out new
 * ArrayLists and the List setters convert back, so editing a returned list does not change the
 * profile until the list is passed to a setter. The copy constructor is shallow and copies only
 * some fields; cities, countries, language, routeNumber and routeNew stay at their defaults.
 */
package me.solledor.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserProfile2 {
    private String id;
    private City2[] cities;
    private Country[] countries;
    @SerializedName("name")
    private String name;
    @SerializedName("last_name")
    private String lastName;
    private Language2 language;
    private String bio;
    @SerializedName("bio_languages")
    private List<LanguageInfo> bioLanguages;
    @SerializedName("avatar")
    private String avatarUrl;
    @SerializedName("twitter")
    private String twitterUrl;
    @SerializedName("amazon")
    private String amazonUrl;
    @SerializedName("blog")
    private String blogUrl;
    @SerializedName("facebook")
    private String facebookUrl;
    @SerializedName("instagram")
    private String instagramUrl;
    @SerializedName("route_ids")
    private int[] routeIds;
    private Tour[] routes;
    /**
     * Mapped from the JSON key "following"; isFollowing() and setFollowing read and write it.
     */
    @SerializedName("following")
    private boolean isFollowing;
    private String userName;
    private int routeNumber;
    private int routeNew;
    @SerializedName("slug")
    private String slug;
    @SerializedName("tiktok")
    private String tiktokUrl;
    @SerializedName("linkedin")
    private String linkedinUrl;
    @SerializedName("youtube")
    private String youtubeUrl;
    @SerializedName("tripadvisor")
    private String tripadvisorUrl;

    /**
     * Needed because another constructor is declared. Gson uses a no-arg constructor when one
     * exists, so field defaults are in place before JSON values are set.
     */
    public UserProfile2() {
    }

    public String getAmazonUrl() {
        return amazonUrl;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getBio() {
        return bio;
    }

    public List<LanguageInfo> getBioLanguages() {
        return bioLanguages;
    }

    public String getBlogUrl() {
        return blogUrl;
    }

    public List<City2> getCities() {
        // Copies the array into a new ArrayList, so adding or removing entries leaves the profile
        // alone, though the City2 objects themselves are shared. A null array gives an empty list.
        return cities == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(cities));
    }

    /**
     * Unlike getCities, this returns the stored array itself, or null.
     */
    public Country[] getCountries() {
        return countries;
    }

    public String getFacebookUrl() {
        return facebookUrl;
    }

    public String getFullName() {
        // A null lastName becomes "", which leaves a trailing space: name "Sam" with no last name
        // gives "Sam ". A null name is printed as "null" by String.format.
        return String.format("%s %s", name, lastName == null ? "" : lastName);
    }

    public String getId() {
        return id;
    }

    public String getInstagramUrl() {
        return instagramUrl;
    }

    public Language2 getLanguage() {
        return language;
    }

    public String getLastName() {
        return lastName;
    }

    public String getLinkedinUrl() {
        return linkedinUrl;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the stored array, not a copy.
     */
    public int[] getRouteIds() {
        return routeIds;
    }

    public int getRouteNew() {
        return routeNew;
    }

    public int getRouteNumber() {
        return routeNumber;
    }

    public List<Tour> getRoutes() {
        // Copies in the same way as getCities, and an empty list stands in for a null array.
        return routes == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(routes));
    }

    public String getSlug() {
        return slug;
    }

    public String getTiktokUrl() {
        return tiktokUrl;
    }

    public String getTripadvisorUrl() {
        return tripadvisorUrl;
    }

    public String getTwitterUrl() {
        return twitterUrl;
    }

    public String getUserName() {
        return userName;
    }

    public String getYoutubeUrl() {
        return youtubeUrl;
    }

    public boolean isFollowing() {
        return isFollowing;
    }

    public void setAmazonUrl(String amazonUrl) {
        this.amazonUrl = amazonUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public void setBlogUrl(String blogUrl) {
        this.blogUrl = blogUrl;
    }

    /**
     * Stores the array itself, so later changes the caller makes to its elements show up through
     * getCities.
     */
    public void setCities(City2[] cities) {
        this.cities = cities;
    }

    public void setCountries(Country[] countries) {
        this.countries = countries;
    }

    public void setFacebookUrl(String facebookUrl) {
        this.facebookUrl = facebookUrl;
    }

    public void setFollowing(boolean following) {
        isFollowing = following;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setInstagramUrl(String instagramUrl) {
        this.instagramUrl = instagramUrl;
    }

    public void setLanguage(Language2 language) {
        this.language = language;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setLinkedinUrl(String linkedinUrl) {
        this.linkedinUrl = linkedinUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRouteIds(int[] routeIds) {
        this.routeIds = routeIds;
    }

    public void setRouteNew(int routeNew) {
        this.routeNew = routeNew;
    }

    public void setRouteNumber(int routeNumber) {
        this.routeNumber = routeNumber;
    }

    public void setRoutes(Tour[] routes) {
        this.routes = routes;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public void setTiktokUrl(String tiktokUrl) {
        this.tiktokUrl = tiktokUrl;
    }

    public void setTripadvisorUrl(String tripadvisorUrl) {
        this.tripadvisorUrl = tripadvisorUrl;
    }

    public void setTwitterUrl(String twitterUrl) {
        this.twitterUrl = twitterUrl;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setYoutubeUrl(String youtubeUrl) {
        this.youtubeUrl = youtubeUrl;
    }

    /**
     * Shallow copy: the arrays and the bioLanguages list are shared with other, so changing an
     * element through one profile shows in the other. cities, countries, language, routeNumber and
     * routeNew are not copied and stay null or 0.
     */
    public UserProfile2(UserProfile2 other) {
        this.id = other.id;
        this.name = other.name;
        this.lastName = other.lastName;
        this.bio = other.bio;
        this.bioLanguages = other.bioLanguages;
        this.avatarUrl = other.avatarUrl;
        this.twitterUrl = other.twitterUrl;
        this.amazonUrl = other.amazonUrl;
        this.blogUrl = other.blogUrl;
        this.facebookUrl = other.facebookUrl;
        this.instagramUrl = other.instagramUrl;
        this.isFollowing = other.isFollowing;
        this.routeIds = other.routeIds;
        this.routes = other.routes;
        this.userName = other.userName;
        this.slug = other.slug;
        this.tiktokUrl = other.tiktokUrl;
        this.linkedinUrl = other.linkedinUrl;
        this.youtubeUrl = other.youtubeUrl;
        this.tripadvisorUrl = other.tripadvisorUrl;
    }

    public void setCities(List<City2> cities) {
        // Copies the list into a new array of matching size; a null list throws
        // NullPointerException, whereas getCities tolerates a null array.
        this.cities = cities.toArray(new City2[cities.size()]);
    }

    public void setRoutes(List<Tour> routes) {
        // Converts the list the same way as setCities(List), so a null list throws here too.
        this.routes = routes.toArray(new Tour[routes.size()]);
    }
}
