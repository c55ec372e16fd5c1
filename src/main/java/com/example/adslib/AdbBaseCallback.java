/*
 * Callback through which AdvBase passes SDK status text and ad-load results.
 */
package com.example.adslib;

public interface AdbBaseCallback {
    void adsCall(String msg);
    boolean adsLoadStatus(boolean status);
}
