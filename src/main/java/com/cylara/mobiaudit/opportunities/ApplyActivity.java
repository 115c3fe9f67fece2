/*
 * Shows a note field and a send button. On send, it looks up the profile named in the intent and
 * posts the application through ServerApi on a background thread. When the answer arrives, it sets
 * the result and closes.
 */
package com.cylara.mobiaudit.opportunities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cylara.mobiaudit.R;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;

import app.sync.ServerApi;
import localization.Localizer;

/**
 * Applies for an opportunity (EXTRAKEY_INSTANCE_ID) with the profile EXTRAKEY_PROFILE_ID and an
 * optional note; the result tells EXTRAKEY_SUCCESS.
 */
public class ApplyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply);
        final EditText comment = findViewById(R.id.apply_comment);
        comment.setHint(Localizer.getInstance().getString("hint_apply_comment"));
        Button send = findViewById(R.id.apply_send);
        send.setText(Localizer.getInstance().getString("button_apply"));
        send.setOnClickListener(v -> {
            // Disabled before sending and never enabled again, because the activity finishes once
            // the answer arrives.
            send.setEnabled(false);
            apply(comment.getText().toString());
        });
    }

    private void apply(final String comment) {
        // An id unknown to ProfileManager passes a null profile on to ServerApi.
        final Profile profile = ProfileManager.getInstance().getProfile(getIntent().getStringExtra("EXTRAKEY_PROFILE_ID"));
        final String instanceId = getIntent().getStringExtra("EXTRAKEY_INSTANCE_ID");
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Runs off the main thread. The thread-pool executor lets it start even while
                // other AsyncTasks are queued on the serial executor.
                return ServerApi.applyForSurvey(profile, instanceId, comment);
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                if (!ok) {
                    Toast.makeText(ApplyActivity.this, Localizer.getInstance().getString("oppo_apply_failed"), Toast.LENGTH_SHORT).show();
                }
                // The result code is RESULT_OK whether or not the server accepted; callers read
                // EXTRAKEY_SUCCESS for the outcome, and a failure also shows a toast.
                setResult(RESULT_OK, new Intent().putExtra("EXTRAKEY_SUCCESS", ok));
                finish();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
