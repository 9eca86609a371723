package com.syriza.chatr.util;

/**
 * Where the app finds its chat and config server; AppUtils.updateEndpoint swaps the base URL.
 */
public class ServerConfig {
    public static String baseUrl = "http://localhost:3000";
    public static String configUrl = baseUrl + "/config";
    /** Requests test ads instead of the real ad units. */
    public static boolean testAds = false;
}
