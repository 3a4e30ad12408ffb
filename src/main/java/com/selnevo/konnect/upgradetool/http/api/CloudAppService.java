/*
 * Retrofit interface for app.json on the app server, returned as a blocking Call or an RxJava
 * Observable.
 */
package com.selnevo.konnect.upgradetool.http.api;

import com.selnevo.konnect.upgradetool.bean.AppVersion;

import io.reactivex.Observable;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * App cloud server API
 */
public interface CloudAppService {
    @GET("app.json")
    Call<AppVersion> getAppVersionCall();

    @GET("app.json")
    Observable<AppVersion> getAppVersionObservable();
}
