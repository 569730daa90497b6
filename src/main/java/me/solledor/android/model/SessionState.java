/*
 * Holds one session's shared in-memory state: tour and city lists, user identity, playback
 * position, download queues, search filters, localized prices and per-city credit balances. Most
 * members are plain getters and setters, but several list getters create an empty list when the
 * field is null, and the download-related members are synchronized on the instance. Login checks
 * and the last known location read through to AppPrefs, so those values can change between calls
 * without any setter here being used. Credit queries scan restrictCredits, where an entry with an
 * empty city id is treated as usable for any city.
 */
package me.solledor.android.model;

import android.location.Location;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.Purchase;

import app.util.AppPrefs;
import app.util.PriceTierCodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionState {
    private Boolean isFirstTimeAppRunning = false;
    private List<Tour> topListeningRoute = new ArrayList<>();
    private List<Tour> popularRoute = new ArrayList<>();
    private List<Tour> nearByRoute = new ArrayList<>();
    private List<City2> nearestCity = new ArrayList<>();
    private List<Country> nearestCountry = new ArrayList<>();
    private String currentCityName = "";
    private int totalCountryCount = 0;
    private List<Language2> languageList;
    private List<Tour> localRoutes = new ArrayList<>();

    private List<City2> cityList;
    private List<Tour> routeList;
    private List<Tour> routeNewestList;
    private Tour selectionRoute;
    private String currentUserId;
    private String currentUsername;
    private String currentToken;
    private String currentUserAvatar;
    private String currentUserFirstName;
    private String currentUserLastName;
    private boolean isGPSAutoTriggered = true;
    private Tour currentRoute;
    private TourLocation currentLocation;
    private boolean needCheckLost = false;
    private UserProfile2 currentAuthor;
    private List<Comment> commentList;
    private List<Tour> downloadedRouteList;
    private int totalCityItems;
    private int totalRouteItems;
    private int totalAuthorItems;
    private boolean showedShareDialog = false;
    private boolean needShowShareDialog = false;
    private List<UserProfile2> authorList;
    private Tour monitoredRoute;
    private String currentDownloadingFileName;
    private boolean isDownloadFileComplete = false;
    private List<DownloadItem> downloadItemList;
    private List<DownloadItem> downloadAudioItemList;
    private List<DownloadItem> downloadImageItemList;
    private List<DownloadItem> downloadObjectItemList;
    private List<DownloadItem> downloadRouteItemList;
    private List<DownloadItem> downloadMusicItemList;
    private Tour downloadRoute;
    private List<Tour> routesWillBeDownload;
    private Integer downloadType = 0;
    private LanguageTotals totalLanguages;
    private TransportTotals totalTransports;
    private Language2 languageSelected;
    private Location lastLocation;
    /**
     * Starts at -1, which is below any list position, until a setter stores a real index; reads
     * and writes go through synchronized accessors.
     */
    private int currentPlayingIndex = -1;
    private boolean isCheckedDownloadAlready = false;
    /**
     * Set and read only through its plain accessor pair; nothing else in this class uses it.
     */
    private int swfCredits = 0;
    private String swfCode = "";
    private List<Purchase> purchedList;
    private List<UserCredits> restrictCredits;
    private List<PromoBanner> listBanner = new ArrayList<>();
    private List<UserCredits> openRestrictCredits;
    /**
     * Keys are looked up by getPriceLocalized with a "_0" suffix added to the code, so entries
     * must be stored under that suffixed form.
     */
    private Map<String, String> mPriceLocalized = new HashMap<>();
    private boolean isContinuousMode = false;
    private String mRoutePaidId = "";
    private boolean isPlayerScreenActive = false;
    private String playingType = "";
    /**
     * Holds positions into languageList, not language codes; getLanguageFilterString resolves each
     * position to a code.
     */
    private List<Integer> languageFilter;
    private List<String> languageFilterString;
    private List<Integer> transportFilter;
    /**
     * Starts at -1 and only changes through its setter.
     */
    private int firstLocationResume = -1;
    /**
     * Public LiveData, so screens can observe and post camera mode changes directly; it starts as
     * the string form of the NONE mode.
     */
    public MutableLiveData<String> cameraMode = new MutableLiveData<>(PriceTierCodes.Mode.NONE.toString());
    private int nextPlayIndex = -1;
    private boolean isUserManualSelectLocation = false;
    private boolean isSkipDownloadMap = false;
    private boolean isManualLocation = false;
    private boolean isPlayExternalMusic = false;

    /**
     * Creates most lists up front so their getters never return null on a fresh session.
     * currentRoute also starts as an empty Tour. The per-type download lists and the remaining
     * list fields are left null here; their getters either build them on first use or hand back a
     * throwaway empty list.
     */
    public SessionState()
    {
        cityList = new ArrayList<>();
        routeList = new ArrayList<>();
        routeNewestList = new ArrayList<>();
        downloadedRouteList = new ArrayList<>();
        authorList = new ArrayList<>();
        commentList = new ArrayList<>();
        routesWillBeDownload = new ArrayList<>();
        currentRoute = new Tour();
        downloadItemList = new ArrayList<>();
        languageList = new ArrayList<>();
        languageFilter = new ArrayList<>();
        transportFilter = new ArrayList<>();
    }
    /**
     * Maps a transport filter position to the label sent in filter queries. Any position outside
     * 0..6, negative ones included, falls back to "Walk".
     */
    private String getTransport(int position)    {
        switch (position) {
            case 0:
                return "Walk";
            case 1:
                return "Cycle";
            case 2:
                return "Drive";
            case 3:
                return "Boat Ride";
            case 4:
                return "Train Trip";
            case 5:
                return "Run";
            case 6:
                return "Indoor";
            default:
                return "Walk";

        }
    }
    /**
     * Recreates the queue if a setter replaced it with null, so adding always succeeds. Duplicates
     * are not checked.
     */
    public void addRouteToDownload(Tour route)
    {
        if (routesWillBeDownload == null){
            routesWillBeDownload = new ArrayList<>();
        }
        routesWillBeDownload.add(route);
    }

    public List<UserProfile2> getAuthorList() {
        return authorList;
    }

    public List<City2> getCityList() {
        return cityList;
    }

    public List<Comment> getCommentList() {
        return commentList;
    }

    public UserProfile2 getCurrentAuthor() {
        return currentAuthor;
    }

    public String getCurrentCityName() {
        return currentCityName;
    }

    /**
     * Synchronized with its setter and with isDownloadingFile, so a reader on another thread sees
     * the name the download thread last stored.
     */
    public synchronized String getCurrentDownloadingFileName() {
        return currentDownloadingFileName;
    }

    public TourLocation getCurrentLocation() {
        return currentLocation;
    }

    public synchronized int getCurrentPlayingIndex() {
        return currentPlayingIndex;
    }

    public Tour getCurrentRoute() {
        return currentRoute;
    }

    public String getCurrentToken() {
        return currentToken;
    }

    public String getCurrentUserAvatar() {
        return currentUserAvatar;
    }

    /**
     * Returns "" instead of null so callers can concatenate names without a null check;
     * getCurrentUserLastName does the same.
     */
    public String getCurrentUserFirstName() {
        if (currentUserFirstName == null){
            return "";
        }
        return currentUserFirstName;
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    public String getCurrentUserLastName() {
        if (currentUserLastName == null){
            return "";
        }
        return currentUserLastName;
    }

    public String getCurrentUsername() {
        return currentUsername;
    }

    /**
     * Lazily creates the list under the instance lock, so two threads calling this first receive
     * the same list. The lock covers only this field access, not later use of the list. The other
     * per-type download list getters follow the same pattern.
     */
    public synchronized List<DownloadItem> getDownloadAudioItemList(){
        if (downloadAudioItemList == null){
            downloadAudioItemList = new ArrayList<>();
        }
        return downloadAudioItemList;
    }

    public synchronized List<DownloadItem> getDownloadImageItemList() {
        if (downloadImageItemList == null){
            downloadImageItemList = new ArrayList<>();
        }
        return downloadImageItemList;
    }

    public synchronized List<DownloadItem> getDownloadItemList() {
        if (downloadItemList == null){
            downloadItemList = new ArrayList<>();
        }
        return downloadItemList;
    }

    public synchronized List<DownloadItem> getDownloadMusicItemList() {
        if (downloadMusicItemList == null){
            downloadMusicItemList = new ArrayList<>();
        }
        return downloadMusicItemList;
    }

    public synchronized List<DownloadItem> getDownloadObjectItemList() {
        if (downloadObjectItemList == null){
            downloadObjectItemList = new ArrayList<>();
        }
        return downloadObjectItemList;
    }

    public Tour getDownloadRoute() {
        return downloadRoute;
    }

    public synchronized List<DownloadItem> getDownloadRouteItemList() {
        if (downloadRouteItemList == null){
            downloadRouteItemList = new ArrayList<>();
        }
        return downloadRouteItemList;
    }

    /**
     * Returns the stored type, which starts at 0. The setter only accepts a primitive int.
     */
    public int getDownloadType(){
        if (downloadType == null){
            return 1;
        } else {
            return downloadType;
        }
    }

    public List<Tour> getDownloadedRouteList() {
        return downloadedRouteList;
    }

    public int getFirstLocationResume() {
        return firstLocationResume;
    }

    public Boolean getFirstTimeAppRunning() {
        return isFirstTimeAppRunning;
    }

    /**
     * Builds a JSON-style array holding only the user's language code, with each quote
     * percent-encoded as %22 for use in a URL. For example, "de" becomes "[%22de%22]".
     */
    public String getLanguageCode(){
        return "["+"%22"+AppPrefs.getUserLanguageCode()+"%22"+"]";
    }

    /**
     * Adds English as a second entry unless the user's code already equals "en", compared
     * case-insensitively. For example, "de" gives "[%22de%22,%22en%22]", while "EN" gives
     * "[%22EN%22]".
     */
    public String getLanguageCodeByNearby(){
        StringBuilder res = new StringBuilder();
        res.append("[");
        String userLangCode = AppPrefs.getUserLanguageCode();
        res.append("%22").append(userLangCode).append("%22");
        if (!userLangCode.equalsIgnoreCase("en")){
            res.append(",").append("%22").append("en").append("%22");
        }
        res.append("]");
        return res.toString();
    }

    public List<Integer> getLanguageFilter() {
        return languageFilter;
    }

    /**
     * Returns "" when no filter is set. Otherwise each stored position is resolved through
     * languageList, so every position must be a valid index into that list. For example, filter
     * [0,2] with codes en, de, fr yields "[%22en%22,%22fr%22]", with no comma after the last
     * entry.
     */
    public String getLanguageFilterString() {
        if (languageFilter.size() == 0){
            return "";
        }
        StringBuilder res = new StringBuilder();
        res.append("[");
        for (int i = 0; i < getLanguageFilter().size(); i++){
            res.append("%22").append(getLanguageList().get(getLanguageFilter().get(i)).getCode()).append("%22").append(i == getLanguageFilter().size() - 1 ? "" : ",");
        }
        res.append("]");
        return res.toString();
    }

    public List<Language2> getLanguageList() {
        return languageList;
    }

    public Language2 getLanguageSelected() {
        return languageSelected;
    }

    /**
     * Falls back to the location saved in AppPrefs on first use. If that is also null, the field
     * stays null and the next call asks AppPrefs again.
     */
    public Location getLastKnownLocation(){
        if (lastLocation == null){
            lastLocation = AppPrefs.getLastLocation();
        }
        return lastLocation;
    }

    /**
     * When the field is null this returns a new empty list that is not stored, so anything added
     * to it is lost. The nearby, nearest, popular, top, purchase and credit list getters behave
     * the same way.
     */
    public List<PromoBanner> getListBanner() {
        if (listBanner == null){
            return new ArrayList<>();
        }
        return listBanner;
    }

    /**
     * Scans for entries that have a non-null city id (an empty string counts) and a positive
     * balance. It returns the id of the last such entry, or 0 when none match.
     */
    public int getListCityHasRestrictCredit() {
        if (restrictCredits == null || restrictCredits.size() == 0){
            return 0;
        }
        int res = 0;
        for (int i = 0; i < restrictCredits.size(); i++){
            UserCredits credits = restrictCredits.get(i);
            if (credits.getCityId() != null && credits.getCredits() != null && credits.getCredits()> 0){
                res = credits.getId();
            }
        }
        return res;
    }

    public List<Tour> getLocalRoutes() {
        return localRoutes;
    }

    public Tour getMonitoredRoute() {
        return monitoredRoute;
    }

    public List<Tour> getNearByRoute() {
        if (nearByRoute == null){
            return new ArrayList<>();
        }
        return nearByRoute;
    }

    public List<City2> getNearestCity() {
        if (nearestCity == null){
            return  new ArrayList<>();
        }
        return nearestCity;
    }

    public List<Country> getNearestCountry() {
        if (nearestCountry == null){
            return  new ArrayList<>();
        }
        return nearestCountry;
    }

    public int getNextPlayIndex() {
        return nextPlayIndex;
    }

    /**
     * Uses the same last-match scan, but only for entries whose city id is null or empty. For
     * example, open entries with id 4 holding 2 credits and id 9 holding 1 credit return 9.
     */
    public int getOpenRestrictCreditId() {
        if (restrictCredits == null || restrictCredits.size() == 0){
            return 0;
        }
        int res = 0;
        for (int i = 0; i < restrictCredits.size(); i++){
            UserCredits credits = restrictCredits.get(i);
            if (TextUtils.isEmpty(credits.getCityId()) && credits.getCredits() != null && credits.getCredits() > 0){
                res = credits.getId();
            }
        }
        return res;
    }

    public String getPlayingType() {
        return playingType;
    }

    public List<Tour> getPopularRoute() {
        if (popularRoute == null){
            return new ArrayList<>();
        }
        return popularRoute;
    }

    /**
     * Missing codes give "" rather than null. For example, code "t1" is looked up as key "t1_0".
     */
    public String getPriceLocalized(String code) {
        String res = mPriceLocalized.get(code+"_0");
        if (res == null){
            res = "";
        }
        return res;
    }

    public List<Purchase> getPurchedList() {
        if (purchedList == null){
            return new ArrayList<>();
        }
        return purchedList;
    }

    /**
     * cityId must be non-null because equals is called on it. The method returns the id of the
     * last entry for exactly that city with a positive balance, or 0.
     */
    public int getRestrictCreditIdByCity(String cityId) {
        if (restrictCredits == null || restrictCredits.size() == 0){
            return 0;
        }
        int res = 0;
        for (int i = 0; i < restrictCredits.size(); i++){
            UserCredits credits = restrictCredits.get(i);
            if (cityId.equals(credits.getCityId()) && credits.getCredits() != null && credits.getCredits()> 0){
                res = credits.getId();
            }
        }
        return res;
    }

    public List<UserCredits> getRestrictCredits() {
        if (restrictCredits == null){
            return new ArrayList<>();
        }
        return restrictCredits;
    }

    /**
     * Unlike the throwaway-list getters, this one stores the new list it creates, so later
     * additions persist. getRouteNewestList does the same.
     */
    public List<Tour> getRouteList() {
        if (routeList == null){
            routeList = new ArrayList<>();
        }
        return routeList;
    }

    public List<Tour> getRouteNewestList() {
        if (routeNewestList == null){
            routeNewestList = new ArrayList<>();
        }
        return routeNewestList;
    }

    public String getRoutePaidId() {
        return mRoutePaidId;
    }

    public List<Tour> getRoutesWillBeDownload() {
        return routesWillBeDownload;
    }

    public Tour getSelectionRoute() {
        return selectionRoute;
    }

    public String getSwfCode() {
        return swfCode;
    }

    public int getSwfCredits() {
        return swfCredits;
    }

    public List<Tour> getTopListeningRoute() {
        if (topListeningRoute == null){
            return new ArrayList<>();
        }
        return topListeningRoute;
    }

    public int getTotalAuthorItems() {
        return totalAuthorItems;
    }

    public int getTotalCityItems() {
        return totalCityItems;
    }

    public int getTotalCountryCount() {
        return totalCountryCount;
    }

    /**
     * Adds the balances of open entries (empty city id) and of entries for this city. For example,
     * entries ("",3), ("7",2) and ("9",5) give 5 for city "7". Entries whose balance is null or
     * not positive are skipped. cityId must be non-null.
     */
    public int getTotalCreditByCity(String cityId) {
        if (restrictCredits == null || restrictCredits.size() == 0){
            return 0;
        }
        int res = 0;
        for (int i = 0; i < restrictCredits.size(); i++){
            UserCredits credits = restrictCredits.get(i);
            if ((TextUtils.isEmpty(credits.getCityId()) || cityId.equals(credits.getCityId())) && credits.getCredits() != null && credits.getCredits()> 0){
                res += credits.getCredits();
            }
        }
        return res;
    }

    public LanguageTotals getTotalLanguages() {
        if (totalLanguages == null){
            return new LanguageTotals();
        }
        return totalLanguages;
    }

    /**
     * Sums positive balances of open entries only. With entries ("",3), ("",0) and ("7",2) the
     * result is 3.
     */
    public int getTotalOpenRestrictCredit() {
        if (restrictCredits == null || restrictCredits.size() == 0){
            return 0;
        }
        int res = 0;
        for (int i = 0; i < restrictCredits.size(); i++){
            UserCredits credits = restrictCredits.get(i);
            if (TextUtils.isEmpty(credits.getCityId()) && credits.getCredits() != null && credits.getCredits()> 0){
                res += credits.getCredits();
            }
        }
        return res;
    }

    /**
     * Sums positive balances of entries tied to exactly this city, ignoring open entries. With
     * ("",3) and ("7",2), city "7" gives 2.
     */
    public int getTotalRestrictCreditByCity(String cityId) {
        if (restrictCredits == null || restrictCredits.size() == 0){
            return 0;
        }
        int res = 0;
        for (int i = 0; i < restrictCredits.size(); i++){
            UserCredits credits = restrictCredits.get(i);
            if (cityId.equals(credits.getCityId()) && credits.getCredits() != null && credits.getCredits()> 0){
                res += credits.getCredits();
            }
        }
        return res;
    }

    public int getTotalRouteItems() {
        return totalRouteItems;
    }

    public TransportTotals getTotalTransports() {
        if (totalTransports == null){
            return new TransportTotals();
        }
        return totalTransports;
    }

    public List<Integer> getTransportFilter() {
        return transportFilter;
    }

    /**
     * Returns "" when empty. Otherwise it maps each position through getTransport, so [1,3] yields
     * "[%22Cycle%22,%22Boat Ride%22]". Unknown positions become "Walk" rather than failing.
     */
    public String getTransportFilterString() {
        if (transportFilter.size() == 0){
            return "";
        }
        StringBuilder res = new StringBuilder();
        res.append("[");
        for (int i = 0; i < getTransportFilter().size(); i++){
            res.append("%22").append(getTransport(getTransportFilter().get(i))).append("%22").append(i == getTransportFilter().size() - 1 ? "" : ",");
        }
        res.append("]");
        return res.toString();
    }

    public boolean isCheckedDownloadAlready() {
        return isCheckedDownloadAlready;
    }

    public boolean isContinuousMode() {
        return isContinuousMode;
    }

    public boolean isDownloadFileComplete() {
        return isDownloadFileComplete;
    }

    /**
     * A download counts as running while the stored file name has any non-whitespace character, so
     * both null and "  " mean idle.
     */
    public synchronized boolean isDownloadingFile() {
        return  (currentDownloadingFileName != null && currentDownloadingFileName.trim().length() > 0);
    }

    public boolean isGPSAutoTriggered() {
        return isGPSAutoTriggered;
    }

    /**
     * Reads the field directly instead of calling getLastKnownLocation, so a location saved only
     * in AppPrefs is not consulted here. The check uses exact double equality with fixed
     * coordinates, so any nearby point counts as non-default.
     */
    public boolean isLocationDefault() {
        if (lastLocation == null){
            return true;
        }
        // the fallback location counts as the default one
        return (lastLocation.getLatitude() == 51.5104 && lastLocation.getLongitude() == -0.1301);
    }

    public boolean isLoggedIn() {
        // Refreshes the cached identity fields from AppPrefs as a side effect. A later
        // getCurrentUsername or getCurrentToken call therefore reflects whatever this call read.
        currentUsername = AppPrefs.getUserName();
        currentToken = AppPrefs.getToken();
        currentUserFirstName = AppPrefs.getUserFirstName();
        currentUserLastName = AppPrefs.getUserLastName();

        // guest accounts don't count as logged in
        if (currentUsername.isEmpty() || currentUsername.contains("android-guest@guide.example") || currentUsername.contains("android-guest-de@guide.example") ||
                currentUsername.contains("android-guest-nl@guide.example") || currentUsername.contains("android-guest-fr@guide.example")
                || currentUsername.contains("android-guest-es@guide.example") || currentUsername.contains("android-guest-it@guide.example")
                || currentUsername.contains("android-guest-pt-pt@guide.example") || currentUsername.contains("android-guest-ru-ru@guide.example")
                || currentUsername.contains("android-guest-ar-001@guide.example") || currentUsername.contains("android-guest-zh-cn@guide.example")
                || currentUsername.contains("android-guest-pa-in@guide.example") || currentUsername.contains("android-guest-zh-hk@guide.example")
                || currentUsername.contains("android-guest-vi@guide.example")){
            // A guest account is reported as not logged in even when it holds a token.
            return false;
        }
        // Requires both a non-empty username and a non-empty token.
        return currentUsername != null && currentToken != null && currentUsername.length() > 0 && currentToken.length() > 0;
    }

    /**
     * Refreshes only the username and token, leaving the cached first and last names untouched.
     * Unlike isLoggedIn this does not exclude guest accounts, so a guest with a token is neither
     * logged in nor logged out by these two checks.
     */
    public boolean isLoggedOut() {
        currentUsername = AppPrefs.getUserName();
        currentToken = AppPrefs.getToken();

        if (currentUsername.isEmpty()) {
            return true;
        }

        return !(currentUsername != null && currentToken != null && currentUsername.length() > 0 && currentToken.length() > 0);
    }

    public boolean isManualLocation() {
        return isManualLocation;
    }

    public boolean isNeedCheckLost() {
        return needCheckLost;
    }

    public boolean isNeedShowShareDialog() {
        return needShowShareDialog;
    }

    public boolean isPlayExternalMusic() {
        return isPlayExternalMusic;
    }

    public boolean isPlayerScreenActive() {
        return isPlayerScreenActive;
    }

    public boolean isShowedShareDialog() {
        return showedShareDialog;
    }

    public boolean isSkipDownloadMap() {
        return isSkipDownloadMap;
    }

    public boolean isUserManualSelectLocation() {
        return isUserManualSelectLocation;
    }

    /**
     * Spends at most one credit from the first open entry with a positive balance. The minusCount
     * guard makes later matching entries no-ops. Returns 1 when a credit was taken and 0
     * otherwise. The UserCredits object inside the list is modified in place.
     */
    public int minusOpenRestrictCredit() {
        if (restrictCredits == null || restrictCredits.size() == 0){
            return 0;
        }
        int minusCount = 0;
        for (int i = 0; i < restrictCredits.size(); i++){
            UserCredits credits = restrictCredits.get(i);
            if (TextUtils.isEmpty(credits.getCityId()) && credits.getCredits() != null && credits.getCredits()> 0 && minusCount == 0){
                minusCount++;
                credits.setCredits(credits.getCredits() - 1);
            }
        }
        return minusCount;
    }

    /**
     * Same one-credit rule, restricted to entries for exactly this city. Open entries are never
     * charged here, so callers wanting the open pool must use minusOpenRestrictCredit. cityId must
     * be non-null.
     */
    public int minusRestrictCreditByCity(String cityId) {
        if (restrictCredits == null || restrictCredits.size() == 0){
            return 0;
        }
        int minusCount = 0;
        for (int i = 0; i < restrictCredits.size(); i++){
            UserCredits credits = restrictCredits.get(i);
            if (cityId.equals(credits.getCityId()) && credits.getCredits() != null && credits.getCredits()> 0 && minusCount == 0){
                minusCount++;
                credits.setCredits(credits.getCredits() - 1);
            }
        }
        return minusCount;
    }

    public void setCheckedDownloadAlready(boolean checkedDownloadAlready) {
        isCheckedDownloadAlready = checkedDownloadAlready;
    }

    public synchronized void setContinuousMode(boolean continuousMode) {
        isContinuousMode = continuousMode;
    }

    /**
     * Stores a new UserProfile2 built from the argument, not the argument reference.
     * setCurrentLocation, setCurrentRoute and setMonitoredRoute follow the same pattern.
     */
    public void setCurrentAuthor(UserProfile2 currentAuthor) {
        this.currentAuthor = new UserProfile2(currentAuthor);
    }

    public void setCurrentCityName(String currentCityName) {
        this.currentCityName = currentCityName;
    }

    public synchronized void setCurrentDownloadingFileName(String currentDownloadingFileName) {
        this.currentDownloadingFileName = currentDownloadingFileName;
    }

    public void setCurrentLocation(TourLocation currentLocation) {
        this.currentLocation = new TourLocation(currentLocation);
    }

    public synchronized void setCurrentPlayingIndex(int currentPlayingIndex) {
        this.currentPlayingIndex = currentPlayingIndex;
    }

    public void setCurrentRoute(Tour currentRoute) {
        this.currentRoute = new Tour(currentRoute);
    }

    public void setCurrentToken(String currentToken) {
        this.currentToken = currentToken;
    }

    public void setCurrentUserAvatar(String currentUserAvatar) {
        this.currentUserAvatar = currentUserAvatar;
    }

    public void setCurrentUserFirstName(String currentUserFirstName) {
        this.currentUserFirstName = currentUserFirstName;
    }

    public void setCurrentUserId(String currentUserId) {
        this.currentUserId = currentUserId;
    }

    public void setCurrentUserLastName(String currentUserLastName) {
        this.currentUserLastName = currentUserLastName;
    }

    public void setCurrentUsername(String currentUsername) {
        this.currentUsername = currentUsername;
    }

    public synchronized void setDownloadAudioItemList(List<DownloadItem> downloadAudioItemList) {
        this.downloadAudioItemList = downloadAudioItemList;
    }

    public void setDownloadFileComplete(boolean downloadFileComplete) {
        isDownloadFileComplete = downloadFileComplete;
    }

    public synchronized void setDownloadImageItemList(List<DownloadItem> downloadImageItemList) {
        this.downloadImageItemList = downloadImageItemList;
    }

    public synchronized void setDownloadItemList(List<DownloadItem> downloadItemList) {
        this.downloadItemList = downloadItemList;
    }

    public synchronized void setDownloadMusicItemList(List<DownloadItem> downloadMusicItemList) {
        this.downloadMusicItemList = downloadMusicItemList;
    }

    public synchronized void setDownloadObjectItemList(List<DownloadItem> downloadObjectItemList) {
        this.downloadObjectItemList = downloadObjectItemList;
    }

    /**
     * Checks for null first so that clearing the download route never reaches the Tour
     * constructor.
     */
    public void setDownloadRoute(Tour downloadRoute) {
        if (downloadRoute == null){
            this.downloadRoute = null;
        } else {
            this.downloadRoute = new Tour(downloadRoute);
        }
    }

    public synchronized void setDownloadRouteItemList(List<DownloadItem> downloadRouteItemList) {
        this.downloadRouteItemList = downloadRouteItemList;
    }

    public synchronized void setDownloadType(int downloadType){
        this.downloadType = downloadType;
    }

    public void setDownloadedRouteList(List<Tour> downloadedRouteList) {
        this.downloadedRouteList = downloadedRouteList;
    }

    public void setFirstLocationResume(int firstLocationResume) {
        this.firstLocationResume = firstLocationResume;
    }

    public void setFirstTimeAppRunning(Boolean firstTimeAppRunning) {
        isFirstTimeAppRunning = firstTimeAppRunning;
    }

    public void setGPSAutoTriggered(boolean GPSAutoTriggered) {
        isGPSAutoTriggered = GPSAutoTriggered;
    }

    /**
     * The filter must not be set to null, because getLanguageFilterString calls size on it without
     * a check. The same holds for setTransportFilter.
     */
    public void setLanguageFilter(List<Integer> languageFilter) {
        this.languageFilter = languageFilter;
    }

    public void setLanguageSelected(Language2 languageSelected) {
        this.languageSelected = languageSelected;
    }

    /**
     * A null argument leaves the cached location unchanged but is still passed on to
     * AppPrefs.saveLastLocation. A non-null one is cached as a new android Location built from the
     * argument.
     */
    public void setLastKnownLocation(Location lastKnownLocation) {
        if (lastKnownLocation != null){
            lastLocation = new Location(lastKnownLocation);
        }
        AppPrefs.saveLastLocation(lastKnownLocation);
    }

    public void setListBanner(List<PromoBanner> listBanner) {
        this.listBanner = listBanner;
    }

    public void setLocalRoutes(List<Tour> localRoutes) {
        this.localRoutes = localRoutes;
    }

    public void setManualLocation(boolean manualLocation) {
        isManualLocation = manualLocation;
    }

    public void setMonitoredRoute(Tour monitoredRoute) {
        this.monitoredRoute = new Tour(monitoredRoute);
    }

    public void setNearByRoute(List<Tour> nearByRoute) {
        this.nearByRoute = nearByRoute;
    }

    public void setNearestCity(List<City2> nearestCity) {
        this.nearestCity = nearestCity;
    }

    public void setNearestCountry(List<Country> nearestCountry) {
        this.nearestCountry = nearestCountry;
    }

    public void setNeedCheckLost(boolean needCheckLost) {
        this.needCheckLost = needCheckLost;
    }

    public void setNeedShowShareDialog(boolean needShowShareDialog) {
        this.needShowShareDialog = needShowShareDialog;
    }

    public void setNextPlayIndex(int nextPlayIndex) {
        this.nextPlayIndex = nextPlayIndex;
    }

    public void setPlayExternalMusic(boolean playExternalMusic) {
        isPlayExternalMusic = playExternalMusic;
    }

    public void setPlayerScreenActive(boolean playerScreenActive) {
        isPlayerScreenActive = playerScreenActive;
    }

    public void setPlayingType(String playingType) {
        this.playingType = playingType;
    }

    public void setPopularRoute(List<Tour> popularRoute) {
        this.popularRoute = popularRoute;
    }

    /**
     * Replaces the whole lookup map, so keys must already carry the "_0" suffix that
     * getPriceLocalized appends.
     */
    public void setPriceLocalized(Map<String, String> priceLocalized) {
        mPriceLocalized = priceLocalized;
    }

    public void setPurchedList(List<Purchase> purchedList) {
        this.purchedList = purchedList;
    }

    /**
     * Every credit query and decrement reads this list. The decrement methods then modify the
     * UserCredits objects inside the list passed in here.
     */
    public void setRestrictCredits(List<UserCredits> restrictCredits) {
        this.restrictCredits = restrictCredits;
    }

    public void setRouteList(List<Tour> routeList) {
        this.routeList = routeList;
    }

    public void setRoutePaidId(String routePaidId) {
        mRoutePaidId = routePaidId;
    }

    public void setRoutesWillBeDownload(List<Tour> routesWillBeDownload) {
        this.routesWillBeDownload = routesWillBeDownload;
    }

    public void setSelectionRoute(Tour selectionRoute) {
        this.selectionRoute = selectionRoute;
    }

    public void setShowedShareDialog(boolean showedShareDialog) {
        this.showedShareDialog = showedShareDialog;
    }

    public void setSkipDownloadMap(boolean skipDownloadMap) {
        isSkipDownloadMap = skipDownloadMap;
    }

    public void setSwfCode(String swfCode) {
        this.swfCode = swfCode;
    }

    public void setSwfCredits(int swfCredits) {
        this.swfCredits = swfCredits;
    }

    public void setTopListeningRoute(List<Tour> topListeningRoute) {
        this.topListeningRoute = topListeningRoute;
    }

    public void setTotalAuthorItems(int totalAuthorItems) {
        this.totalAuthorItems = totalAuthorItems;
    }

    public void setTotalCityItems(int totalCityItems) {
        this.totalCityItems = totalCityItems;
    }

    public void setTotalCountryCount(int totalCountryCount) {
        this.totalCountryCount = totalCountryCount;
    }

    public void setTotalLanguages(LanguageTotals totalLanguages) {
        this.totalLanguages = totalLanguages;
    }

    public void setTotalRouteItems(int totalRouteItems) {
        this.totalRouteItems = totalRouteItems;
    }

    public void setTotalTransports(TransportTotals totalTransports) {
        this.totalTransports = totalTransports;
    }

    public void setTransportFilter(List<Integer> transportFilter) {
        this.transportFilter = transportFilter;
    }

    public void setUserManualSelectLocation(boolean userManualSelectLocation) {
        isUserManualSelectLocation = userManualSelectLocation;
    }
}
