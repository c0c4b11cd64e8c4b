/*
 * Loads SDK settings into static fields of ConstNB, ConstSDK, PassportConst and this class once,
 * when the application starts. init reads one properties file from META-INF first. If either file
 * exists, ConstNB.IS_USE_INF_BELSANO is set and the manifest reader does nothing, so the two
 * sources are never mixed. Otherwise the values come from the application's manifest meta-data.
 * Both readers catch every exception and only log it, so a bad source leaves the fields set up to
 * the failing key and the rest at their previous values.
 */
package com.belsano.main;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

public class BELSANOApplicationMethods {
	
	 private static BELSANOApplicationMethods sInstance = null;
	 /**
	  * Turned on by the META-INF step only when the value is exactly "1"; the manifest step
	  * overwrites it with the meta-data boolean, which is false when the key is absent.
	  */
	 public static boolean IS_OPEN_NBLOG = false;
	 private static final String TAG = "NBApplicationInit";
	private BELSANOApplicationMethods() {
		
	}
	/**
	 * Creates the single instance on the first call; the method is synchronized, so concurrent
	 * callers receive the same object.
	 */
	protected static synchronized BELSANOApplicationMethods getInstance() {
		 if (sInstance == null) {
			 synchronized(BELSANOApplicationMethods.class){
	            if(sInstance == null){
	            	sInstance = new BELSANOApplicationMethods();
	            }
	         }
	            
	        }
	        return sInstance;
		
	}
	

	/**
	 * Order matters: the META-INF step sets IS_USE_INF_BELSANO, and when it is set the manifest step
	 * is skipped.
	 */
	protected void init(Context context) {
		getMetaInfParams(context); //获取 META-INF 目录配置参数
		getManifestParams(context); //获取 Manifest 配置参数	 
	}
	 
