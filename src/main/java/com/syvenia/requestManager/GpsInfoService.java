package com.syvenia.requestManager;

/**
 * Only the type of NearMembers' unused gpsservice field; no member of it is called.
 */
public class GpsInfoService {
}
