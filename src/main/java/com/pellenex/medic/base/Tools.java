package com.pellenex.medic.base;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.pellenex.medic.R;

import java.io.InputStream;
import java.util.Properties;

/**
 * Common helper methods.
 */
public class Tools{
	/**
	 * Must be set through setApplication before getMetadataString or getServerUrl is called, or
	 * they throw NullPointerException.
	 */
	private static Application mApplication;

	public static String getPropertiesURL(Context context) {
			Properties properties = new Properties();
			String baseurl = "";
			try {
				InputStream in = context.getResources().openRawResource(
						R.raw.config);
				properties.load(in);
				in.close();
				// Gives "" if the config resource cannot be read, and null if it has no baseurl
				// key.
				baseurl = properties.getProperty("baseurl");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return baseurl;
		}

	//get current users UserId
	public static String getUserId(Context context) {
		String result = "";
		try {
			SharedPreferences sharedPreferences = context
					.getSharedPreferences("login", Context.MODE_PRIVATE);
			// Gives "" when no uid is stored or reading fails.
			result = sharedPreferences.getString("uid", "");
		} catch (Exception e) {
		}
		return result;
	}
	
	public static String getServerUrl() {
		
		return getMetadataString("SERVER_HOST", "");
	}
	
	public static String getSubString(String source, int length) {
		String result = source;
		if (TextUtils.isEmpty(source)) {
			return result;
		}
		char[] chars = source.toCharArray();
		// Lowercase letters count 1 and all other characters count 2. With "aBc" and length 2, 'B'
		// reaches 3, so it is dropped and "a ... " is returned. A text whose count stays below length
		// is returned whole.
		if (length < source.length() * 2) {
			result = "";
			int count = 0;
			int charWidth = 0;
			for (int i = 0; i < chars.length; i++) {
				if (chars[i] <= 256 && Character.isLowerCase(chars[i])) {
					count++;
					charWidth = 1;
				} else {
					count += 2;
					charWidth = 2;
				}
				if (count == length) {
					result = source.substring(0, i + 1);
				}
				if (count == length + 1 && charWidth == 2) {
					result = source.substring(0, i);
				}
			}
			result = count < length ? source : result + " ... ";
		}
		return result;

	}
	
	public static String getValueByName(String source, String name){
		String result = "";
		// With no '?' the whole string is parsed; the first pair named name wins.
		String all = source.substring(source.indexOf("?")+1);
		String[] params = all.split("&");
		for(String s: params){
			if(s.startsWith(name + "=")){
				result = s.substring(name.length() + 1);
				break;
			}
		}
		return result;
	}
	
	/** get meta data by key **/
	public static String getMetadataString(String key, String defaultValue) {
		try {
			ApplicationInfo appInfo = mApplication.getPackageManager()
					.getApplicationInfo( mApplication.getPackageName(),
							PackageManager.GET_META_DATA);
			return appInfo.metaData.getString(key, defaultValue);
		} catch (PackageManager.NameNotFoundException e) {
			// Gives null, not defaultValue, when the package is not found.
			return null;
		}
	}

	public static Application getApplication() {
		return mApplication;
	}

	public static void setApplication(Application app) {
		mApplication = app;
	}
}
