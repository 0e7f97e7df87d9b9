/*
 * Shows the user agreement layout, with its title bar padded for the system bar, and closes when
 * the back view is tapped.
 */
package com.shop.chaozhi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.shop.chaozhi.view.BaseActivity;
import com.shop.chaozhi.view.systemBarTint.SystemBarManager;

/**
 * Shows the user agreement; the title bar's back view closes it.
 */
public class EULAActivity extends BaseActivity {

    static public void show(Context context) {
        // No FLAG_ACTIVITY_NEW_TASK is added here, unlike DetailActivity.show, so callers pass an
        // Activity context.
        Intent intent = new Intent(context, EULAActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eula);
        SystemBarManager.immersiveView(findViewById(R.id.title_bar));

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
