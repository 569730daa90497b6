/*
 * Builds one OkHttp client and two Retrofit services over it at class load, sharing the Gson below
 * for bodies. Each request passes through intercept before it is sent; a refused one is handed to
 * the TokenAuthenticator held by the lazily made singleton. Retrofit callbacks are posted to the
 * main thread.
 */
package app.broadcast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.util.AppPrefs;
import events.EventBusHolder;
import me.solledor.android.R;
import me.solledor.android.SolleDorApp;
import me.solledor.android.service.AppApiEndpoint;
import me.solledor.android.service.AppApiV2Endpoint;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The backend's Retrofit clients, the one Gson and the one event bus. The base URL is a setting:
 * the string resource api_base_url, which the system property "solledor.api.base" overrides. It
 * is read again for every request, so a changed setting takes effect at once. Requests carry the
 * stored access token as a bearer; a 401 goes to TokenAuthenticator.
 */
public final class ApiClient {
    public static final String BASE_URL_PROPERTY = "solledor.api.base";

    /** Dates travel as UTC "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", as the backend writes them and Comment reads them. */
    public static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, context) -> new JsonPrimitive(utc().format(date)))
            .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) -> {
                try {
                    return utc().parse(json.getAsString());
                } catch (ParseException e) {
                    // Wrapping lets Gson report an unparseable date as a JSON error for the whole
                    // body.
                    throw new JsonParseException(e);
                }
            }).create();
    public static final EventBus eventBus = EventBusHolder.eventBus;
    public static final AppApiV2Endpoint AuthService;
    public static final AppApiV2Endpoint api;
    public static final AppApiEndpoint apiService;

    private static ApiClient instance;
    private static String resourceBaseUrl;
    private final TokenAuthenticator authenticator;

    static {
        // Static fields are set in textual order, so gson, declared above, already exists when the
        // converter below uses it. The authenticator resolves the singleton only when a 401
        // arrives, so the TokenAuthenticator is made on first use, not at class load.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(ApiClient::intercept)
                .authenticator((route, response) -> getInstance(SolleDorApp.getAppContext()).authenticator.authenticate(route, response))
                .build();
        Handler mainThread = new Handler(Looper.getMainLooper());
        // The base URL fixed here only serves to resolve paths; intercept replaces scheme, host
        // and port on each call, so a later change to the property still reaches every request.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl())
                .client(client)
                .callbackExecutor(mainThread::post)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        AuthService = retrofit.create(AppApiV2Endpoint.class);
        api = AuthService;
        apiService = retrofit.create(AppApiEndpoint.class);
    }

    /**
     * A fresh formatter for each use, since SimpleDateFormat keeps state while formatting and
     * parsing and must not be shared across threads.
     */
    private static SimpleDateFormat utc() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private ApiClient(Context context) {
        authenticator = new TokenAuthenticator(context);
    }

    /**
     * synchronized so two first callers cannot make two instances; only the application context is
     * kept, and the context passed on later calls is ignored.
     */
    public static synchronized ApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new ApiClient(context.getApplicationContext());
        }
        return instance;
    }

    /** The backend's base URL (ends in '/'): the system property if set, else the resource. */
    public static String baseUrl() {
        // The property is read on every call while the resource string is cached after its first
        // read, so only the property can change the URL at run time.
        String url = System.getProperty(BASE_URL_PROPERTY);
        if (TextUtils.isEmpty(url)) {
            synchronized (ApiClient.class) {
                if (resourceBaseUrl == null) {
                    resourceBaseUrl = SolleDorApp.getAppContext().getString(R.string.api_base_url);
                }
            }
            url = resourceBaseUrl;
        }
        // Retrofit requires a trailing '/' on its base URL, so e.g. a property ending in "/v2"
        // yields one ending in "/v2/".
        return url.endsWith("/") ? url : url + "/";
    }

    private static Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl base = HttpUrl.get(baseUrl());
        // Only scheme, host and port are swapped; path and query stay as built from the first base
        // URL, so a new base with a different path does not change request paths.
        HttpUrl url = request.url().newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
        Request.Builder builder = request.newBuilder().url(url);
        String token = AppPrefs.getToken();
        // A header already set by the caller wins, and with no stored token the request goes out
        // without one.
        if (!TextUtils.isEmpty(token) && request.header("Authorization") == null) {
            builder.header("Authorization", "Bearer " + token);
        }
        return chain.proceed(builder.build());
    }
}
