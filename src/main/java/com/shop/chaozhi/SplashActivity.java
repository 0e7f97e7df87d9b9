/*
 * Opens the app: until the EULA_ACCEPTED setting is true it shows a full-screen agreement dialog.
 * Once the agreement is accepted, now or on an earlier run, it waits a delay and then moves on to
 * MainActivity. The delayed step is posted to mHandler, and onDestroy removes everything pending
 * there so a destroyed splash launches nothing. Back presses are ignored.
 */
package com.shop.chaozhi;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.shop.chaozhi.util.DailyLimitedTasks;
import com.shop.chaozhi.util.SettingsManager;
import com.shop.chaozhi.view.BaseActivity;

public class SplashActivity extends BaseActivity {
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Dialog mEluaDialog;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A relaunch into this instance repeats the agreement check; showEluaDialog returns early
        // while its dialog is already showing, so no second copy is stacked.
        if (!SettingsManager.getInstance().getBoolean(SettingsManager.Setting.EULA_ACCEPTED)) {
            showEluaDialog(getIntent());
        } else {
            this.handleGotoMainActivity();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        if (!SettingsManager.getInstance().getBoolean(SettingsManager.Setting.EULA_ACCEPTED)) {
            showEluaDialog(getIntent());
        } else {
            this.handleGotoMainActivity();
        }

        // Portrait is requested on every Android version except 8.0 (API 26).
        if (android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.O) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private void handleGotoMainActivity() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                gotoMainActivity();
            }
        }, DailyLimitedTasks.MILLISECONDS_IN_SECOND);
    }

    private void gotoMainActivity() {
        // MainActivity is started only when this splash is the root of its task, that is, when it
        // opened a fresh task; otherwise it just finishes and the activity beneath it shows again.
        if (isTaskRoot()) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }

        finish();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Left empty so back cannot close the splash before it moves on.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Builds a full-screen dialog that neither a back press nor an outside touch can close, whose
     * text links the user agreement phrase to EULAActivity. Disagree only shows a toast and leaves
     * the dialog up; agree dismisses it, stores EULA_ACCEPTED as true and schedules the move to
     * MainActivity.
     */
    private void showEluaDialog(Intent intent) {
        if (mEluaDialog != null && mEluaDialog.isShowing())
            return;
        View view = LayoutInflater.from(this).inflate(R.layout.home_privacy_elua_dialog, null);

        mEluaDialog = new Dialog(this, R.style.custom_dialog);
        mEluaDialog.setContentView(view);
        mEluaDialog.setCanceledOnTouchOutside(false);
        mEluaDialog.setCancelable(false);
        Window dialogWindow = mEluaDialog.getWindow();
        dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        String contentText = getResources().getString(R.string.start_activity_eula_dialog_content);
        String agreement = getResources().getString(R.string.start_activity_eula_dialog_user_agreement);

        // The span covers exactly the agreement phrase inside the content text; for example, a
        // 6-character phrase found at index 20 gives start 20 and end 26.
        int startPos = contentText.indexOf(agreement);
        int endPos = startPos + agreement.length();
        SpannableString spannableString = new SpannableString(contentText);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                ((TextView) view).setHighlightColor(getResources().getColor(android.R.color.transparent));
                EULAActivity.show(SplashActivity.this);
            }
        };

        spannableString.setSpan(clickableSpan, startPos, endPos, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        TextView tv = view.findViewById(R.id.text);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(spannableString);

        view.findViewById(R.id.disagree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(SplashActivity.this, getResources().getString(R.string.start_activity_eula_dialog_disagreement_tip), Toast.LENGTH_SHORT).show();
            }
        });

        view.findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEluaDialog.dismiss();
                // Storing the flag makes later launches skip the dialog and go straight to the
                // delayed move.
                SettingsManager.getInstance().setBoolean(SettingsManager.Setting.EULA_ACCEPTED, true);
                handleGotoMainActivity();
            }
        });

        mEluaDialog.show();
    }
}
