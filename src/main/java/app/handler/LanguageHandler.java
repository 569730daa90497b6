/*
 * Loads the list of available languages and sends the user's language change to the server. The
 * list comes from the server when the device is online and from local storage when it is not. Both
 * sources go through updateLanguageList, which refills the shared session language list sorted by
 * name, and the fragment then receives a LanguageList. Requests leave as service intents tagged
 * with this handler's hashCode. Answers arrive as 201, 301 or 302 and are acted on only when
 * checkOwner accepts them. The waiting dialog, however, is dismissed for every 201 and 301.
 */
package app.handler;

import android.content.Intent;
import android.os.Bundle;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.media.LanguagesLoader;
import app.media.LanguagesSaver;
import app.util.SolleDorUtils;

import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.model.Language2;
import me.solledor.android.model.LanguageList;
import me.solledor.android.model.LoginResult2;
import me.solledor.android.model.SessionState;
import me.solledor.android.model.UserProfile;
import me.solledor.android.model.UserProfile2;

import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class LanguageHandler extends BaseMessageHandler {

    private static final String TAG11 = "SolleDor." + LanguageHandler.class.getSimpleName();
    private Map<String,String> labels = new HashMap<>();
    private boolean initialized = false;

    public LanguageHandler(BaseFragment fragment, SessionState session) {
        super(fragment,session);
    }

    /**
     * Replaces the contents of the session list but keeps the list object, so holders of
     * session.getLanguageList() see the new entries. The sort uses String.compareTo on names,
     * which is case-sensitive, so "Zulu" sorts before "arabic", and every name must be non-null.
     * When persist is true, the sorted session list itself is passed to LanguagesSaver.
     */
    private void updateLanguageList(List<Language2> languages, boolean persist) {
        List<Language2> languageList = session.getLanguageList();
        languageList.clear();
        languageList.addAll(languages);
        Collections.sort(languageList, new Comparator<Language2>() {
            @Override
            public int compare(Language2 lhs, Language2 rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });
        if (persist) {
            LanguagesSaver languagesSaver = new LanguagesSaver();
            languagesSaver.execute(languageList);
        }
    }

    // Events Handler
    @SuppressWarnings("unchecked")
    @Override
    @Subscribe
    public void handleMessage(Message2 msg) {
        Timber.tag(TAG11).d("%s %s", "[handleMessage]:", MessageDispatcher.codeName(msg.code));

        switch (msg.code) {
            case 201:
                if (checkOwner(msg)) {
                    // A server list is sorted into the session and saved through LanguagesSaver
                    // before the fragment receives it.
                    if (msg.requestMessage == 133) {
                        LanguageList data = (LanguageList) msg.data;
                        Timber.tag(TAG11).d("%s result returned from server with language total is %s", "[handleMessage]:", data.getTotalCount());
                        updateLanguageList(data.getLanguages(), true);
                        fragment.bindData(data);
                    } else if (msg.requestMessage == 122) {
                        // A 122 answer is the updated profile after a language change, and its
                        // language name is read for the log line.
                        UserProfile data = (UserProfile) msg.data;
                        Timber.tag(TAG11).d("%s result returned from server with language is %s", "[handleMessage]:", data.getLanguage().getName());
                        fragment.bindData(data);
                    }else if (msg.requestMessage == 152) {
                        saveLoginData((LoginResult2)msg.data);
                    }
                }
                // This call is outside the owner check, so a 201 meant for another handler also
                // closes this handler's dialog.
                dismissWaitingDialog();
                break;
            case 301:

                if (checkOwner(msg)) {
                    Timber.tag(TAG11).e("%s error %s", "[handleMessage]:", msg.data);
                }
                // As with 201, a 301 closes the dialog whoever owns it, but only an owned one is
                // logged.
                dismissWaitingDialog();
                break;
            case 133:
                // When online, the request is sent with no extras, and its answer comes back as a
                // 201 with requestMessage 133.
                if (SolleDorUtils.isNetworkConnected(activity)) {
                    showWaitingDialog();

                    Intent intent = newRequestIntent(msg.code);
                    intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_GET_LANGUAGES");
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE",msg.code);
                    activity.startService(intent);
                }
                else {
                    // When offline, stored languages are read instead. The callback wraps them in
                    // a LanguageList shaped like the server answer, so bindData receives the same
                    // type either way.
                    LanguagesLoader languagesLoader = new LanguagesLoader(new LanguagesLoader.LanguagesCallback() {
                        @Override
                        public void onLanguagesLoaded(List<Language2> languages) {
                            // An empty stored list binds nothing. No waiting dialog is shown on
                            // this path, so none needs dismissing.
                            if (languages.size() > 0) {
                                // persist is false because these languages were just read from
                                // storage.
                                updateLanguageList(languages,false);
                                LanguageList data = new LanguageList();
                                data.setTotalCount(languages.size());
                                data.setLanguages(languages.toArray(new Language2[languages.size()]));
                                fragment.bindData(data);
                            }
                        }
                    });
                    languagesLoader.execute();
                }
                break;
            // Sends the user-info patch with the caller's Bundle. Its 201 answer carries a
            // UserProfile.
            case 122:
                showWaitingDialog();
                Intent intent = newRequestIntent(msg.code);
                intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_PATCH_USER_INFO");
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", msg.code);
                intent.putExtras((Bundle) msg.data);
                activity.startService(intent);
                break;
            // A 302 answer to one of this handler's requests triggers refreshToken.
            case 302:
                if (checkOwner(msg)) {
                    refreshToken();
                }
                break;
            default:
                break;
        }
    }
}
