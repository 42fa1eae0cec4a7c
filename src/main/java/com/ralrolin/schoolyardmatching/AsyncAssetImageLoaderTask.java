/*
 * Decodes image assets off the UI thread into BitmapDrawables scaled down for card-sized display,
 * then hands the list to a callback. Each params entry reads its asset twice: once for bounds
 * only, so calculateInSampleSize can pick a power-of-two reduction, and again for the real decode.
 * The callback is copied from the params into a field so that onPostExecute, which runs after
 * doInBackground, can reach it. The callback is skipped when the task was cancelled.
 */
package com.ralrolin.schoolyardmatching;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AsyncAssetImageLoaderTask extends AsyncTask<AsyncAssetImageLoaderTaskParams, Integer, List<BitmapDrawable> >  {
    private static final String TAG = "AsyncAssetImageLoaderTask";
    private IAsyncAssetImageLoaderTaskCallback mOnPostExecuteCallback;
    @Override
    protected List<BitmapDrawable> doInBackground(AsyncAssetImageLoaderTaskParams... params) {
        List<BitmapDrawable> bitmapDrawables=new ArrayList<BitmapDrawable>();
        for (AsyncAssetImageLoaderTaskParams param : params) {
            try {
                // Each entry overwrites the field, so only the last entry reached has its callback
                // notified.
                mOnPostExecuteCallback=param.onPostExecuteCallback;

                final Context context = param.context;
                String assetName = param.assetName;


                // load image bounds only
                InputStream ims = context.getAssets().open(assetName);
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(ims, null, options);
                ims.close();

                // Breaking here leaves the list shorter than the params, with no entry for this
                // asset or later ones.
                if (isCancelled()) {
                    Log.d(TAG, "Async task canceled");
                    break;
                }

                options.inSampleSize = calculateInSampleSize(options,param.cardWidth, param.cardHeight);

                options.inJustDecodeBounds = false;
                options.inDither = false;


                // The bounds pass consumed the first stream, so the asset is opened again for the
                // pixel decode.
                ims = context.getAssets().open(assetName);
                bitmapDrawables.add(new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(ims, null, options)));
                ims.close();


                if (isCancelled()) {
                    Log.d(TAG, "Async task canceled");
                    break;
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception occurred while loading image asset " + param.assetName, e);
                // An empty face keeps the list in step with the cards, as a card from a sound
                // alone has no picture.
                bitmapDrawables.add(null);
            }

        }
        return bitmapDrawables;
    }
    /**
     * Doubles the factor while both half-dimensions divided by it still exceed the target, so the
     * decoded image stays at least the requested size, and 1 is returned when neither dimension is
     * too big. Example: a 2000x1500 image for 300x200 goes from 1 to 2 (1000 and 750 exceed the
     * target), then to 4 (500 and 375 do), then stops because 750/4 is 187, returning 4.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    @Override
    protected void onPostExecute(List<BitmapDrawable> bitmapDrawables) {
        Log.d(TAG, "onPostExecute");
        if(!isCancelled()){
            Log.d(TAG, "onPostExecute is not canceled");
            if(mOnPostExecuteCallback!=null) {
                mOnPostExecuteCallback.onPostExecute(bitmapDrawables);
            }
        }
    }
}
