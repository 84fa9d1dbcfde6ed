/*
 * Stand-in for the ad network's request: no ad network is reachable here, so a request carries
 * nothing. Only the members the app calls.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
