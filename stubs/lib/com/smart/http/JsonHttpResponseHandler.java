// Stand-in written from the app's callers: only the members the app uses.
package com.smart.http;

/**
 * loopj's handler as it is: onStart, onSuccess(int, Header[], JSONObject),
 * onFailure(int, Header[], String, Throwable) and onFinish come from there.
 */
public class JsonHttpResponseHandler extends com.loopj.android.http.JsonHttpResponseHandler {
}
