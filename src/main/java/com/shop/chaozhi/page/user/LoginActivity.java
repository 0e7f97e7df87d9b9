/*
 * Runs the sign-in screen, where a user logs in or binds a phone number by SMS code, or logs in
 * through the requestWXLogin path. show packs a root State and a target URL into the intent, and
 * onCreate reads them back. onCreate then wires the phone-entry and code-entry views, and
 * updateState switches between those views. Each request goes to UserCenterManager, and the shared
 * mRequesting flag blocks repeated taps while one is pending. On success gotoMainView closes this
 * screen and opens either a BIND_PHONE copy of it or the stored URL.
 */
package com.shop.chaozhi.page.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.shop.chaozhi.DetailActivity;
import com.shop.chaozhi.EULAActivity;
import com.shop.chaozhi.MyApplication;
import com.shop.chaozhi.R;
import com.shop.chaozhi.util.DailyLimitedTasks;
import com.shop.chaozhi.util.IMEController;
import com.shop.chaozhi.view.BaseActivity;
import com.shop.chaozhi.view.systemBarTint.SystemBarManager;

import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends BaseActivity {

    /**
     * Bound to the main looper so that countdown ticks from the background Timer thread can update
     * views; onDestroy drops everything still queued here.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private TextView mLoginMainViewTitle;
    private View mLoginMainView;
    private TextView mSentPhoneTextView;
    private EditText mPhoneNum;
    private View mPhoneNumClear;
    private View mWechatLogin;
    private View mUserProtocolSelectBtn;
    private View mProtocol;

    private LinearLayout mVerifyCodeView;
    private EditText mEditTextView;
    private TextView mResend;

    private View mLoadingProgress;

    /**
     * 登录成功或绑定手机成功后，跳转至要请求的url
     */
    private String mUrl;

    /** 登录页的根页面类型 */
    private State mRootState;
    /** 登录页当前页面类型 */
    private State mCurState;

    /**
     * Set before a send-code or WX login request and cleared by its callbacks. While it is true,
     * taps on the request, resend and WX buttons return at once.
     */
    private boolean mRequesting;

    /**
     * The State travels as its name string because onCreate rebuilds it with State.valueOf.
     * Callers must therefore go through this method or put a valid "root_state" extra themselves.
     */
    public static void show(Context context, State state, String url) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("root_state", state.name());
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_center_login_view);
        String root_state = getIntent().getStringExtra("root_state");
        // State.valueOf throws if the extra is missing or is not one of the three constant names.
        mRootState = State.valueOf(root_state);
        mUrl = getIntent().getStringExtra("url");

        mLoadingProgress = findViewById(R.id.loading);
        initActionBar();
        initLoginMainView();
        initVerifiCodeView();

        mRequesting = false;
        SystemBarManager.immersiveView(findViewById(R.id.login_main_view));

        // Must run after the three init methods, because updateState reads the views they look up.
        updateState(mRootState);
    }

    private void showLoadingProgress() {
        mLoadingProgress.setVisibility(View.VISIBLE);
    }

    private void hideLoadingProgress() {
        mLoadingProgress.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        // Cancelling the timer stops its background thread. Removing the handler callbacks drops
        // any posted countdown tick or pending mRequesting reset, so neither runs against a
        // destroyed activity.
        clearResentTimer();

        mHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    private void setVisibility(View view, int visibleState) {
        view.setVisibility(visibleState);
    }

    /**
     * Records the state that onBackPressed consults, then shows the views for it. LOGIN only
     * toggles the title, phone view and code view, so the WX button and protocol views keep their
     * layout visibility.
     */
    private void updateState(State state) {
        mCurState = state;

        switch (state) {
            case LOGIN:
                setVisibility(mLoginMainViewTitle, View.VISIBLE);
                setVisibility(mLoginMainView, View.VISIBLE);
                setVisibility(mVerifyCodeView, View.GONE);
                break;
            case BIND_PHONE:
                // The title text is replaced only here; LOGIN leaves whatever text the layout gave
                // it.
                mLoginMainViewTitle.setText("绑定手机号");
                setVisibility(mLoginMainViewTitle, View.VISIBLE);
                setVisibility(mWechatLogin, View.GONE);
                setVisibility(mLoginMainView, View.VISIBLE);
                setVisibility(mVerifyCodeView, View.GONE);
                setVisibility(mUserProtocolSelectBtn, View.VISIBLE);
                setVisibility(mProtocol, View.VISIBLE);
                break;
            case VERIFY_CODE:
                setVisibility(mLoginMainView, View.GONE);
                setVisibility(mVerifyCodeView, View.VISIBLE);
                mVerifyCodeView.requestFocus();
                IMEController.showIME(mEditTextView);
                break;
        }

        // Entering VERIFY_CODE starts a fresh resend countdown and shows the number the code went
        // to. Any other state stops the countdown, so backing out also cancels it.
        if (mCurState == State.VERIFY_CODE) {
            setTimerForResent(mResend, R.string.user_center_verify_code_timer);
            String phone = mPhoneNum.getText().toString();
            mSentPhoneTextView.setText(getString(R.string.user_center_verify_code, phone));
        } else {
            clearResentTimer();
        }
    }

    private void initActionBar() {
        View back = findViewById(R.id.action_bar).findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initLoginMainView() {
        mLoginMainView = findViewById(R.id.login_main_view);
        mLoginMainViewTitle = mLoginMainView.findViewById(R.id.main_view_title);
        mPhoneNum = mLoginMainView.findViewById(R.id.phone_num);
        mPhoneNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String phoneNum = mPhoneNum.getText().toString();
                // INVISIBLE rather than GONE keeps the clear button's space, so the input field
                // does not shift as text appears and disappears.
                if (TextUtils.isEmpty(phoneNum)) {
                    setVisibility(mPhoneNumClear, View.INVISIBLE);
                } else {
                    setVisibility(mPhoneNumClear, View.VISIBLE);
                }

                String phoneNumText = s.toString();
                // Reaching eleven characters only hides the keyboard; the number is validated
                // later, by requestSendVerifyCode and requestCheckVerifyCode.
                if (phoneNumText.length() == 11) {
                    IMEController.hideIME(mPhoneNum);
                }
            }
        });

        mPhoneNumClear = mLoginMainView.findViewById(R.id.clear);
        mPhoneNumClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPhoneNum.setText("");
            }
        });

        View requestBtn = mLoginMainView.findViewById(R.id.request_verify_code);
        requestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestSendVerifyCode();
            }
        });

        mWechatLogin = mLoginMainView.findViewById(R.id.wechat_login);
        mWechatLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestWeixinLogin();
            }
        });

        mUserProtocolSelectBtn = mLoginMainView.findViewById(R.id.protocol_select);
        mUserProtocolSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The agreement box is a toggle kept in the view's selected flag, which
                // checkProtocolSelected reads before any request.
                mUserProtocolSelectBtn.setSelected(!mUserProtocolSelectBtn.isSelected());
            }
        });

        mProtocol = mLoginMainView.findViewById(R.id.protocol);
        mProtocol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoProtocolPage();
            }
        });
    }

    private void requestWeixinLogin() {
        // Returns early while another request is in flight, or while the box is unticked (a toast
        // explains this).
        if (mRequesting) {
            return;
        }
        if (!checkProtocolSelected()) {
            return;
        }

        mRequesting = true;
        UserCenterManager.getInstance().requestWXLogin(new UserCenterManager.WXLoginListener() {
            @Override
            public void onLoginPhase() {
                // Once the login phase begins the flag is cleared and the spinner shown;
                // onLoginResult later hides the spinner and routes by status.
                mRequesting = false;
                showLoadingProgress();
            }

            @Override
            public void onLoginResult(Constant.Status status) {
                mRequesting = false;
                hideLoadingProgress();
                if (status == Constant.Status.Success || status == Constant.Status.SuccessNewUser) {
                    gotoMainView(status == Constant.Status.SuccessNewUser);
                } else {
                    showToast(getString(R.string.user_center_bind_wechat_failed));
                }
            }
        });
        // Clears the flag after one MILLISECONDS_IN_SECOND delay even if the manager has reported
        // nothing yet. Without this, a WX flow that never calls back would leave every request
        // button ignored.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRequesting = false;
            }
        }, DailyLimitedTasks.MILLISECONDS_IN_SECOND);
    }

    private void gotoProtocolPage() {
        EULAActivity.show(this);
    }

    private boolean checkProtocolSelected() {
        boolean selected = mUserProtocolSelectBtn.isSelected();
        if (!selected) {
            showToast(R.string.usercenter_privacy_not_selected);
        }
        return selected;
    }

    @Override
    public void onBackPressed() {
        // From the code view, back returns to the root view (LOGIN or BIND_PHONE) instead of
        // closing the screen; updateState then stops the countdown.
        if (mCurState == State.VERIFY_CODE) {
            updateState(mRootState);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Reached from the request button and from the resend link. Checks run in order: busy flag,
     * phone format, then the agreement box, and each failure returns without a network call.
     */
    private void requestSendVerifyCode() {
        if (mRequesting) {
            return;
        }

        String phone = mPhoneNum.getText().toString();
        boolean isPhoneNum = UserCenterManager.isPhoneNum(phone);
        if (!isPhoneNum) {
            showToast(R.string.user_center_verify_phone_error);
            return;
        }
        if (!checkProtocolSelected()) {
            return;
        }

        mRequesting = true;
        showLoadingProgress();
        UserCenterManager.getInstance().requestSendVerifyCode(phone, new UserCenterManager.DefaultListener() {
            @Override
            public void onFinished(Constant.Status status) {
                hideLoadingProgress();
                mRequesting = false;
                if (status == Constant.Status.Success) {
                    // A successful send moves to VERIFY_CODE, which restarts the 60-step countdown
                    // each time, resends included.
                    updateState(State.VERIFY_CODE);
                } else {
                    showErrorAlert(status);
                }
            }
        });
    }

    private void initVerifiCodeView() {
        mVerifyCodeView = findViewById(R.id.check_verify_code);

        mSentPhoneTextView = mVerifyCodeView.findViewById(R.id.sent_phone_num);
        mEditTextView = mVerifyCodeView.findViewById(R.id.verify_code);
        // Starts with an empty field so the length-4 watcher below fires only on user input.
        mEditTextView.setText("");
        mEditTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // Submits automatically as soon as the fourth character is entered;
                // requestCheckVerifyCode repeats the digit check.
                if (text != null && text.length() == 4) {
                    IMEController.hideIME(mEditTextView);
                    requestCheckVerifyCode(text);
                }
            }
        });

        mResend = mVerifyCodeView.findViewById(R.id.resend);
    }

    private Timer mResendTimer;
    private TimerTask mResendTimerTask;

    /**
     * The view's tag holds the remaining count, beginning at 60. While the count runs, the view's
     * click listener is removed. Ticks go through mHandler because TimerTask.run executes on the
     * Timer's own thread. The first tick has zero delay and shows 60, storing 59; after 60 more
     * ticks the count reads 0 and the view becomes a clickable resend link.
     */
    private void setTimerForResent(final TextView view, final int resId) {
        view.setTag(60);
        view.setOnClickListener(null);
        view.setText("");
        // Cancels any earlier task and timer first, so at most one countdown writes to the view.
        if (mResendTimerTask != null) {
            mResendTimerTask.cancel();
        }
        mResendTimerTask = new TimerTask() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The tag is always the Integer set by this method, so the cast unboxes it
                        // directly.
                        int time = (int) view.getTag();
                        String text = getString(resId, Integer.toString(time));
                        view.setText(text);
                        view.setTextColor(getResources().getColor(R.color.user_center_time_text_color));
                        if (time <= 0) {
                            // At zero the timer is stopped before the text, colour and resend
                            // listener are swapped in, so no later tick overwrites them.
                            clearResentTimer();
                            view.setText(R.string.user_center_verify_code_resend);
                            view.setTextColor(getResources().getColor(R.color.user_center_verifycode_resend));
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    requestSendVerifyCode();
                                }
                            });
                        } else {
                            view.setTag(--time);
                        }
                    }
                });
            }
        };
        if (mResendTimer != null) {
            mResendTimer.cancel();
        }
        // A cancelled java.util.Timer cannot schedule again, so each countdown gets a new
        // instance.
        mResendTimer = new Timer();
        mResendTimer.schedule(mResendTimerTask, 0, DailyLimitedTasks.MILLISECONDS_IN_SECOND);
    }

    /**
     * Null checks allow a call before any countdown has started. Repeat calls are harmless,
     * because cancel on an already cancelled Timer or TimerTask does nothing more.
     */
    private void clearResentTimer() {
        if (mResendTimerTask != null) {
            mResendTimerTask.cancel();
        }
        if (mResendTimer != null) {
            mResendTimer.cancel();
        }
    }

    private void requestCheckVerifyCode(String code) {
        // Accepts exactly four digits: "1234" passes, "12a4" fails isDigitsOnly, and "123" fails
        // the length test.
        if (TextUtils.isEmpty(code) || code.length() != 4 || !TextUtils.isDigitsOnly(code)) {
            showToast(R.string.user_center_verify_code_error);
            return;
        }
        String phone = mPhoneNum.getText().toString();
        boolean isPhoneNum = UserCenterManager.isPhoneNum(phone);
        if (!isPhoneNum) {
            showToast(R.string.user_center_verify_phone_error);
            return;
        }

        showLoadingProgress();
        // The root state picks the endpoint: LOGIN signs in with phone and code, while BIND_PHONE
        // attaches the phone to the current account.
        if (mRootState == State.LOGIN) {
            UserCenterManager.getInstance().requestPhoneLogin(phone, code, new UserCenterManager.LoginListener() {
                @Override
                public void onLoginResult(Constant.Status status) {
                    hideLoadingProgress();
                    if (status == Constant.Status.Success || status == Constant.Status.SuccessNewUser) {
                        gotoMainView(status == Constant.Status.SuccessNewUser);
                    } else {
                        showErrorAlert(status);
                    }
                }
            });
        } else {
            // Only Success counts on this path, so the gotoMainView argument always evaluates to
            // false here.
            UserCenterManager.getInstance().requestBindPhone(phone, code, new UserCenterManager.DefaultListener() {
                @Override
                public void onFinished(Constant.Status status) {
                    hideLoadingProgress();
                    if (status == Constant.Status.Success) {
                        gotoMainView(status == Constant.Status.SuccessNewUser);
                    } else {
                        showErrorAlert(status);
                    }
                }
            });
        }
    }

    private void showErrorAlert(Constant.Status status) {
        showToast(status.getDesc());
    }

    /**
     * Finishes first, then launches the next screen from this context. If the manager still has no
     * phone for the user, the screen reopens in BIND_PHONE carrying the same URL, so the target
     * survives until a phone is bound. Otherwise a non-empty URL opens in DetailActivity; with an
     * empty URL the user is simply returned to the previous screen.
     */
    private void gotoMainView(boolean isFirstLogin) {
        finish();

        String phone = UserCenterManager.getInstance().getUserPhone();
        if (TextUtils.isEmpty(phone)) {
            show(this, State.BIND_PHONE, mUrl);
        } else if (!TextUtils.isEmpty(mUrl)) {
            DetailActivity.show(this, mUrl);
        }
    }

    private void showToast(String msg) {
        // Uses the application context rather than this activity, which gotoMainView may already
        // have finished when a listener reports.
        Toast.makeText(MyApplication.getApplication(), msg, Toast.LENGTH_SHORT).show();
    }

    private void showToast(int resId) {
        Toast.makeText(MyApplication.getApplication(), resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * LOGIN and BIND_PHONE serve as root states passed to show; VERIFY_CODE is entered only after
     * a code has been sent.
     */
    public enum State {
        LOGIN, BIND_PHONE, VERIFY_CODE
    }

}
