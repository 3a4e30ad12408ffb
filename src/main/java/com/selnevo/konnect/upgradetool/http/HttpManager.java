/*
 * Handles the tool's network work: it checks connectivity through the system service, fetches the
 * app version and the firmware collection as JSON, and downloads files. An APK download comes back
 * as an RxJava Observable that writes the file. A firmware download returns the raw response. Each
 * method builds its own OkHttp client and Retrofit instance, so calls share no state. The two
 * download methods add an interceptor that passes progress to the given listener. Only the two
 * JSON fetches check connectivity before sending a request.
 */
package com.selnevo.konnect.upgradetool.http;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selnevo.konnect.upgradetool.AppContext;
import com.selnevo.konnect.upgradetool.bean.AppVersion;
import com.selnevo.konnect.upgradetool.bean.CloudFirmwareCollection;
import com.selnevo.konnect.upgradetool.download.DownloadProgressInterceptor;
import com.selnevo.konnect.upgradetool.download.DownloadProgressListener;
import com.selnevo.konnect.upgradetool.http.api.CloudAppService;
import com.selnevo.konnect.upgradetool.http.api.CloudFirmwareService;
import com.selnevo.konnect.upgradetool.http.api.RemoteFileService;
import com.selnevo.konnect.upgradetool.util.FileUtils;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class HttpManager {
    /**
     * Relative paths in the service interfaces resolve against these bases, and Retrofit requires
     * a base URL to end with '/'.
     */
    private static final String BASE_URL_APP = "https://app.vendor.example/files/";
    private static final String BASE_URL_FIRMWARE = "https://firmware.vendor.example/files/";

    /**
     * Check if network available
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager mgr = (ConnectivityManager) AppContext.get().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = mgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which counts as not
        // connected.
        return activeNetwork != null && activeNetwork.isAvailable();
    }

    /**
     * Check if current network is WIFI
     */
    public static boolean isWifi() {
        ConnectivityManager mgr = (ConnectivityManager) AppContext.get().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = mgr.getActiveNetworkInfo();
        // Only the active network is checked, so Wi-Fi that is connected but not the default
        // network gives false.
        return activeNetwork != null && activeNetwork.isAvailable() &&
                activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Get the new KUT version
     * <p>
     * This is a synchronous API
     */
    public static AppVersion getAppVersion() throws Exception {
        // Fails before any client is built, so callers get NetworkErrorException instead of an I/O
        // error.
        if (!isNetworkConnected()) {
            throw new NetworkErrorException("No network available");
        }

        OkHttpClient httpClient = new OkHttpClient();
        Retrofit retrofit = new Retrofit.Builder()
                .client(httpClient)
                .baseUrl(BASE_URL_APP)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        CloudAppService cloudAppService = retrofit.create(CloudAppService.class);
        Call<AppVersion> call = cloudAppService.getAppVersionCall();

        // execute blocks until the response arrives, so on Android it must run off the main
        // thread.
        Response<AppVersion> response = call.execute();
        // Retrofit returns a null body for a non-2xx status, so callers get null here, not an
        // exception.
        return response.body();
    }

    /**
     * Get a collection of {@link CloudFirmwareCollection}
     * <p>
     * This is a synchronous API
     */
    public static CloudFirmwareCollection getCloudFirmwareCollection() throws Exception {
        if (!isNetworkConnected()) {
            throw new NetworkErrorException("No network available");
        }

        OkHttpClient httpClient = new OkHttpClient();
        // No RxJava adapter is registered here, so only the Call form of the service can be used
        // with this instance.
        Retrofit retrofit = new Retrofit.Builder()
                .client(httpClient)
                .baseUrl(BASE_URL_FIRMWARE)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        CloudFirmwareService cloudFirmwareService = retrofit.create(CloudFirmwareService.class);
        Call<CloudFirmwareCollection> call = cloudFirmwareService.getCollectionCall();

        Response<CloudFirmwareCollection> response = call.execute();
        return response.body();
    }

    /**
     * Download an APK file
     * <p> 
     * This is an asynchronous API by RxJava
     */
    public static Observable<File> getApkDownloadObservable(final String url, DownloadProgressListener listener) {
        // The interceptor sees every response that passes through this client.
        // retryOnConnectionFailure lets OkHttp retry quietly after connection failures.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(new DownloadProgressInterceptor(listener))
                .retryOnConnectionFailure(true)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .client(httpClient)
                .baseUrl(BASE_URL_APP)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        RemoteFileService remoteFileService = retrofit.create(RemoteFileService.class);
        // Because of @Url, a full URL replaces the base URL, and a relative one resolves against
        // BASE_URL_APP.
        final Observable<ResponseBody> apkObservable = remoteFileService.getFileObservable(url);

        // Nothing is sent until subscription. subscribeOn(io) then runs both the request and the
        // file write on an IO thread.
        return apkObservable.subscribeOn(Schedulers.io())
                .map(new Function<ResponseBody, File>() {
                    @Override
                    public File apply(@NonNull ResponseBody responseBody) throws Exception {
                        File targetFile = FileUtils.getNewAppsFile(FileUtils.getFileNameFromUrl(url));
                        // The body is streamed straight into the target file. An exception thrown
                        // here ends the stream through onError and emits no File.
                        FileUtils.writeFile(responseBody.byteStream(), targetFile);
                        return targetFile;
                    }
                });
    }

    /**
     * Download a firmware with synchronous API
     */
    public static Response<ResponseBody> getFirmwareDownloadResponse(final String url, DownloadProgressListener listener)
            throws IOException {
        // Built the same way as the APK client, so progress reporting and connection retry work
        // the same for firmware.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(new DownloadProgressInterceptor(listener))
                .retryOnConnectionFailure(true)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .client(httpClient)
                .baseUrl(BASE_URL_FIRMWARE)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        RemoteFileService remoteFileService = retrofit.create(RemoteFileService.class);
        Call<ResponseBody> call = remoteFileService.getFileCall(url);

        // The response is returned without reading its body. The caller must check isSuccessful,
        // then read and close the body.
        return call.execute();
    }
}
