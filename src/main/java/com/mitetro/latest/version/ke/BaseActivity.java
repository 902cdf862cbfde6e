package com.mitetro.latest.version.ke;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Every screen extends this, so each one is created with the language saved by
 * LanguageSelectActivity.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }
}
