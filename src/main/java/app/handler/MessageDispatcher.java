/*
 * Posts reply messages onto the shared EventBus and turns numeric codes into readable names.
 * sendMessage fills a Message2 from its four arguments and posts it, so every registered handler
 * receives it and uses checkOwner to decide whether it made the request. codeName is a pure lookup
 * that the handlers call in their log lines. Any code not listed, such as 302 or several request
 * codes the handlers use, comes back as UNKNOWN_MESSAGE.
 */
package app.handler;

import timber.log.Timber;

import static events.EventBusHolder.eventBus;

public final class MessageDispatcher {
    private static final String TAG = "SolleDor." + MessageDispatcher.class.getSimpleName();

    /**
     * @param $requestOwner      message code
     * @param REQUEST_OWNER      original request owner
     * @param REQUEST_MESSAGE    original request message
     * @param data               real data
     */
    public static final void sendMessage(int $requestOwner, int REQUEST_OWNER, int REQUEST_MESSAGE, Object data) {
        Timber.tag(TAG).d("%s code(%d) = %s ", "[sendMessage]:", $requestOwner, codeName($requestOwner));
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[sendMessage]:", REQUEST_OWNER, REQUEST_MESSAGE, codeName(REQUEST_MESSAGE));
        Message2 message = new Message2();
        message.code = $requestOwner;
        message.requestOwner = REQUEST_OWNER;
        message.requestMessage = REQUEST_MESSAGE;
        message.data = data;
        // With the default threading mode that the handlers' @Subscribe methods use, post runs
        // each subscriber on the caller's thread before it returns.
        eventBus.post(message);
    }

    public static final String codeName(int actionCode) {
        // For example, codeName(201) gives RESPONSE_FROM_SERVER_RESULT, while codeName(302)
        // matches no case and keeps this default.
        String codeName = "UNKNOWN_MESSAGE";
        switch (actionCode) {
            case 101:
                codeName = "REQUEST_TO_SERVER_CITIES";
                break;
            case 102:
                codeName = "REQUEST_TO_SERVER_ROUTES";
                break;
            case 103:
                codeName = "REQUEST_TO_SERVER_ROUTES_LOAD_MORE";
                break;
            case 104:
                codeName = "REQUEST_TO_SERVER_ROUTE_DETAIL";
                break;
            case 119:
                codeName = "REQUEST_TO_SERVER_ROUTE_PURCHASES";
                break;
            case 127:
                codeName = "REQUEST_TO_SERVER_ROUTE_NEWEST_PURCHASES";
                break;
            case 105:
                codeName = "REQUEST_TO_SERVER_AUTHORS";
                break;
            case 107:
                codeName = "REQUEST_TO_SERVER_AUTHOR_DETAIL";
                break;
            case 108:
                codeName = "REQUEST_TO_SERVER_SIGN_UP";
                break;
            case 109:
                codeName = "REQUEST_TO_SERVER_LOGIN";
                break;
            case 110:
                codeName = "REQUEST_TO_SERVER_LOGIN_WITH_FACEBOOK";
                break;
            case 135:
                codeName = "REQUEST_TO_SERVER_LOGIN_WITH_APPLE";
                break;
            case 111:
                codeName = "REQUEST_TO_SERVER_LOGOUT";
                break;
            case 113:
                codeName = "REQUEST_TO_SERVER_USER_LOCATION_DEVICE_TOKEN";
                break;
            case 114:
                codeName = "REQUEST_TO_SERVER_COMMENTS";
                break;
            case 115:
                codeName = "REQUEST_TO_SERVER_POST_COMMENT";
                break;
            case 116:
                codeName = "REQUEST_TO_SERVER_POST_RATING";
                break;
            case 120:
                codeName = "REQUEST_TO_SERVER_SEND_RECEIPT";
                break;
            case 126:
                codeName = "REQUEST_GET_ANDROID_APP_VERSION";
                break;
            case 401:
                codeName = "REQUEST_ERROR_REASON_PARAMETER_MISSING";
                break;
            case 133:
                codeName = "REQUEST_GET_LANGUAGES";
                break;
            case 201:
                codeName = "RESPONSE_FROM_SERVER_RESULT";
                break;
            case 301:
                codeName = "RESPONSE_SERVER_ERROR";
                break;
            case 501:
                codeName = "REQUEST_CANCEL";
                break;
        }
        return codeName;
    }
}
