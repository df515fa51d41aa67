package com.evlaza.sdk.model;

public class NativeAdInfo {
    public int status;
    // A fraction of the screen height for the top margin, or null to keep the layout's.
    public Float position;
}
