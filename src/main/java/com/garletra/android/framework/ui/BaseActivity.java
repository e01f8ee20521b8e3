package com.garletra.android.framework.ui;

import androidx.appcompat.app.ActionBarActivity;

/**
 * Empty shared base, so every screen inherits ActionBarActivity behaviour from one type.
 */
public abstract class BaseActivity extends ActionBarActivity {

}
