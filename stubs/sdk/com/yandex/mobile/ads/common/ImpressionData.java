package com.yandex.mobile.ads.common;

/** Stand-in for the ad SDK's impression data; it carries nothing here. */
public class ImpressionData {
}
