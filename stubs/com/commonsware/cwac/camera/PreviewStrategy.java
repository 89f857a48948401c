/*
 * Stand-in for the base camera library's PreviewStrategy, which no registry here serves: the
 * widget that shows the preview.
 */
package com.commonsware.cwac.camera;

import android.view.View;

public interface PreviewStrategy {
    View getWidget();
}
