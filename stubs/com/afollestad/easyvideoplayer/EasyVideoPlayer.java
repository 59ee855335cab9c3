// Stand-in for the EasyVideoPlayer library (no registry here serves it): a FrameLayout that plays
// through android.widget.VideoView with a MediaController, with only the members
// FullScreenVideoActivity calls, under the names it uses.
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
    private a callback;
    private boolean hideControlsOnPlay;

    public EasyVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoView = new VideoView(context);
        controls = new MediaController(context);
        videoView.setMediaController(controls);
        controls.setPrevNextListeners(next -> callback.o(), previous -> callback.e());
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        videoView.setOnPreparedListener(mp -> {
            mp.setOnBufferingUpdateListener((player, percent) -> callback.f(percent));
            callback.i(this);
        });
        videoView.setOnCompletionListener(mp -> callback.w(this));
        videoView.setOnErrorListener((mp, what, extra) -> {
            callback.s(this, new Exception("Playback error " + what + " (" + extra + ")"));
            return true;
        });
        videoView.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                callback.h(this);
            }
            return true;
        });
    }

    public void setCallback(a callback) {
        this.callback = callback;
    }

    public void setSource(Uri source) {
        callback.q(this);
        videoView.setVideoURI(source);
    }

    /** Starts playback. */
    public void B() {
        videoView.start();
        callback.g(this);
        if (hideControlsOnPlay) {
            controls.hide();
        }
    }

    /** Pauses playback. */
    public void v() {
        videoView.pause();
        callback.m(this);
    }

    /** Whether the controls hide once playback starts. */
    public void o(boolean hide) {
        hideControlsOnPlay = hide;
    }

    /** Shows or hides the controls. */
    public void n() {
        if (controls.isShowing()) {
            controls.hide();
        } else {
            controls.show();
        }
    }
}
