/*
 * Declares the REST calls the client makes to the server's /api endpoints, and Retrofit generates
 * the implementation at runtime from the annotations. Each method only describes a request:
 * calling it returns a Call that has not started, and nothing goes over the network until the
 * caller runs execute() or enqueue() on it. Map and object arguments become the request body
 * through the configured converter, which also parses each response into the declared model type.
 * A path starting with a slash resolves against the base URL's host root, so any path segment in
 * the base URL is dropped for it.
 */
package me.solledor.android.service;

import java.util.Map;

import me.solledor.android.model.LanguageList;
import me.solledor.android.model.Tour;
import me.solledor.android.model.UserProfile;
import me.solledor.android.model.LoginResult2;
import me.solledor.android.model.BaseResponse;
import me.solledor.android.model.StatsResponse;
import me.solledor.android.model.BannersResponse;
import me.solledor.android.model.CitiesResponse;
import me.solledor.android.model.DataResponse;
import me.solledor.android.model.CountryCitiesResponse;
import me.solledor.android.model.CommentsResponse;
import me.solledor.android.model.CountriesResponse;
import me.solledor.android.model.UserProfile2;
import me.solledor.android.model.RouteDetails;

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

public interface AppApiEndpoint {

    /**
     * The converter writes the map's keys and values as the request body; the four login calls and
     * sign-up all parse their reply as LoginResult2, so their results can go through one handler.
     */
    @POST("/api/sessions")
    Call<LoginResult2> sendLoginRequest(@Body Map<String, String> body);

    @POST("/api/sessions/apple")
    Call<LoginResult2> sendLoginWithAppleRequest(@Body Map<String, String> body);

    @POST("/api/sessions/google")
    Call<LoginResult2> sendLoginWithGoogleRequest(@Body Map<String, String> body);

    @POST("/api/sessions/facebook")
    Call<LoginResult2> sendLoginWithFacebookRequest(@Body Map<String, String> body);

    @POST("/api/registrations")
    Call<LoginResult2> sendSignUpRequest(@Body Map<String, String> body);

    @POST("/api/passwords")
    Call<BaseResponse> sendResetPasswordRequest(@Body Map<String, String> body);

    @POST("/api/payment_states/decline")
    Call<BaseResponse> postPaymentStatesDecline(@Body Map<String, String> body);

    @HTTP(method="DELETE", path="/api/sessions", hasBody = true)
    Call<BaseResponse> sendLogoutRequest(@Body Map<String, String> body);

    @POST("/api/purchases")
    Call<BaseResponse> sendReceipt(@Body Map<String, String> body);

    @POST("/api/user_locations/download")
    Call<UserProfile> sendLocationDownloaded(@Body Map<String, String> body);

    @POST("/api/user_locations/purchase")
    Call<UserProfile> sendLocationPurchased(@Body Map<String, String> body);

    @POST("/api/user_locations/update")
    Call<UserProfile> sendUserLocationAndDeviceToken(@Body Map<String, String> body);

    @POST("/api/purchases/swf_credit_usage")
    Call<BaseResponse> postSwfCreditUsage(@Body Map<String, String> body);

    @POST("/api/purchases/restrict_credit_usage")
    Call<BaseResponse> postRestrictCreditUsage(@Body Map<String, String> body);

    /**
     * Retrofit URL-encodes the code into the path segment, so a code like AB/1 is sent as
     * coupon_check/AB%2F1 and does not split into two segments.
     */
    @GET("/api/purchases/coupon_check/{coupon_code}")
    Call<RouteDetails> sendCouponCode(@Path("coupon_code") String couponCode);

    @GET("/api/purchases")
    Call<StatsResponse> getPurchases();

    /**
     * Uses the same endpoint as getPurchases; a null argument drops days_ago entirely, while "7"
     * yields /api/purchases?days_ago=7.
     */
    @GET("/api/purchases")
    Call<StatsResponse> getNewestPurchases(@Query("days_ago") String start);

    /**
     * Every argument is a String, and Retrofit leaves out any that is null, so callers pass null
     * for filters they do not want. languages and transports are marked encoded, so their text
     * goes in unchanged and must already be percent-escaped; an existing %20 is not escaped a
     * second time.
     */
    @GET("/api/routes")
    Call<StatsResponse> getRoutes(
            @Query("search_route") String searchRoute,
            @Query("city_id") String cityId,
            @Query("start") String start,
            @Query("limit") String limit,
            @Query("radius") String radius,
            @Query("unit") String unit,
            @Query("lat") String lat,
            @Query("lng") String lng,
            @Query(value = "languages", encoded = true) String languages,
            @Query(value = "transports", encoded = true) String transports);

