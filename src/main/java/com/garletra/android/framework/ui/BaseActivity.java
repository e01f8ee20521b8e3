package com.garletra.android.framework.ui;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Empty shared base, so every screen inherits AppCompatActivity behaviour from one type.
 */
public abstract class BaseActivity extends AppCompatActivity {

}
