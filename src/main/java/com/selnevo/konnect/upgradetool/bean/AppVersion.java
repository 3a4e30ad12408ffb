package com.selnevo.konnect.upgradetool.bean;

/**
 * The newest app release, as app.json on the app cloud gives it.
 */
public class AppVersion {
    private int versionCode;
    private String versionName;
    private String url;

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getUrl() {
        return url;
    }
}
