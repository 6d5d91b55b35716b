package com.gartevo.fcc.app;

import android.app.Activity;

/**
 * 基础Activity：onCreate不设置界面，子类仍可在其后requestWindowFeature
 */
public class BaseActivity extends Activity {
}
