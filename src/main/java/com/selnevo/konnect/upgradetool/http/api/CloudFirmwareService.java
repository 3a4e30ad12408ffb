/*
 * Retrofit interface that reads version.json into a firmware collection; the Observable form needs
 * an RxJava call adapter registered.
 */
package com.selnevo.konnect.upgradetool.http.api;

import com.selnevo.konnect.upgradetool.bean.CloudFirmwareCollection;

import io.reactivex.Observable;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * Firmware cloud server API
 */
public interface CloudFirmwareService {
    @GET("version.json")
    Call<CloudFirmwareCollection> getCollectionCall();
    
    @GET("version.json") 
    Observable<CloudFirmwareCollection> getCollectionObservable();
}
