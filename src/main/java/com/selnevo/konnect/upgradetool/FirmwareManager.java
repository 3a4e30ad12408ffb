package com.selnevo.konnect.upgradetool;

import com.selnevo.konnect.upgradetool.bean.CloudFirmwareCollection;
import com.selnevo.konnect.upgradetool.bean.KonnectVersion;
import com.selnevo.konnect.upgradetool.download.DownloadProgressListener;
import com.selnevo.konnect.upgradetool.http.HttpManager;
import com.selnevo.konnect.upgradetool.util.FileUtils;

import java.io.File;
import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * The firmware releases on the cloud. Synchronous: call off the main thread. Failures of the
 * request, such as NetworkErrorException, pass on to the caller.
 */
public class FirmwareManager {

    /**
     * The newest release first, then the older ones.
     */
    public static KonnectVersion[] getAllFirmwares() throws Exception {
        CloudFirmwareCollection collection = HttpManager.getCloudFirmwareCollection();
        return collection == null ? null : collection.getAllFirmwares();
    }

    public static KonnectVersion[] getOldFirmwares() throws Exception {
        CloudFirmwareCollection collection = HttpManager.getCloudFirmwareCollection();
        return collection == null ? null : collection.getOldFirmwares();
    }

    public static KonnectVersion getNewFirmware() throws Exception {
        CloudFirmwareCollection collection = HttpManager.getCloudFirmwareCollection();
        return collection == null ? null : collection.getNewestFirmware();
    }

    /**
     * Gives the downloaded file, or null when the download fails.
     */
    public static File download(String url, DownloadProgressListener listener) {
        try {
            Response<ResponseBody> response = HttpManager.getFirmwareDownloadResponse(url, listener);
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                return null;
            }
            File file = FileUtils.getNewFirmwareFile(FileUtils.getFileNameFromUrl(url));
            return FileUtils.writeFile(body.byteStream(), file) ? file : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
