// Stand-in written from the app's callers: only the members the app uses.
package com.smart.http;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;

import org.apache.http.HttpEntity;

/**
 * One shared loopj AsyncHttpClient; the calls are handed on to it as they are.
 */
public class AsyncHttpUtil {

	private static AsyncHttpUtil sInstance;

	private final AsyncHttpClient mClient = new AsyncHttpClient();

	public static synchronized AsyncHttpUtil getInstance() {
		if (sInstance == null) {
			sInstance = new AsyncHttpUtil();
		}
		return sInstance;
	}

	public void get(String url, JsonHttpResponseHandler handler) {
		mClient.get(url, handler);
	}

	public void post(Context context, String url, HttpEntity entity, String contentType, JsonHttpResponseHandler handler) {
		mClient.post(context, url, entity, contentType, handler);
	}
}
