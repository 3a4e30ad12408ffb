package com.selnevo.konnect.upgradetool.http.api;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface RemoteFileService {
    /**
     * File download API for Retrofit
     * 
     * @param fileUrl Url to a remote file
     */
    @GET
    Call<ResponseBody> getFileCall(@Url String fileUrl);
    
    /**
     * This is an asynchronous API
     */
    @GET
    Observable<ResponseBody> getFileObservable(@Url String fileUrl);
}
