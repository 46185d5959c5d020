/*
 * Ensures the notebooks root directory exists before anything is written into it. Calling init()
 * again is harmless, because an existing directory is left as it is.
 */
package app.notebook.util;

import app.util.ImageUtil;

import android.app.Activity;

import java.io.File;

/**
 * Prepares the storage the notebooks live in.
 */
public class ContentHelper {

    public ContentHelper(Activity activity) {
    }

    /**
     * Creates the notebooks root (DCIM/notepads) when it is missing; each notebook folder and
     * an imported backup's unzip are made inside it.
     */
    public void init() {
        File root = new File(ImageUtil.getNotepadsDir());
        if (!root.isDirectory()) {
            root.mkdirs();
        }
    }
}
