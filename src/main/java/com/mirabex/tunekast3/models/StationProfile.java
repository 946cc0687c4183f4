/*
 * A Serializable holder of three strings fixed at construction, so it can be cached and read back;
 * none is checked, so any may be null.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

/**
 * The station's profile, as it is cached.
 */
public class StationProfile implements Serializable {

    /**
     * Changing this value makes copies cached under the old value fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private final String logoUrl;
    private final String logoMd5;
    private final String webSiteUrl;

    public StationProfile(String logoUrl, String logoMd5, String webSiteUrl) {
        this.logoUrl = logoUrl;
        this.logoMd5 = logoMd5;
        this.webSiteUrl = webSiteUrl;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getLogoMd5() {
        return logoMd5;
    }

    public String getWebSiteUrl() {
        return webSiteUrl;
    }
}
