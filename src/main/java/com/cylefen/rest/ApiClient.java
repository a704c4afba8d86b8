/*
 * Builds Retrofit instances with Gson conversion and an RxJava call adapter, so interface methods
 * can return Observables. Each call builds a new instance and caches nothing.
 */
package com.cylefen.rest;

import android.content.Context;

import com.cylefen.delivery.MyApplication;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

	/**
	 * The base URL is the stored "url" preference, or MyApplication.GATE_URL when that is unset.
	 * Retrofit requires a base URL that ends with "/".
	 */
	public static Retrofit getClient(final Context context) {

		return new Retrofit.Builder()
				.baseUrl(
						MyApplication.prefs(context).getString("url",
								MyApplication.GATE_URL))
				.addConverterFactory(GsonConverterFactory.create())
				.addCallAdapterFactory(RxJavaCallAdapterFactory.create())
				.build();
	}

	public static Retrofit getUploadClient() {

		return new Retrofit.Builder()
				.baseUrl(MyApplication.UPLOAD)
				.addConverterFactory(GsonConverterFactory.create())
				.addCallAdapterFactory(RxJavaCallAdapterFactory.create())
				.build();
	}

	/**
	 * Takes any base URL given by the caller, with the same converter and adapter as the other
	 * builders.
	 */
	public static Retrofit getClient(String url) {

		return new Retrofit.Builder().baseUrl(url)
				.addConverterFactory(GsonConverterFactory.create())
				.addCallAdapterFactory(RxJavaCallAdapterFactory.create())
				.build();
	}
}
