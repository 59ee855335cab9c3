package com.zalralin.remote.tv;

/**
 * One device's answer to the SSDP search.
 */
public class RokuSearchResult {
    /** USN, such as uuid:roku:ecp:X1Y2. */
    public String uuid;
    /** LOCATION, such as http://192.168.1.5:8060/. */
    public String location;
    /** max-age of CACHE-CONTROL, in seconds. */
    public int maxAge;
    /** Status code of the answer's status line. */
    public int resultCode;
}
