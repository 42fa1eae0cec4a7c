/*
 * Bundles the context, asset name, target card size and result callback for one image load.
 */
package com.ralrolin.schoolyardmatching;

import android.content.Context;

public class AsyncAssetImageLoaderTaskParams {
    public Context context;
    public String assetName;
    public int cardWidth;
    public int cardHeight;
    public IAsyncAssetImageLoaderTaskCallback onPostExecuteCallback;
}
