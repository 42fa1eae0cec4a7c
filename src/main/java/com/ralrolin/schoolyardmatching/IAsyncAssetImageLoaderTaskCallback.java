/*
 * Receives the decoded card images, in request order, once loading finishes.
 */
package com.ralrolin.schoolyardmatching;

import android.graphics.drawable.BitmapDrawable;

import java.util.List;

public interface IAsyncAssetImageLoaderTaskCallback {
    void onPostExecute(List<BitmapDrawable> bitmapDrawables);
}
