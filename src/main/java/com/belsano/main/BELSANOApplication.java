/*
 * Android application class that hands the base context to NBMsa in attachBaseContext, which runs
 * before onCreate, and then starts SDK setup through BELSANO's singleton in onCreate.
 */
package com.belsano.main;

import android.app.Application;
import android.content.Context;

import com.belsano.helper.NBMsa;

public class BELSANOApplication extends Application{
	@Override
	public void onCreate() {
		super.onCreate();
		BELSANO.getInstance().NBApplicationInit(getApplicationContext());
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		NBMsa.attachBaseContext(base);
	}
	
	
 
}
