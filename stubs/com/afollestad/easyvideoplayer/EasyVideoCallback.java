// Stand-in for the EasyVideoPlayer library's callback interface (no registry here serves that
// library): the methods FullScreenVideoActivity overrides.
package com.afollestad.easyvideoplayer;

import android.net.Uri;

public interface EasyVideoCallback {
    /** The previous button was tapped. */
    void onPrevious();

    void onBuffering(int percent);

    void onStarted(EasyVideoPlayer player);

    void onClickVideoFrame(EasyVideoPlayer player);

    void onPrepared(EasyVideoPlayer player);

    /** The player asks to be closed. */
    void onClose();

    void onPaused(EasyVideoPlayer player);

    /** The next button was tapped. */
    void onNext();

    void onPreparing(EasyVideoPlayer player);

    void onError(EasyVideoPlayer player, Exception e);

    void onRetry(EasyVideoPlayer player, Uri source);

    void onSubmit(EasyVideoPlayer player, Uri source);

    void onCompletion(EasyVideoPlayer player);
}
