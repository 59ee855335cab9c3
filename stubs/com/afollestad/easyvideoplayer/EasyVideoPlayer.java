// Stand-in for the EasyVideoPlayer library (no registry here serves it): a FrameLayout that plays
// through android.widget.VideoView with a MediaController, with only the members
// FullScreenVideoActivity calls.
package com.afollestad.easyvideoplayer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

public class EasyVideoPlayer extends FrameLayout {
    private final VideoView videoView;
    private final MediaController controls;
    private EasyVideoCallback callback;
    private boolean hideControlsOnPlay;

    public EasyVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Playback here runs through a VideoView with the platform MediaController, unlike the
        // library, which draws its own control bar over a TextureView, so control look and hiding
        // behave differently.
        videoView = new VideoView(context);
        controls = new MediaController(context);
        videoView.setMediaController(controls);
        controls.setPrevNextListeners(next -> callback.onNext(), previous -> callback.onPrevious());
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        videoView.setOnPreparedListener(mp -> {
            mp.setOnBufferingUpdateListener((player, percent) -> callback.onBuffering(percent));
            callback.onPrepared(this);
        });
        videoView.setOnCompletionListener(mp -> callback.onCompletion(this));
        videoView.setOnErrorListener((mp, what, extra) -> {
            callback.onError(this, new Exception("Playback error " + what + " (" + extra + ")"));
            return true;
        });
        videoView.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                callback.onClickVideoFrame(this);
            }
            return true;
        });
    }

    public void setCallback(EasyVideoCallback callback) {
        this.callback = callback;
    }

    public void setSource(Uri source) {
        callback.onPreparing(this);
        videoView.setVideoURI(source);
    }

    public void start() {
        videoView.start();
        callback.onStarted(this);
        if (hideControlsOnPlay) {
            controls.hide();
        }
    }

    public void pause() {
        videoView.pause();
        callback.onPaused(this);
    }

    public void setHideControlsOnPlay(boolean hide) {
        hideControlsOnPlay = hide;
    }

    public void toggleControls() {
        if (controls.isShowing()) {
            controls.hide();
        } else {
            controls.show();
        }
    }
}
