// Stand-in for the Google VR SDK's panorama widget, a renderer that no registry serves: it shows
// the bitmap flat and reports the load to its listener on the main thread.
package com.google.vr.sdk.widgets.pano;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

public class VrPanoramaView extends ImageView {

    public static class Options {
        public static final int TYPE_MONO = 1;
        public int inputType;
    }

    private VrPanoramaEventListener eventListener = new VrPanoramaEventListener() {
    };

    public VrPanoramaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEventListener(VrPanoramaEventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * May be called from any thread, like the real widget.
     */
    public void loadImageFromBitmap(final Bitmap bitmap, Options options) {
        // The options argument is ignored here, while the real widget reads its inputType to
        // choose a mono or stereo layout.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (bitmap == null) {
                    eventListener.onLoadError("imagem inválida");
                } else {
                    setImageBitmap(bitmap);
                    eventListener.onLoadSuccess();
                }
            }
        });
    }

    /**
     * Does nothing here, whereas the real widget pauses its rendering.
     */
    public void pauseRendering() {
    }

    public void resumeRendering() {
    }

    public void shutdown() {
    }
}
