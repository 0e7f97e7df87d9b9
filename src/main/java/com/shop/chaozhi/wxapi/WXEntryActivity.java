package com.shop.chaozhi.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.shop.chaozhi.page.user.WeixinAgent;

/**
 * WeChat starts this activity with its answer to an auth request or a share; the answer goes to
 * WeixinAgent and the activity closes at once.
 */
public class WXEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeixinAgent.getInstance().handleIntent(getIntent());
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        WeixinAgent.getInstance().handleIntent(intent);
        finish();
    }
}
