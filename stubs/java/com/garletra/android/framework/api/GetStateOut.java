// Stand-in for the UAF client SDK's GetState reply (com.garletra.android.framework.api): "yes"/"no".
package com.garletra.android.framework.api;

public class GetStateOut {
    public String Value;
}
