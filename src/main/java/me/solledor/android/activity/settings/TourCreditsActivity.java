/*
 * Shows the user's tour credits: an swf credit count, the total of open restrict credits, and a
 * list of restrict credits summed per city. All requests and replies go through handleMessage,
 * which is called directly by the send methods and also receives Message2 posts from the ApiClient
 * event bus. Codes 152 and 154 start AppService with refresh-token or get-tour-credits actions,
 * tagged with this activity's hashCode. Replies with codes 201, 301 and 302 are dropped unless
 * that owner matches. A 154 reply updates SessionState and rebuilds the list. A 302 reply starts a
 * token refresh, and the refresh reply saves the new session and asks for credits again.
 */
package me.solledor.android.activity.settings;

import app.adapter.StatisticsAdapter;

import app.handler.Message2;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.broadcast.ApiClient;

import callbacks.DividerDecoration;

import me.solledor.android.R;
import me.solledor.android.SolleDorApp;
import me.solledor.android.activity.AppBaseActivity;
import me.solledor.android.model.UserCredits;
import me.solledor.android.model.UserProfile;
import me.solledor.android.model.LoginResult2;
import me.solledor.android.model.SessionState;
import me.solledor.android.model.CityCredit;
import me.solledor.android.service.AppService;

import app.util.AppPrefs;

