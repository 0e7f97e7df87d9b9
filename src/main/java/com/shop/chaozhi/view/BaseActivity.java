/*
 * Base activity that applies the system bar setup right after the superclass onCreate; subclasses
 * can override initSystemBar to change it.
 */
package com.shop.chaozhi.view;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.shop.chaozhi.view.systemBarTint.SystemBarManager;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initSystemBar();
    }

    protected void initSystemBar() {
        SystemBarManager.applyKitKatTranslucency(this);
        SystemBarManager.statusBarLightMode(this);
    }
}