	private void getMetaInfParams(Context context) {
		Log.d(TAG, "调用redBelsanoParam相关");
		// The leading slash makes both lookups start at the classpath root instead of this class's
		// package.
		String belsanoProperties = "/META-INF/belsano.properties";
		String belsanoIni = "/META-INF/belsano.ini";
		URL resUrl = this.getClass().getResource(belsanoProperties);
		URL resUrlIni =  this.getClass().getResource(belsanoIni);
		
		// Either file counts. If both exist, belsano.properties wins and belsano.ini is ignored.
		if(resUrl != null || resUrlIni != null){
			// This is set before any key is parsed, so it stays true even if parsing fails below,
			// and the manifest step is still skipped.
			ConstNB.IS_USE_INF_BELSANO = true;
			try {
				 Properties props = new Properties();
				 if(resUrl != null){
					 try (InputStream in = context.getClass().getResourceAsStream(belsanoProperties)) { props.load(in); }
				 }else{
					 try (InputStream in = context.getClass().getResourceAsStream(belsanoIni)) { props.load(in); }
				 } 
				 // Every key that is read with equals, trim or parseInt must be present:
				 // getProperty returns null for a missing key, the call throws, and the catch
				 // below skips all remaining keys.
				 String IS_DEBUG = props.getProperty("NB_DEBUG");
				 
				 // Only "1" turns DEBUG on; any other value leaves it as it was.
				 if(IS_DEBUG.equals("1")){
					 ConstNB.DEBUG = true;
				 }
				 ConstNB.GAME_ID = props.getProperty("NB_GAME_ID").trim();
				 ConstNB.GAME_KEY = props.getProperty("NB_GAME_KEY").trim();
				
				 // These values are not trimmed, so surrounding spaces are kept; an empty value
				 // keeps the existing default in the target field.
				 String API_HOST = props.getProperty("API_HOST");
				 String EVENT_HOST = props.getProperty("EVENT_HOST");
				 String SDK_HOST = props.getProperty("SDK_HOST");
				 String LFF_KEFU_URL = props.getProperty("LFF_KEFU_URL");
				 String NB_KEFU_QQ = props.getProperty("NB_KEFU_QQ");
				 String TOUTIAO_APPID = props.getProperty("BELSANO_EXTRA_TOUTIAO_APPID");
			 
				 String GDT_ID = props.getProperty("GDT_ID").trim();
				 String GDT_KEY = props.getProperty("GDT_KEY").trim();
				 String KS_ID = props.getProperty("KS_ID").trim();
				 String KS_APP_NAME = props.getProperty("KS_APP_NAME").trim();
				
				 
				 if(!NB_KEFU_QQ.equals("")){
					 // A non-numeric value such as "abc" throws NumberFormatException here, and
					 // every later key is skipped; "12345" becomes 12345.
					 ConstSDK.NB_KEFU_QQ = Integer.parseInt(NB_KEFU_QQ);
				 }
				 if(!LFF_KEFU_URL.equals("")){
					 ConstSDK.LFF_KEFU_URL = LFF_KEFU_URL;
				 }
				 if(!API_HOST.equals("")){
					 ConstNB.API_HOST = API_HOST;
				 }
				 if(!EVENT_HOST.equals("")){
					 ConstNB.EVENT_HOST = EVENT_HOST;
				 }
				 if(!SDK_HOST.equals("")){
					 PassportConst.SDK_HOST = SDK_HOST;
				 }
				 
				 
				 // Both "" and "0" count as unset. Any other value also switches PF_KEY_TO_BELSANO
				 // to "toutiao".
				 if(!TOUTIAO_APPID.equals("")&& !TOUTIAO_APPID.equals("0")){
					 ConstSDK.TOUTIAO_APPID = TOUTIAO_APPID;
					 ConstSDK.PF_KEY_TO_BELSANO = "toutiao";
				 }
				 if(!GDT_ID.equals("")){
					 ConstSDK.GDT_ID = GDT_ID;
				 }
				 if(!GDT_KEY.equals("")){
					 ConstSDK.GDT_KEY = GDT_KEY;
				 }
				 
				 if(!KS_ID.equals("")){
					 ConstSDK.KS_ID = KS_ID;
				 }
				 if(!KS_APP_NAME.equals("")){
					 ConstSDK.KS_APP_NAME = KS_APP_NAME;
				 }
				 
				 
				 
				 // Each of these flags is switched on only by exactly "1"; other values leave the
				 // current setting, unlike NB_SAVE_IMAGE below, which is set either way.
				 String isAsk = props.getProperty("BELSANO_EXTRA_IS_OPNE_PEEMISSION_TO_ASK").trim();
				 if(isAsk.equals("1")){
					 ConstSDK.IS_OPEN_PERMISSION_TO_ASK= true;
				 }
				 String BELSANO_OPEN_POP = props.getProperty("BELSANO_OPEN_POP").trim();
				 if(BELSANO_OPEN_POP.equals("1")){
					 ConstNB.OPEN_POP= true;
				 }
				 String BELSANO_SPLASH_SCREEN = props.getProperty("BELSANO_SPLASH_SCREEN").trim();
				 if(BELSANO_SPLASH_SCREEN.equals("1")){
					 ConstSDK.SPLASH_SCREEN= true;
				 }
				 
				 String IS_SWITCH_LFF = props.getProperty("IS_SWITCH_LFF").trim();
				 if(IS_SWITCH_LFF.equals("1")){
					 ConstSDK.IS_SWITCH_LFF= true;
				 }
				 
				 String NB_LANDSCAPE_GAME = props.getProperty("NB_LANDSCAPE_GAME").trim();
				 if(NB_LANDSCAPE_GAME.equals("1")){
					 ConstNB.LANDSCAPE_GAME= true;
				 }
				 
				 String IS_OPEN_NBLOG = props.getProperty("IS_OPEN_NBLOG").trim();
				 if(IS_OPEN_NBLOG.equals("1")){
					 BELSANOApplicationMethods.IS_OPEN_NBLOG= true;
				 }
				 
				 String NB_SAVE_IMAGE = props.getProperty("NB_SAVE_IMAGE").trim();
				 if(NB_SAVE_IMAGE.equals("1")){
					 ConstSDK.NB_SAVE_IMAGE= true;
				 }else{
					 ConstSDK.NB_SAVE_IMAGE= false;
				 }
				 
				 // These values are parsed without trim, so " 1" throws and only the log below is
				 // skipped; "1" gives 1.
				 ConstSDK.IS_TT_REAL_AMOUNT = Integer.parseInt(props.getProperty("IS_TT_REAL_AMOUNT"));
				 ConstSDK.IS_GDT_REAL_AMOUNT = Integer.parseInt(props.getProperty("IS_GDT_REAL_AMOUNT"));
				 ConstSDK.IS_KS_REAL_AMOUNT = Integer.parseInt(props.getProperty("IS_KS_REAL_AMOUNT"));
				 ConstSDK.TEST_AMOUNT_CP = Integer.parseInt(props.getProperty("TEST_AMOUNT_CP"));
				 
				 // The game key and GDT key are printed as "***" so that the secrets do not reach
				 // the log.
				 Log.d(TAG, '\n'+ " NB_DEBUG:"+ConstNB.DEBUG + '\n'
			        	  +" NB_GAME_ID:"+ConstNB.GAME_ID+'\n'
			        	  +" NB_GAME_KEY:"+"***"+'\n'
			        	  +" NB_LANDSCAPE_GAME:"+ConstNB.LANDSCAPE_GAME+'\n'
			        	  +" BELSANO_SPLASH_SCREEN:"+ConstSDK.SPLASH_SCREEN+'\n'
			        	  +" BELSANO_OPEN_POP:"+ConstNB.OPEN_POP+'\n'
			        	  +" BELSANO_EXTRA_TOUTIAO_APPID:"+ConstSDK.TOUTIAO_APPID+'\n'
			     		  +" BELSANO_EXTRA_IS_OPNE_PEEMISSION_TO_ASK:"+ConstSDK.IS_OPEN_PERMISSION_TO_ASK+'\n'
			     		  +" API_HOST:"+ConstNB.API_HOST+'\n'
			        	  +" EVENT_HOST:"+ConstNB.EVENT_HOST+'\n'
			        	  +" SDK_HOST:"+PassportConst.SDK_HOST+'\n'
			        	  +" IS_SWITCH_LFF:"+ConstSDK.IS_SWITCH_LFF+'\n'
			        	  +" IS_OPEN_NBLOG:"+BELSANOApplicationMethods.IS_OPEN_NBLOG+'\n'
			        	  +" NB_SAVE_IMAGE:"+ConstSDK.NB_SAVE_IMAGE+'\n'
			        	  +" TEST_AMOUNT_CP:"+ConstSDK.TEST_AMOUNT_CP+'\n'
			              +" IS_TT_REAL_AMOUNT:"+ConstSDK.IS_TT_REAL_AMOUNT+'\n'
			              +" IS_GDT_REAL_AMOUNT:"+ConstSDK.IS_GDT_REAL_AMOUNT+'\n'
			              +" IS_KS_REAL_AMOUNT:"+ConstSDK.IS_KS_REAL_AMOUNT+'\n'
			              +" NB_KEFU_QQ:"+ConstSDK.NB_KEFU_QQ+'\n'
			        	  +" GDT_ID:"+ConstSDK.GDT_ID+'\n' 
			        	  +" GDT_KEY:"+"***"+'\n'
			        	  +" KS_ID:"+ConstSDK.KS_ID+'\n'
			        	  +" KS_APP_NAME:"+ConstSDK.KS_APP_NAME); 
			} catch (Exception e) {
				Log.d(TAG, "获取redBelsanoParams时，发生了错误");
			}
				 
		}
	}
	/**
	 * Bundle getters return null, false or 0 for a missing key, so every field here is overwritten
	 * even when its key is absent. If the application has no meta-data at all, metaData is null
	 * and the first access throws into the catch.
	 */
	private void getManifestParams(Context context){
		Log.d(TAG, "调用了getManifestParams");
		try {
			if(!ConstNB.IS_USE_INF_BELSANO){
	    		ApplicationInfo appInfo = context.getPackageManager()
	            .getApplicationInfo(context.getPackageName(),
	                    PackageManager.GET_META_DATA);
	    		
	    		// Unlike the META-INF step there is no emptiness check, so a missing key sets the
	    		// URL to null.
	    		ConstSDK.LFF_KEFU_URL =  appInfo.metaData.getString("LFF_KEFU_URL");
	    		ConstSDK.IS_SWITCH_LFF =  appInfo.metaData.getBoolean("IS_SWITCH_LFF");
	    		BELSANOApplicationMethods.IS_OPEN_NBLOG =  appInfo.metaData.getBoolean("IS_OPEN_NBLOG");
	    		ConstSDK.IS_OPEN_PERMISSION_TO_ASK =  appInfo.metaData.getBoolean("BELSANO_EXTRA_IS_OPNE_PEEMISSION_TO_ASK");
	    		ConstSDK.NB_KEFU_QQ =  appInfo.metaData.getInt("NB_KEFU_QQ");
	    		ConstSDK.NB_SAVE_IMAGE = appInfo.metaData.getBoolean("NB_SAVE_IMAGE");
	    		ConstSDK.IS_TT_REAL_AMOUNT = appInfo.metaData.getInt("IS_TT_REAL_AMOUNT");
	    		ConstSDK.IS_GDT_REAL_AMOUNT = appInfo.metaData.getInt("IS_GDT_REAL_AMOUNT");
	    		ConstSDK.IS_KS_REAL_AMOUNT = appInfo.metaData.getInt("IS_KS_REAL_AMOUNT");
	    		// The value is read as an int, so a missing key gives "0", which the check below
	    		// treats as unset and PF_KEY_TO_BELSANO stays unchanged.
	    		ConstSDK.TOUTIAO_APPID = String.valueOf(appInfo.metaData.getInt("BELSANO_EXTRA_TOUTIAO_APPID"));
	    		if(!ConstSDK.TOUTIAO_APPID.equals("")&& !ConstSDK.TOUTIAO_APPID.equals("0")){
					 ConstSDK.PF_KEY_TO_BELSANO = "toutiao";
				}
	    		
	    		ConstSDK.GDT_ID = String.valueOf(appInfo.metaData.getInt("GDT_ID")); 
	    		// String.valueOf on a null String returns the text "null", so a missing GDT_KEY or
	    		// KS_APP_NAME becomes the four-letter string "null" rather than null.
	    		ConstSDK.GDT_KEY = String.valueOf(appInfo.metaData.getString("GDT_KEY"));
	    		
	    		ConstSDK.KS_ID = String.valueOf(appInfo.metaData.getInt("KS_ID")); 
	    		ConstSDK.KS_APP_NAME = String.valueOf(appInfo.metaData.getString("KS_APP_NAME"));
	    		
	    		ConstSDK.TEST_AMOUNT_CP = appInfo.metaData.getInt("TEST_AMOUNT_CP");
	    		
	    		
		    }
		} catch (Exception e) {
			// Fields assigned before the failing line keep their new values.
			Log.d(TAG, "调用getManifestParams时发生异常");
		}
		
	}

}