import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class TourCreditsActivity extends AppBaseActivity {
    private SessionState sessionState;
    private SolleDorApp app;
    private StatisticsAdapter adapter;
    private AppCompatTextView swfCreditsView;
    private AppCompatTextView restrictCreditsView;
    private AppCompatTextView emptyView;
    private RecyclerView recyclerView;
    private Map<String,String> pendingValues = new HashMap<>();

    /**
     * Copies the swf credits and the total open restrict credit from SessionState into the header
     * views. It shows the empty view when the adapter has no rows. adapter must already be
     * assigned, since getStats() is called on it before the null check.
     */
    private void refreshUi(){
        swfCreditsView.setText(String.valueOf(sessionState.getSwfCredits()));
        restrictCreditsView.setText(String.valueOf(sessionState.getTotalOpenRestrictCredit()));
        if (adapter.getStats().size() == 0){
            emptyView.setVisibility(View.VISIBLE);
        }
        else {
            emptyView.setVisibility(View.GONE);
        }

        if (adapter !=null){
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Compares the reply's requestOwner with this instance's hashCode, the value sent as
     * REQUEST_OWNER in the service intent. A mismatch is logged at debug level and rejected.
     */
    private boolean isOwnMessage(Message2 message) {
        if (message.requestOwner == this.hashCode()) {
            return true;
        }
        else {
            Timber.tag(TAG).d("checkOwner false (%d:%d)",
                    message.requestOwner, this.hashCode());
            return false;
        }
    }

    /**
     * Calls handleMessage directly rather than posting on the bus, so the 154 branch starts the
     * service on the caller's thread.
     */
    private void sendCreditsInfoRequest(){
        Timber.tag(TAG).i("[sendRequestToGetCreditsInfo]:");
        Message2 message = new Message2();
        message.code = 154;
        handleMessage(message);
    }

    /**
     * Merges restrict credits by city id. Entries with a null city id, null credits or credits of
     * zero or less are skipped. The first valid entry for a city creates a row with its name, and
     * later entries add to its value. For example, (A,3), (B,0), (A,2) gives a single row A=5, and
     * B is dropped.
     */
    private List<CityCredit> buildCityCredits(){
        List<CityCredit> data = new ArrayList<>();
        List<UserCredits> creditList = sessionState.getRestrictCredits();
        if (creditList.isEmpty()){
            return data;
        }

        for(int i = 0; i < creditList.size(); i++ ){
            UserCredits credits = creditList.get(i);

            if (credits.getCityId() == null || credits.getCredits()== null || credits.getCredits()<= 0){
                continue;
            }

            int match = 0;
            // A row is added only when no match is found, so each city id appears once in data and
            // match ends as 0 or 1.
            for (int y = 0 ; y < data.size(); y++){
                CityCredit value = data.get(y);
                if (credits.getCityId() .equals (value.getCityId())) {
                    value.setValue(value.getValue()+ credits.getCredits());
                    match ++;
                }
            }

            if (match == 0){
                CityCredit value = new CityCredit();
                value.setCityId(credits.getCityId());
                value.setTitle(credits.getCityName());
                value.setValue(credits.getCredits());
                data.add(value);
            }
        }
        return data;
    }

    /**
     * Carries the owner hashCode and the request code, so the service's reply can be matched by
     * isOwnMessage and routed by requestMessage in handleMessage.
     */
    private Intent createServiceIntent(int requestCode) {
        Intent i = new Intent(this, AppService.class);
        i.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER",this.hashCode());
        i.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE",requestCode);
        return i;
    }


    /**
     * Stores the refreshed email, token and user id both in the in-memory SessionState and in
     * AppPrefs. The refresh token goes only to AppPrefs.
     */
    private void saveUserSession(LoginResult2 data) {
        String email = data.getEmail();
        String token = data.getAccessToken();
        String userId = data.getUserId();
        sessionState.setCurrentUsername(email);
        sessionState.setCurrentToken(token);
        sessionState.setCurrentUserId(userId);
        AppPrefs.setUserName(email);
        AppPrefs.setToken(token);
        AppPrefs.setUserId(userId);
        AppPrefs.setRefreshToken(data.getRefreshToken());
    }

    private void sendRefreshTokenRequest(){
        Timber.tag(TAG).i("[sendRequestToRefreshToken]:");
        Message2 message = new Message2();
        message.code = 152;
        handleMessage(message);
    }

    /**
     * Registered on ApiClient.eventBus in onCreate, so it receives posted Message2 objects as well
     * as the direct calls from the send methods.
     */
    @Subscribe
    public void handleMessage(Message2 msg){
        switch (msg.code){
            // refresh token request
            case 152:{
                Intent i = createServiceIntent(msg.code);
                i.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_REFRESH_TOKEN");
                i.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER",this.hashCode());
                i.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE",msg.code);
                startService(i);
                break;
            }
            // tour credits request
            case 154:{
                Intent i = createServiceIntent(msg.code);
                i.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_GET_TOUR_CREDITS");
                i.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER",this.hashCode());
                i.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", msg.code);
                startService(i);
                break;
            }
            // data received from the server
            case 201:{
                if (!isOwnMessage(msg)){
                    return;
                }

                // requestMessage tells which request the reply answers: 152 carries a LoginResult2
                // and 154 a UserProfile.
                if (msg.requestMessage == 152){
                    LoginResult2 data = (LoginResult2)msg.data;
                    Timber.tag(TAG).d("refresh token received");
                    saveUserSession(data);
                    // Once the new token is saved, the credits request is sent again so the screen
                    // receives its data.
                    sendCreditsInfoRequest();
                }
                else if(msg.requestMessage == 154){
                    UserProfile data  = (UserProfile)msg.data;
                    // Null fields in the reply leave the previous session values in place.
                    if(data.getSwfCode() != null){
                         sessionState.setSwfCode(data.getSwfCode());
                    }
                    if (data.getRestrictCredit() != null){
                        sessionState.setRestrictCredits(data.getRestrictCredit());
                    }
                    // An exception while storing swf credits is printed, and the list and header
                    // updates below still run.
                    try{
                        sessionState.setSwfCredits(data.getSwfCredits());
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // The new adapter is assigned to the field before refreshUi runs, so refreshUi
                    // counts and notifies the fresh rows.
                    recyclerView.setAdapter(adapter = new StatisticsAdapter(this, buildCityCredits()));
                    refreshUi();
                }
                break;
            }
            case 301:{
                // Apart from the ownership check, code 301 has no handling here.
                if (!isOwnMessage(msg)){
                    return;
                }

                break;
            }
            // server error: refresh the token
            case 302:{
                if (!isOwnMessage(msg)){
                    return;
                }
                // The refresh reply comes back through case 201 with requestMessage 152, which
                // leads to a new credits request.
                sendRefreshTokenRequest();
                break;
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_settings_tour_credits);
        // Registration comes before sendCreditsInfoRequest at the end of onCreate, so a reply
        // posted on the bus can reach this activity.
        ApiClient.eventBus.register(this);
        app = (SolleDorApp)getApplicationContext();
        sessionState = app.getAppState();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });

        TextView text_title = findViewById(R.id.toolbar_title);
        text_title.setText(getString(R.string.label_tour_credits));

        // ui init
        swfCreditsView = findViewById(R.id.swf_credits);
        restrictCreditsView = findViewById(R.id.restrict_credits);
        emptyView = findViewById(R.id.tv_empty_view);
        recyclerView = findViewById(R.id.recycle_list);

        // The theme's listDivider is wrapped in an InsetDrawable indented on both sides by the
        // standard horizontal list padding. The TypedArray is recycled once the drawable has been
        // read.
        TypedArray a = obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        // the divider drawable of the current theme
        Drawable divider = a.getDrawable(0);
        // inset of the divider at the start
        int start = getResources().getDimensionPixelSize(R.dimen.abc_list_item_padding_horizontal_material);
        // inset of the divider at the end
        int end = getResources().getDimensionPixelSize(R.dimen.abc_list_item_padding_horizontal_material);
        int top = 0;
        int bottom = 0;
        // the new inset
        InsetDrawable insetDivider = new InsetDrawable(divider, start, top, end, bottom);
        a.recycle();

        // The first list is built from the restrict credits SessionState already holds, so stored
        // data shows before the server replies.
        adapter = new StatisticsAdapter(this,buildCityCredits());
        recyclerView.setAdapter(adapter);
        DividerDecoration decor = new DividerDecoration(insetDivider);
        recyclerView.addItemDecoration(decor);

        refreshUi();
        sendCreditsInfoRequest();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Once stopped, the activity no longer receives replies through the bus.
        ApiClient.eventBus.unregister(this);
    }


    /**
     * The base activity's setup hook needs no action on this screen.
     */
    @Override
    public void onSetupComplete() {

    }
}
