package com.zalralin.remote.tv;

/**
 * The parts of a device's ECP query/device-info answer that the app shows.
 */
public class RokuDeviceInfo {
    public String modelName;
    public String modelNumber;
    public boolean developerEnabled;

    public boolean isDeveloperEnabled() {
        return developerEnabled;
    }

    @Override
    public String toString() {
        return "RokuDeviceInfo{modelName=" + modelName + ", modelNumber=" + modelNumber
                + ", developerEnabled=" + developerEnabled + "}";
    }
}
