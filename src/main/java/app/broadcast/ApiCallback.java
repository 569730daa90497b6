package app.broadcast;

import java.io.Reader;

import app.handler.MessageDispatcher;
import me.solledor.android.model.ErrorResponse;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import timber.log.Timber;

/**
 * Turns a backend reply into a Message2 for the requester: 201 with the body on success; 302 when
 * the access token was refused (401), so that the requester refreshes it; 301 with an ErrorResponse
 * otherwise, and for a refused refresh (request 152) itself (code = HTTP status, 10000 when the
 * server could not be reached).
 */
public class ApiCallback<T> implements Callback<T> {
    private static final String TAG = "SolleDor." + ApiCallback.class.getSimpleName();

    private final int requestOwner;
    private final int requestMessage;

    public ApiCallback(int requestOwner, int requestMessage) {
        this.requestOwner = requestOwner;
        this.requestMessage = requestMessage;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            MessageDispatcher.sendMessage(201, requestOwner, requestMessage, response.body());
        } else {
            MessageDispatcher.sendMessage(response.code() == 401 && requestMessage != 152 ? 302 : 301, requestOwner, requestMessage, errorOf(response));
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        Timber.tag(TAG).e(t, "request %d failed", requestMessage);
        MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(10000));
    }

    private static ErrorResponse errorOf(Response<?> response) {
        ErrorResponse error = null;
        try (ResponseBody body = response.errorBody()) {
            if (body != null) {
                Reader reader = body.charStream();
                error = ApiClient.gson.fromJson(reader, ErrorResponse.class);
            }
        } catch (Exception e) {
            Timber.tag(TAG).w(e, "unreadable error body");
        }
        if (error == null) {
            error = new ErrorResponse(response.code());
        }
        error.setCode(response.code());
        return error;
    }
}
