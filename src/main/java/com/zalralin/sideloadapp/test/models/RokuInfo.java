/*
 * Holds the fields of one Roku device through plain getters and setters, with no validation.
 */
package com.zalralin.sideloadapp.test.models;

public class RokuInfo {
    String location;
    int maxAge;
    String resultCode;
    String rokuModel;
    String rokuModelName;
    String rokuUUID;
    /**
     * Defaults to false, which the device list shows with the enable_developermode image.
     */
    boolean enableDeveloperMode;

    /**
     * Every field starts at its Java default (null strings, maxAge 0, false) and gets a value only
     * through the setters.
     */
    public RokuInfo() {
        this.rokuModel = rokuModel;
        this.rokuModelName = rokuModelName;
        this.rokuUUID = rokuUUID;
    }

    public String getLocation() {
        return location;
    }

    public int getMaxAge() {
        return maxAge;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getRokuModel() {
        return rokuModel;
    }

    public String getRokuModelName() {
        return rokuModelName;
    }

    public String getRokuUUID() {
        return rokuUUID;
    }

    public boolean isEnableDeveloperMode() {
        return enableDeveloperMode;
    }

    public void setEnableDeveloperMode(boolean enableDeveloperMode) {
        this.enableDeveloperMode = enableDeveloperMode;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public void setRokuModel(String rokuModel) {
        this.rokuModel = rokuModel;
    }

    public void setRokuModelName(String rokuModelName) {
        this.rokuModelName = rokuModelName;
    }

    public void setRokuUUID(String rokuUUID) {
        this.rokuUUID = rokuUUID;
    }
}
