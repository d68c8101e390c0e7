/*
 * Callback pair that TrackBackTask invokes on the UI thread after its request.
 */
package com.velrator.sdk.net;

public interface IAsyncResult {
    public void onTrackBackSuccess();
    public void onTrackBackFailure();
}
