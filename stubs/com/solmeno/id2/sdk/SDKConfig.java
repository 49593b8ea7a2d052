/*
 * Part of the stand-in for the hub SDK (see DOOYAID2Sdk): the setting callers pass to
 * startWifiConfig.
 */
package com.solmeno.id2.sdk;

public class SDKConfig {

    /** How the phone hands the Wi-Fi credentials to a hub that is not yet on the network. */
    public enum WifiConfigMode {
        /** the credentials are broadcast on the phone's current network */
        Broadcast,
        /** the phone joins the hub's own access point and hands them over there */
        SoftAP
    }
}
