/*
 * Declares the HTTP endpoints as Retrofit methods that return Observables of the raw Response, so
 * callers check the status code and read the body text themselves.
 */
package com.cylefen.rest;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

import rx.Observable;

public interface ApiInterface {

	/**
	 * Every value travels as a query parameter of a single GET, and the parameter names are
	 * case-sensitive as written.
	 */
	@GET("gg3my/gpsgate.aspx/")
	Observable<Response<ResponseBody>> setGate(
			@Query("longitude") String longitude,
			@Query("latitude") String latitude,
			@Query("altitude") String altitude, @Query("speed") String speed,
			@Query("heading") String heading,
			@Query("username") String username, @Query("pw") String pw,
			@Query("Button1") String Button1, @Query("Button2") String Button2,
			@Query("Button3") String Button3, @Query("Analog1") String Analog1,
			@Query("Text1") String Text1, @Query("Text2") String Text2);

	/**
	 * Same path as setGate, but it sends only username and pw.
	 */
	@GET("gg3my/gpsgate.aspx/")
	Observable<Response<ResponseBody>> setRegister(
			@Query("username") String username, @Query("pw") String pw);

	/**
	 * Returns the raw file body, which the caller has to read or save itself.
	 */
	@GET("delivery.apk")
	Observable<Response<ResponseBody>> getDownload();

	@GET("delivery.php/")
	Observable<Response<ResponseBody>> getVersion();

	/**
	 * A multipart POST that carries one file part and a "gpsgate" text part.
	 */
	@Multipart
	@POST("upload/upload.php/")
	Observable<Response<ResponseBody>> getUploadImage(
			@Part MultipartBody.Part file,
			@Part("gpsgate") RequestBody gpsgate);

}
