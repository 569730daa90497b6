/*
 * Declares the Retrofit calls for the server's /api/v2 endpoints, and every path here carries that
 * prefix. Many methods repeat the names and result types of the unversioned interface. This one
 * adds library and wishlist queries, token refresh and migration, feedback, notifications,
 * newsletter status, and follow calls for authors and cities. As there, each method returns a Call
 * that does nothing until it is executed or enqueued. String arguments travel as text, and a null
 * query argument is left out of the URL.
 */
package me.solledor.android.service;

import java.util.Map;

import me.solledor.android.model.LanguageList;
import me.solledor.android.model.Tour;
import me.solledor.android.model.UserProfile;
import me.solledor.android.model.AdvertCards;
import me.solledor.android.model.LoginResult2;
import me.solledor.android.model.Notification;
import me.solledor.android.model.BaseResponse;
import me.solledor.android.model.Notifications;
import me.solledor.android.model.StatsResponse;
import me.solledor.android.model.BannersResponse;
import me.solledor.android.model.CitiesResponse;
import me.solledor.android.model.DataResponse;
import me.solledor.android.model.CountryCitiesResponse;
import me.solledor.android.model.CommentsResponse;
import me.solledor.android.model.CountriesResponse;
import me.solledor.android.model.EmailStatus;
import me.solledor.android.model.FeedbackForm;
import me.solledor.android.model.UserProfile2;
import me.solledor.android.model.RouteDetails;
import app.notification.NotificationRequest;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface AppApiV2Endpoint {

    @POST("/api/v2/sessions")
    Call<LoginResult2> sendLoginRequest(@Body Map<String, String> body);

    @POST("/api/v2/sessions/apple")
    Call<LoginResult2> sendLoginWithAppleRequest(@Body Map<String, String> body);

    /**
     * Posts a string map and parses the reply as LoginResult2, the same type the v2 login calls
     * return.
     */
    @POST("/api/v2/users/token")
    Call<LoginResult2> migrateToken(@Body Map<String, String> body);

    @POST("/api/v2/sessions/google")
    Call<LoginResult2> sendLoginWithGoogleRequest(@Body Map<String, String> body);

    @POST("/api/v2/sessions/facebook")
    Call<LoginResult2> sendLoginWithFacebookRequest(@Body Map<String, String> body);

    @POST("/api/v2/registrations")
    Call<LoginResult2> sendSignUpRequest(@Body Map<String, String> body);

    @POST("/api/v2/passwords")
    Call<BaseResponse> sendResetPasswordRequest(@Body Map<String, String> body);

    @POST("/api/v2/payment_states/decline")
    Call<BaseResponse> postPaymentStatesDecline(@Body Map<String, String> body);

    @HTTP(method="DELETE", path="/api/v2/sessions", hasBody = true)
    Call<BaseResponse> sendLogoutRequest(@Body Map<String, String> body);

    @POST("/api/v2/purchases")
    Call<BaseResponse> sendReceipt(@Body Map<String, String> body);

    @POST("/api/v2/user_locations/download")
    Call<UserProfile> sendLocationDownloaded(@Body Map<String, String> body);

    @POST("/api/v2/user_locations/purchase")
    Call<UserProfile> sendLocationPurchased(@Body Map<String, String> body);

    @POST("/api/v2/user_locations/update")
    Call<UserProfile> sendUserLocationAndDeviceToken(@Body Map<String, String> body);

    @POST("/api/v2/purchases/swf_credit_usage")
    Call<BaseResponse> postSwfCreditUsage(@Body Map<String, String> body);

    @POST("/api/v2/purchases/restrict_credit_usage")
    Call<BaseResponse> postRestrictCreditUsage(@Body Map<String, String> body);

    /**
     * The flag is a boxed Boolean, so null leaves out is_booking_reference altogether; ("X1",
     * true, "42") requests coupon_check/X1?is_booking_reference=true&route_id=42.
     */
    @GET("/api/v2/purchases/coupon_check/{coupon_code}")
    Call<RouteDetails> sendCouponCode(@Path("coupon_code") String couponCode,
                                      @Query("is_booking_reference") Boolean is_booking_reference,
                                      @Query("route_id") String route_id);

    /**
     * Unlike the unversioned call, this one accepts filters and a sort key. With all three null it
     * sends a bare /api/v2/purchases, the same URL getNewestPurchases builds when its argument is
     * null.
     */
    @GET("/api/v2/purchases")
    Call<StatsResponse> getPurchases(
            @Query(value = "languages", encoded = true) String languages,
            @Query(value = "transports", encoded = true) String transports,
            @Query("sort") String sort
    );

    @GET("/api/v2/purchases")
    Call<StatsResponse> getNewestPurchases(
            @Query("days_ago") String start
    );

    /**
     * Paging here uses page and per_page, not the start and limit of the unversioned getRoutes, so
     * a caller moving between the two must turn an offset into a page number.
     */
    @GET("/api/v2/routes")
    Call<StatsResponse> getRoutes(
            @Query("search_route") String searchRoute,
            @Query("city_id") String cityId,
            @Query("page") String page,
            @Query("per_page") String per_page,
            @Query("radius") String radius,
            @Query("unit") String unit,
            @Query("lat") String lat,
            @Query("lng") String lng,
            @Query(value = "languages", encoded = true) String languages,
            @Query(value = "transports", encoded = true) String transports,
            @Query("sort") String sort);

    /**
     * Calls the same /api/v2/routes endpoint with fewer filters and no paging; detail is a boxed
     * Boolean, so null leaves it out and false sends detail=false.
     */
    @GET("/api/v2/routes")
    Call<StatsResponse> getRoutesLite(
            @Query("search_route") String searchRoute,
            @Query("city_id") String cityId,
            @Query(value = "languages", encoded = true) String languages,
            @Query(value = "transports", encoded = true) String transports,
            @Query("detail") Boolean detail);

    /**
     * The four flags are primitive booleans, so each is always sent as true or false and can never
     * be left out the way a null String is. ignore_route_ids is encoded, so its list text must
     * already be percent-escaped.
     */
    @GET("/api/v2/routes")
    Call<StatsResponse> getLibrary(
            @Query("library") boolean library,
            @Query("wishlisted") boolean wishlisted,
            @Query("created_by_me") boolean created_by_me,
            @Query("owned") boolean owned,
            @Query(value = "ignore_route_ids", encoded = true) String ignore_ids,
            @Query("page") String page,
            @Query("per_page") String per_page,
            @Query("lat") String lat,
            @Query("lng") String lng,
            @Query("sort") String sort
    );

    @GET("/api/v2/routes/wishlist")
    Call<StatsResponse> getFavorites();

    @GET("/api/v2/routes/popular")
    Call<StatsResponse> getPopularRoutes(@Query("limit") String limit);

    @GET("/api/v2/routes/top_listens")
    Call<StatsResponse> getTopListenRoutes(@Query("limit") String limit);

    @GET("/api/v2/android_app_version")
    Call<BaseResponse> getAndroidAppVersion();

    @GET("/api/v2/routes/{id}")
    Call<Tour> getRouteDetail(@Path("id") String routeId, @Query("language_code") String languageCode);

    @GET("/api/v2/routes/{id}/comments")
    Call<CommentsResponse> getComments(@Path("id") String routeId);

    @POST("/api/v2/routes/{id}/comments")
    Call<BaseResponse> postComment(@Path("id") String routeId, @Body Map<String, String> body);

    @POST("/api/v2/routes/{id}/comments/{parent_id}/reply")
    Call<BaseResponse> postReplyToComment(@Path("id") String routeId, @Path("parent_id") String parentId, @Body Map<String, String> body);

    @POST("/api/v2/routes/{id}/ratings")
    Call<BaseResponse> postRating(@Path("id") String routeId, @Body Map<String, Object> body);

    @POST("/api/v2/route_purchase_start/{route_id}")
    Call<BaseResponse> postTracertStart(@Path("route_id") String routeId, @Body Map<String, String> body);

    /**
     * Differs from getPublisherDetail only by the basic_info suffix; both parse into UserProfile2.
     */
    @GET("/api/v2/publishers/{id}/basic_info")
    Call<UserProfile2> getPublisherBasicInfo(@Path("id") String id);

    @GET("/api/v2/publishers/{id}")
    Call<UserProfile2> getPublisherDetail(@Path("id") String id);

    @GET("/api/v2/authors/{id}")
    Call<UserProfile2> getAuthorDetail(@Path("id") String id);

    @GET("/api/v2/authors")
    Call<Object> getAuthors(
            @Query("start") String start,
            @Query("limit") String limit
    );

    @GET("/api/v2/email_create_link")
    Call<BaseResponse> emailMeALink();

    @GET("/api/v2/cities/nearest")
    Call<CountryCitiesResponse> getNearestCities(
            @Query("page") String page,
            @Query("limit") String limit,
            @Query("lat") String lat,
            @Query("lng") String lng
    );

    @GET("/api/v2/countries/nearest")
    Call<CountriesResponse> getNearestCountries(
            @Query("page") String page,
            @Query("limit") String limit,
            @Query("lat") String lat,
            @Query("lng") String lng
    );

    @GET("/api/v2/banners")
    Call<BannersResponse> getBanners();

    @GET("/api/v2/advert_cards")
    Call<AdvertCards> getAdCard();

    @GET("/api/v2/users/swf_on_sign_up/{swf_code}")
    Call<BaseResponse> sendPromotionalCode(@Path("swf_code") String promoCode);

    @GET("/api/v2/cities")
    Call<CountryCitiesResponse> getCitiesByCountry(@Query(value = "q[country_id_eq]", encoded = true) String countryId);

    @GET("/api/v2/cities")
    Call<CountryCitiesResponse> getCities(@Query("language_code") String lang);

    @GET("/api/v2/languages")
    Call<LanguageList> getLanguages();

    @GET("/api/v2/search/routes/autocomplete_data")
    Call<DataResponse> getSuggestKeyword();

    @GET("/api/v2/cities?q[is_popular_eq]=true")
    Call<CitiesResponse> getSuggestionCities();

    @GET("/api/v2/users/{id}")
    Call<UserProfile> getUserInfo(@Path("id") String id);

    /**
     * Parses its reply into UserProfile rather than a type of its own.
     */
    @GET("/api/v2/tour_credits")
    Call<UserProfile> getTourCredits();

    @PATCH("/api/v2/users/{id}")
    Call<UserProfile> setUserInfo(@Path("id") String id, @Body Map<String, String> body);

    /**
     * Like its unversioned twin, this path has no leading slash, so it resolves under the base
     * URL's path rather than at the host root; the file part supplies its own name.
     */
    @Multipart
    @PATCH("api/v2/users/update_profile")
    Call<UserProfile> updateUserInfo(@Part("name") RequestBody name, @Part("last_name") RequestBody last_name, @Part MultipartBody.Part file);

    @DELETE("/api/v2/users/deactivate")
    Call<BaseResponse> deleteAccount();

    /**
     * Object values let the body mix strings with numbers or booleans, which the converter writes
     * in their own types.
     */
    @POST("/api/v2/newsletter_subscriber/subscribe")
    Call<EmailStatus> subscribeEmailForNewsletter(@Body Map<String, Object> body);

    @GET("/api/v2/newsletter_subscriber/status")
    Call<EmailStatus> getStatusofNewsletter();

    /**
     * Returns LoginResult2 like the login calls, so a refreshed session comes back in the same
     * type as a fresh login.
     */
    @POST("/api/v2/users/refresh_token")
    Call<LoginResult2> refreshToken(@Body Map<String, String> body);

    @POST("/api/v2/feedbacks")
    Call<BaseResponse> updateFeedbacks(@Body Map<String, Object> body);

    /**
     * Returns the FeedbackForm for one route; a null route_id is dropped from the query.
     */
    @GET("/api/v2/feedbacks")
    Call<FeedbackForm> getFeedbacks(@Query("route_id") String route_id);

    @POST("/api/v2/activity_logs")
    Call<BaseResponse> updateActivityLogs(@Body Map<String, String> body);

    @POST("/api/v2/feedbacks/comment")
    Call<BaseResponse> updateAdditionalInfo(@Body Map<String, String> body);

    @PATCH("/api/v2/routes/{route_id}/bookmark")
    Call<BaseResponse> updateBookmarkStatus(@Path("route_id") String episodeId);

    /**
     * The int id becomes text in the path, so 5 gives /api/v2/notifications/5, and the converter
     * writes the NotificationRequest object as the body.
     */
    @PATCH("/api/v2/notifications/{notification_id}")
    Call<Notification> updateNotification(@Path("notification_id") int notificationId, @Body NotificationRequest notificationRequest);

    @GET("/api/v2/notifications")
    Call<Notifications> getNotifications();

    @POST("/api/v2/authors/{id}/follow")
    Call<BaseResponse> followAuthor(@Path("id") String id);

    @DELETE("/api/v2/authors/{id}/follow")
    Call<BaseResponse> unfollowAuthor(@Path("id") String id);

    /**
     * Uses the same POST and DELETE pairing as the author follow calls, here for a city id.
     */
    @POST("/api/v2/cities/{id}/follow")
    Call<BaseResponse> followCity(@Path("id") String id);

    @DELETE("/api/v2/cities/{id}/follow")
    Call<BaseResponse> unfollowCity(@Path("id") String id);

}
