/*
 * Posting passes a Bundle with the route id, the optional parent id and the trimmed body to
 * CommentHandler under request code 115, and the reply comes back through onSuccess. The handler
 * is registered from onStart to onStop, so replies are handled only while the screen is visible.
 * An ErrorResponse keeps the screen open with its message, and any other reply closes it.
 */
package me.solledor.android.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;

import app.handler.CommentHandler;
import app.util.SolleDorUtils;

import me.solledor.android.R;
import me.solledor.android.SolleDorApp;
import me.solledor.android.model.ErrorResponse;
import me.solledor.android.model.SessionState;

/**
 * Writes a comment on the current route, or a reply when started with a "parent_id" extra. The
 * comment is posted through CommentHandler; a posted comment ends the screen with RESULT_OK.
 */
public class CommentActivity extends AppBaseActivity {

    /**
     * Read from the app-wide session when the activity is constructed, before onCreate runs.
     */
    private final SessionState session = SolleDorApp.getInstance().getAppState();
    private CommentHandler presenter;
    private EditText commentInput;
    private String parentId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);

        // Null for a top-level comment, and passed on as null in the request.
        parentId = getIntent().getStringExtra("parent_id");
        presenter = new CommentHandler(this, session);

        commentInput = findViewById(R.id.comment_input);
        findViewById(R.id.comment_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        findViewById(R.id.comment_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        presenter.onRegister();
    }

    @Override
    protected void onStop() {
        presenter.onUnregister();
        super.onStop();
    }

    /** An empty comment is not sent. */
    public void submit() {
        // The text is trimmed first, so whitespace alone counts as empty: "   " becomes "" and
        // nothing is sent.
        if (TextUtils.isEmpty(commentInput.getText().toString().trim())) {
            return;
        }
        postComment();
    }

    public void postComment() {
        Bundle data = new Bundle();
        data.putString("id", session.getCurrentRoute().getId());
        data.putString("parent_id", parentId);
        data.putString("body", commentInput.getText().toString().trim());
        setLoading(true);
        presenter.deliver(115, data);
    }

    @Override
    public void onSuccess(Object response) {
        // On an error the text stays in the input, so the user can send it again.
        if (response instanceof ErrorResponse) {
            SolleDorUtils.showSimpleDialog(this, null, null, ((ErrorResponse) response).getErrorMessage(),
                    getString(R.string.ok_label), null, null, -10000);
            return;
        }
        setResult(RESULT_OK);
        finish();
    }
}
