/*
 * One cross-promoted app, as Gson parses it from the remote list.
 */
package com.evlaza.sdk.model;

public class CrossInstallApp {
    public String androidPackageId;
}
