package com.example.adslib;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the host app's native (JNI) side of AdvBase, which the JVM cannot link: records
 * every adsLoadStatus and adsDisplayStatus call, and tests clear the lists. Registered in
 * robolectric.properties.
 */
@Implements(AdvBase.class)
public class ShadowAdvBase {
    /** Each load report as "status:err". */
    public static final List<String> loads = new ArrayList<>();
    public static final List<Integer> displays = new ArrayList<>();

    @Implementation
    protected boolean adsLoadStatus(boolean status, String err) {
        loads.add(status + ":" + err);
        return status;
    }

    @Implementation
    protected int adsDisplayStatus(int status) {
        displays.add(status);
        return status;
    }
}
