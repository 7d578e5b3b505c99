// Stand-in written from the app's callers: only the members the app uses.
package com.tbruyelle.rxpermissions2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import java.util.concurrent.Callable;

import io.reactivex.Observable;

/**
 * No permission dialog here: request emits whether every permission is already granted.
 */
public class RxPermissions {

	private final Fragment mFragment;
	private final FragmentActivity mActivity;

	public RxPermissions(Fragment fragment) {
		mFragment = fragment;
		mActivity = null;
	}

	public RxPermissions(FragmentActivity activity) {
		mFragment = null;
		mActivity = activity;
	}

	public Observable<Boolean> request(final String... permissions) {
		return Observable.fromCallable(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Context context = mActivity != null ? mActivity : mFragment.getActivity();
				for (String permission : permissions) {
					if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
						return false;
					}
				}
				return true;
			}
		});
	}
}
