/*
 * Plays a list of video sources full screen with EasyVideoPlayer, with the activity acting as the
 * player's callback. onCreate loads the entry at currentIndex and, after the first layout pass,
 * records the player's size. onConfigurationChanged later reuses that size to restore a centered
 * box in portrait. onPrevious and onNext step currentIndex through sources with wraparound and
 * show progressFrame, which onPrepared hides once playback starts. Finishing a video or closing
 * the player leaves the activity.
 */
package com.zalralin.sideloadapp.test.activities;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.easyvideoplayer.EasyVideoCallback;
import com.afollestad.easyvideoplayer.EasyVideoPlayer;
import com.purple.easy.installer.R;

import java.util.ArrayList;
import java.util.Collections;

public class FullScreenVideoActivity extends AppCompatActivity
        implements EasyVideoCallback
{
    private EasyVideoPlayer player;

    /**
     * Player height and width recorded by measureVideoSize() after the first layout; both stay 0
     * until then.
     */
    private int videoHeight;
    private int videoWidth;
    private FrameLayout progressFrame;
    private ArrayList<String> sources;
    /**
     * Position in sources of the current clip; it starts at the default 0, so onCreate loads the
     * first entry.
     */
    private int currentIndex;

    /**
     * Reads the player's laid-out size, which is only meaningful after layout; this is why
     * onCreate calls it from a one-shot global layout listener rather than directly.
     */
    protected void measureVideoSize() {
        videoWidth = player.getWidth();
        videoHeight = player.getHeight();
        Log.d("Player111_width",String.valueOf(videoWidth));
        Log.d("Player111_height",String.valueOf(videoHeight));
    }
    @Override
    public void onBuffering(int percent) {

    }

    @Override
    public void onStarted(EasyVideoPlayer easyVideoPlayer) {

    }

    /**
     * Steps back one source, wrapping from index 0 to the last entry; with three sources, index 0
     * goes to 2. The progress frame is shown first, and a null or empty entry still moves the
     * index but loads nothing.
     */
    @Override
    public void onPrevious() {

        progressFrame.setVisibility(View.VISIBLE);
        if (currentIndex>0){
            currentIndex--;
            String source=sources.get(currentIndex);

            if (source!=null&&!source.equals("")){
                player.setSource(Uri.parse(source));
            }
        }else {
            currentIndex=sources.size()-1;
            String source=sources.get(currentIndex);

            if (source!=null&&!source.equals("")){
                player.setSource(Uri.parse(source));
            }
        }
    }
    /**
     * Closing from the player behaves like the back key.
     */
    @Override
    public void onClose() {
        onBackPressed();
    }

    @Override
    public void onPaused(EasyVideoPlayer easyVideoPlayer) {

    }

    /**
     * Mirror of onPrevious(): steps forward, wrapping from the last entry back to 0; with three
     * sources, index 2 goes to 0. The same non-empty and null-or-empty rules apply.
     */
    @Override
    public void onNext() {

        progressFrame.setVisibility(View.VISIBLE);
        if (currentIndex<sources.size()-1){
            currentIndex++;
            String source=sources.get(currentIndex);

            if (source!=null&&!source.equals("")){
                player.setSource(Uri.parse(source));
            }
        }else {
            currentIndex=0;
            String source=sources.get(currentIndex);

            if (source!=null&&!source.equals("")){
                player.setSource(Uri.parse(source));
            }
        }
    }

    /**
     * Runs only when the activity handles orientation changes itself instead of being recreated.
     * Landscape adds FLAG_FULLSCREEN and clears FLAG_FORCE_NOT_FULLSCREEN, and portrait does the
     * reverse, so only one of the pair is set at a time.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            // In landscape the player fills the whole frame.
            player.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

        }
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // Portrait restores the size captured by measureVideoSize(), centered in the frame.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(videoWidth,videoHeight);
            layoutParams.gravity = Gravity.CENTER;
            player.setLayoutParams(layoutParams);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Starts full screen with the screen kept on; onConfigurationChanged later toggles only
        // the full-screen flags, so keep-screen-on stays set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_full_screen_video);

        player = findViewById(R.id.player);
        progressFrame = findViewById(R.id.progress_frame);
        // Hidden at first; onPrevious() and onNext() show it while a new source loads.
        progressFrame.setVisibility(View.GONE);
        // The callback is registered before the source is set, so onPrepared() can start the first
        // clip.
        player.setCallback(this);
        // A one-entry list, so onPrevious() and onNext() both land back on index 0 and reload the
        // same clip.
        sources = new ArrayList<>(Collections.singletonList("http://video-host.example:8000/rokusetting/roku_developer_mode.mp4"));
        player.setSource(Uri.parse(sources.get(currentIndex)));
        // The listener removes itself after its first call, so the size is captured once, from the
        // initial layout, before any orientation change replaces the layout params.
        player.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                measureVideoSize();
                player.getViewTreeObserver().removeGlobalOnLayoutListener(this);

            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback pauses whenever the activity leaves the foreground.
        player.pause();
    }

    /**
     * Hides the progress frame that onPrevious() and onNext() show while the source changes.
     */
    @Override
    public void onPrepared(EasyVideoPlayer easyVideoPlayer) {

        easyVideoPlayer.setHideControlsOnPlay(true);
        easyVideoPlayer.start();
        progressFrame.setVisibility(View.GONE);
    }

    @Override
    public void onClickVideoFrame(EasyVideoPlayer easyVideoPlayer) {
       // Tapping the video shows or hides the player controls.
       easyVideoPlayer.toggleControls();
    }

    @Override
    public void onPreparing(EasyVideoPlayer easyVideoPlayer) {

    }

    @Override
    public void onCompletion(EasyVideoPlayer easyVideoPlayer) {
       // Reaching the end closes the activity, so playback never advances to the next source by
       // itself.
       finish();
    }

    @Override
    public void onError(EasyVideoPlayer easyVideoPlayer, Exception e) {

    }

    @Override
    public void onRetry(EasyVideoPlayer easyVideoPlayer, Uri uri) {

    }

    @Override
    public void onSubmit(EasyVideoPlayer easyVideoPlayer, Uri uri) {

    }
}
