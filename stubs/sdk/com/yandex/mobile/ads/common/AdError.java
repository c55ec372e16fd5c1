package com.yandex.mobile.ads.common;

/** Stand-in for the ad SDK's display error; its text is its description. */
public class AdError {
    private final String description;

    public AdError(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
