/*
 * Turns end-of-tour screen events into requests to a background service and passes the replies
 * back to the activity. handleMessage is an EventBus subscriber. For a request code it fills an
 * intent with an action string, this handler's hash code as owner, the request code and the
 * caller's Bundle, then starts the service. Codes 201 and 301 are replies that carry the original
 * request code in requestMessage. Every request except 165 turns the activity's progress indicator
 * on. Both reply branches turn it off, whether or not the reply passes checkOwner.
 */
package app.handler;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import app.util.AppPrefs;
import app.util.SolleDorUtils;
import me.solledor.android.activity.EndOfTourActivity;
import me.solledor.android.model.BaseResponse;
import me.solledor.android.model.ErrorResponse;
import me.solledor.android.model.FeedbackForm;
import me.solledor.android.model.SessionState;
import me.solledor.android.model.UserProfile2;
import me.solledor.android.model.UserProfile;

import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class EndOfTourHandler extends BaseMessageHandler {
    private final static String LOG_TAG = "SolleDor." + EndOfTourHandler.class.getSimpleName();
    /**
     * The handler keeps the concrete activity type so it can call screen-specific methods such as
     * showProgress, setAuthor and revertFollowing. The base class receives the same object.
     */
    private EndOfTourActivity endOfTourActivity;

    public EndOfTourHandler(EndOfTourActivity endOfTourActivity, SessionState session) {
        super(endOfTourActivity, session);
        this.endOfTourActivity = endOfTourActivity;
    }

    @Override
    @Subscribe
    public void handleMessage(Message2 message) {
        // The intent is created before the switch so that each request branch only has to set its
        // action and extras. The reply branches 201 and 301 never send it.
        Intent intent = newRequestIntent(message.code);
        switch (message.code) {
            case 115: {
                    endOfTourActivity.showProgress(true);
                    Bundle data = (Bundle) message.data;
                    intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_POST_COMMENT");
                    // The owner extra is this object's hash code. Both reply branches gate their
                    // dispatch on checkOwner(message), so changing this value changes which
                    // replies reach the activity.
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                    // putExtras adds the caller's extras after the owner and message keys, so a
                    // Bundle key with the same name would overwrite them. message.data must be a
                    // Bundle, or the cast throws ClassCastException.
                    intent.putExtras(data);
                    endOfTourActivity.startService(intent);
                }
                break;
            case 116: {
                endOfTourActivity.showProgress(true);
                Bundle data = (Bundle) message.data;
                intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_POST_RATING");
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                intent.putExtras(data);

                // Rating is the only request in this handler that uses startForegroundService on
                // Android O and later. If starting the service throws, the exception is printed
                // and the progress indicator is turned off, because no reply will arrive to clear
                // it.
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        endOfTourActivity.startForegroundService(intent);
                    } else {
                        endOfTourActivity.startService(intent);
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                    endOfTourActivity.showProgress(false);
                }
            }
            break;
            // Follow (118) and unfollow (164) have no case under 201. A successful reply to either
            // only clears the progress indicator.
            case 118: {
                endOfTourActivity.showProgress(true);
                intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_FOLLOW_AUTHOR");
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                intent.putExtras((Bundle) message.data);
                endOfTourActivity.startService(intent);
            }
            break;
            case 164: {
                endOfTourActivity.showProgress(true);
                intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_UNFOLLOW_AUTHOR");
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                intent.putExtras((Bundle) message.data);
                endOfTourActivity.startService(intent);
            }
            break;
            // The profile update starts a chain. Its 201 reply stores the name and avatar and then
            // calls sendRatingRequest on the activity.
            case 147: {
                endOfTourActivity.showProgress(true);
                Bundle data = (Bundle) message.data;
                intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_UPDATE_USER_PROFILE");
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                intent.putExtras(data);
                endOfTourActivity.startService(intent);
            }
            break;
            case 157: {
                endOfTourActivity.showProgress(true);
                Bundle data = (Bundle) message.data;
                intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_GET_FEEDBACKS");
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                intent.putExtras(data);
                endOfTourActivity.startService(intent);
            }
            break;
            case 158: {
                endOfTourActivity.showProgress(true);
                Bundle data = (Bundle) message.data;
                intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_UPDATE_FEEDBACKS");
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                intent.putExtras(data);
                endOfTourActivity.startService(intent);
            }
            break;
            case 159: {
                endOfTourActivity.showProgress(true);
                Bundle data = (Bundle) message.data;
                intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_UPDATE_ADDITIONAL_INFO");
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                intent.putExtras(data);
                endOfTourActivity.startService(intent);
            }
            break;
            // Author info is requested only while the network is connected, and no progress
            // indicator is shown for it. When offline the message is dropped, so setAuthor is
            // never called for it.
            case 165:{
                Bundle data = (Bundle) message.data;
                if (SolleDorUtils.isNetworkConnected(endOfTourActivity)) {
                    intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_PUBLISHER_BASIC_INFO");
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                    intent.putExtras(data);
                    endOfTourActivity.startService(intent);
                }
            }
            break;
            // success response; requestMessage holds the code of the original request
            case 201: {
                // Each case casts message.data to the type its request returns. A payload of
                // another type throws ClassCastException.
                if (checkOwner(message)) {
                    switch (message.requestMessage) {
                        case 165: {
                            UserProfile2 data = (UserProfile2) message.data;
                            endOfTourActivity.setAuthor(data);
                        }
                        break;
                        case 157: {
                            FeedbackForm data = (FeedbackForm) message.data;
                            endOfTourActivity.onFeedbacksLoaded(data);
                        }
                        break;
                        case 158:
                            // The activity is told the update finished, but the reply's data is
                            // not read.
                            endOfTourActivity.showCompletion();
                            break;
                        case 159: {
                            BaseResponse data = (BaseResponse) message.data;
                            endOfTourActivity.onSuccess(data.getSuccessMessage());
                        }
                        break;
                        case 116:
                            endOfTourActivity.onRatingSuccess();
                            break;
                        case 147: {
                            // AppPrefs is updated with the server's profile values before
                            // sendRatingRequest runs. As a result, the rating is sent only after a
                            // successful profile update.
                            UserProfile2 data = (UserProfile) message.data;
                            AppPrefs.setUserFirstName(data.getName());
                            AppPrefs.setUserLastName(data.getLastName());
                            AppPrefs.setUserAvatar(data.getAvatarUrl());
                            endOfTourActivity.sendRatingRequest();
                        }
                        break;
                        case 115:
                            endOfTourActivity.onRatingDone();
                            break;
                    }
                }
                // Progress is hidden for every 201 reply, including replies rejected by checkOwner
                // and request codes with no case above.
                endOfTourActivity.showProgress(false);
            }
            break;
            // error response; requestMessage holds the code of the original request
            case 301: {
                if (checkOwner(message)) {
                    Timber.tag(LOG_TAG).e("%s error %s", "[handleMessage]:", message.data);
                    switch (message.requestMessage) {
                        case 158: {
                            // For feedback-update (158) and rating (116) errors, the data is cast
                            // to ErrorResponse and its message is shown to the user.
                            String message1 = ((ErrorResponse) message.data).getErrorMessage();
                            endOfTourActivity.showError(message1);
                        }
                        break;
                        case 116: {
                            String message1 = ((ErrorResponse) message.data).getErrorMessage();
                            endOfTourActivity.showError(message1);
                        }
                        break;
                        case 118:
                            // For follow and unfollow errors, revertFollowing is called and no
                            // message is shown. Other failed requests, such as 115, 147, 157 or
                            // 159, are only logged.
                            endOfTourActivity.revertFollowing();
                            break;
                        case 164:
                            endOfTourActivity.revertFollowing();
                            break;
                    }
                }
                // As with 201, this runs even when checkOwner rejects the reply.
                endOfTourActivity.showProgress(false);
            }
            break;
        }
    }
}