    @GET("/api/routes/popular")
    Call<StatsResponse> getPopularRoutes(@Query("limit") String limit);

    @GET("/api/routes/top_listens")
    Call<StatsResponse> getTopListenRoutes(@Query("limit") String limit);

    @GET("/api/android_app_version")
    Call<BaseResponse> getAndroidAppVersion();

    @GET("/api/routes/{id}")
    Call<Tour> getRouteDetail(@Path("id") String routeId, @Query("language_code") String languageCode);

    @GET("/api/routes/{id}/comments")
    Call<CommentsResponse> getComments(@Path("id") String routeId);

    @POST("/api/routes/{id}/comments")
    Call<BaseResponse> postComment(@Path("id") String routeId, @Body Map<String, String> body);

    @POST("/api/routes/{id}/comments/{parent_id}/reply")
    Call<BaseResponse> postReplyToComment(@Path("id") String routeId, @Path("parent_id") String parentId, @Body Map<String, String> body);

    @POST("/api/routes/{id}/ratings")
    Call<BaseResponse> postRating(@Path("id") String routeId, @Body Map<String, Object> body);

    @POST("/api/route_purchase_start/{route_id}")
    Call<BaseResponse> postTracertStart(@Path("route_id") String routeId, @Body Map<String, String> body);

    @GET("/api/publishers/{id}")
    Call<UserProfile2> getPublisherDetail(@Path("id") String id);

    @GET("/api/authors/{id}")
    Call<UserProfile2> getAuthorDetail(@Path("id") String id);

    /**
     * The reply is parsed as plain Object, so the caller gets whatever untyped structure the
     * converter builds and must inspect it.
     */
    @GET("/api/authors")
    Call<Object> getAuthors(
            @Query("start") String start,
            @Query("limit") String limit
    );

    @GET("/api/email_create_link")
    Call<BaseResponse> emailMeALink();

    @GET("/api/cities/nearest")
    Call<CountryCitiesResponse> getNearestCities(
            @Query("page") String page,
            @Query("limit") String limit,
            @Query("lat") String lat,
            @Query("lng") String lng
    );

    @GET("/api/countries/nearest")
    Call<CountriesResponse> getNearestCountries(
            @Query("page") String page,
            @Query("limit") String limit,
            @Query("lat") String lat,
            @Query("lng") String lng
    );

    @GET("/api/banners")
    Call<BannersResponse> getBanners();

    @GET("/api/users/swf_on_sign_up/{swf_code}")
    Call<BaseResponse> sendPromotionalCode(@Path("swf_code") String promoCode);

    /**
     * Marking the query encoded keeps the brackets in its name literal: countryId "12" produces
     * ?q[country_id_eq]=12 rather than q%5Bcountry_id_eq%5D=12.
     */
    @GET("/api/cities")
    Call<CountryCitiesResponse> getCitiesByCountry(@Query(value = "q[country_id_eq]", encoded = true) String countryId);

    @GET("/api/cities")
    Call<CountryCitiesResponse> getCities(@Query("language_code") String lang);

    @GET("/api/languages")
    Call<LanguageList> getLanguages();

    @GET("/api/search/routes/autocomplete_data")
    Call<DataResponse> getSuggestKeyword();

    /**
     * The filter is fixed inside the annotation, so this call takes no arguments and always asks
     * only for cities flagged popular.
     */
    @GET("/api/cities?q[is_popular_eq]=true")
    Call<CitiesResponse> getSuggestionCities();

    @GET("/api/users/{id}")
    Call<UserProfile> getUserInfo(@Path("id") String id);

    @PATCH("/api/users/{id}")
    Call<UserProfile> setUserInfo(@Path("id") String id, @Body Map<String, String> body);

    @Multipart
    @PATCH("api/users/update_profile")
    Call<UserProfile> updateUserInfo(@Part("name") RequestBody name, @Part("last_name") RequestBody last_name, @Part MultipartBody.Part file);

    @DELETE("/api/users/deactivate")
    Call<BaseResponse> deleteAccount();

}
