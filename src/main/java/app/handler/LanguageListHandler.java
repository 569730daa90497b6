/*
 * Fetches the list of languages and patches the user's language setting. When a network is present
 * it uses the background service; otherwise it uses a local LanguagesLoader. Either way,
 * updateLanguageList copies the languages into the session list sorted by name, and the fragment
 * is then given a LanguageList. Outgoing intents carry this handler's hashCode and the request
 * code. The 201, 301 and 302 answers are processed only when checkOwner accepts them, but any 201
 * or 301 closes the waiting dialog.
 */
package app.handler;

import android.content.Intent;
import android.os.Bundle;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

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

public class LanguageListHandler extends BaseMessageHandler {

    private static final String TAG12 = "SolleDor." + LanguageListHandler.class.getSimpleName();

    public LanguageListHandler(BaseFragment fragment, SessionState session) {
        super(fragment,session);
    }

    /**
     * Clears the shared session list, refills it with the given languages and sorts it by name.
     * Because the list object is reused, other readers of the session see the result at once.
     * Names are compared with case-sensitive String.compareTo and must be non-null. Only when
     * persist is true is the sorted list written out through LanguagesSaver.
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

    @SuppressWarnings("unchecked")
    @Override
    @Subscribe
    public void handleMessage(Message2 msg) {
        Timber.tag(TAG12).d("%s %s", "[handleMessage]:", MessageDispatcher.codeName(msg.code));

        switch (msg.code) {
            case 201:
                if (checkOwner(msg)) {
                    // A 133 answer comes from the server, so it is persisted before it is bound.
                    if (msg.requestMessage == 133) {
                        LanguageList data = (LanguageList) msg.data;
                        Timber.tag(TAG12).d("%s result returned from server with language total is %s", "[handleMessage]:", data.getTotalCount());
                        updateLanguageList(data.getLanguages(), true);
                        fragment.bindData(data);
                    } else if (msg.requestMessage == 122) {
                        // For a 122 answer the profile's language must be present, because its
                        // name is logged before binding.
                        UserProfile data = (UserProfile) msg.data;
                        Timber.tag(TAG12).d("%s result returned from server with language is %s", "[handleMessage]:", data.getLanguage().getName());
                        fragment.bindData(data);
                    } else if (msg.requestMessage == 152) {
                        saveLoginData((LoginResult2)msg.data);
                    }
                }
                // The dialog is closed even when checkOwner rejects the message.
                dismissWaitingDialog();
                break;
            case 301:

                if (checkOwner(msg)) {
                    Timber.tag(TAG12).e("%s error %s", "[handleMessage]:", msg.data);
                }
                // The same applies to errors: only an owned error is logged, but any error closes
                // the dialog.
                dismissWaitingDialog();
                break;
            case 133:
                // An online request sends only the owner and request code, with no extras from
                // msg.data.
                if (SolleDorUtils.isNetworkConnected(activity)) {
                    showWaitingDialog();

                    Intent intent = newRequestIntent(msg.code);
                    intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_GET_LANGUAGES");
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                    intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE",msg.code);
                    activity.startService(intent);
                }
                else {
                    // The offline path builds a LanguageList by hand, with totalCount set to the
                    // list size, to match what the server branch binds.
                    LanguagesLoader languagesLoader = new LanguagesLoader(new LanguagesLoader.LanguagesCallback() {
                        @Override
                        public void onLanguagesLoaded(List<Language2> languages) {
                            // If the local store returns nothing, the fragment receives nothing
                            // and the session list is left unchanged.
                            if (languages.size() > 0) {
                                // These languages are not written back, because they came from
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
            // The user-info patch shows the waiting dialog, which the 201 or 301 answer later
            // dismisses.
            case 122:
                showWaitingDialog();
                Intent intent = newRequestIntent(msg.code);
                intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_PATCH_USER_INFO");
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", this.hashCode());
                intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", msg.code);
                intent.putExtras((Bundle) msg.data);
                activity.startService(intent);
                break;
            // A 302 answer refreshes the token.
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
