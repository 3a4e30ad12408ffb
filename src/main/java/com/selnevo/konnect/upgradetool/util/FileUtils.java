/*
 * Locates and prepares files on external storage. Downloaded apps go to the public Downloads
 * directory, firmware goes to the app's own external files directory, and writeFile copies a
 * stream into a chosen file. The getNew methods return a File that does not exist yet, deleting
 * any old copy, so writeFile can then fill it.
 */
package com.selnevo.konnect.upgradetool.util;

import android.os.Environment;

import com.selnevo.konnect.upgradetool.AppContext;
import com.selnevo.konnect.upgradetool.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class FileUtils {

    public static boolean checkExternalStorage(){
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean checkFile(String dir, String fileName){
        File file = new File(dir, fileName);
        // True only when the path has a parent component and the file exists.
        return file.getParentFile() != null && file.exists();
    }

    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * 获取已下载完成的应用文件
     */
    public static File getAppsFile(String name) {
        File file = getExternalDownloadFile(name);
        if (!file.exists()) {
            // Null, not a File, signals that no finished download with this name exists.
            file = null;
        }
        return file;
    }

    /**
     * 获得下载目录下新文件，如果同名的文件已经存在则删除
     */
    public static File getNewAppsFile(String name) {
        File file = getExternalDownloadFile(name);
        if (file.exists()) {
            // If the old file cannot be deleted the caller gets null instead of a path that still
            // holds stale content.
            if (!file.delete()) file = null;
        }
        return file;
    }

    public static File getNewFirmwareFile(String name) {
        // getExternalFilesDir(null) is the app-specific external directory, not the public
        // Downloads folder used for app files.
        File file = new File(AppContext.get().getExternalFilesDir(null), name);
        if (file.exists()) {
            if (!file.delete()) file = null;
        }
        return file;
    }

    /**
     * 获取公共下载目录下的一个文件实例
     */
    public static File getExternalDownloadFile(String name) {
        File out = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return new File(out, name);
    }

    public static String getAppsExternalRootPath() {
        return getExternalStoragePath() + File.separator + AppContext.get().getResources().getString(R.string.app_name);
    }

    public static String getFileNameFromUrl(String downloadUrl) {
        String fileName = null;
        try {
            // Takes everything after the last '/', or the whole string when there is none, since
            // lastIndexOf returns -1. For example ".../fw/v%201.bin" gives "v%201.bin", which
            // decoding turns into "v 1.bin"; URLDecoder also turns '+' into a space.
            fileName = downloadUrl.substring(downloadUrl.lastIndexOf('/')+1);
            fileName = URLDecoder.decode(fileName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            fileName = null;
        }
        return fileName;
    }

    public static boolean createFolder(String path) {
        String realPath = getExternalStoragePath() + File.separator + path;
        File dir = new File(realPath);
        // The path is taken relative to the external storage root; mkdirs also creates any missing
        // parents.
        return dir.exists() || dir.mkdirs();
    }

    public static boolean writeFile(InputStream is, File file) throws IOException {
        if (is == null || file == null) return false;

        File parentFile = file.getParentFile();
        if (!parentFile.exists()) {
            // Failing to create the parent folders returns false rather than throwing, while read
            // and write errors still propagate as IOException.
            if (!parentFile.mkdirs()) return false;
        }

        // Replaces any existing file content. The caller's input stream is closed too, also when
        // the copy fails.
        OutputStream output = new FileOutputStream(file);

        byte[] buff = new byte[10 * 1024];
        int length;
        try {
            while ((length = is.read(buff)) != -1) {
                output.write(buff, 0, length);
            }
            output.flush();
        } finally {
            output.close();
            is.close();
        }
        return true;
    }
}
