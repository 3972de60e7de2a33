/*
 * A launcher screen marked as NoSessionScreen, which on creation hands control straight to
 * AuthHelper.authorize to start authorization.
 */
package com.talrovik.activity;

import android.os.Bundle;

import com.talrovik.util.AuthHelper;
import com.sydaro.activity.InstActivity;
import com.sydaro.activity.NoSessionScreen;

public class LauncherActivity extends InstActivity implements NoSessionScreen {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AuthHelper.authorize(this, true, false);
	}

}
