// Stand-in written from the app's callers: only the members the app uses.
package com.smart.http;

/**
 * loopj's RequestParams as it is (put(String, String) comes from there).
 */
public class RequestParams extends com.loopj.android.http.RequestParams {
}
