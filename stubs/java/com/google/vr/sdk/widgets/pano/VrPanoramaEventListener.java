// Stand-in for the Google VR SDK's panorama widget listener, which no registry serves.
package com.google.vr.sdk.widgets.pano;

public abstract class VrPanoramaEventListener {

    public void onLoadSuccess() {
    }

    public void onLoadError(String errorMessage) {
    }
}
