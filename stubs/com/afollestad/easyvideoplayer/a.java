// Stand-in for the EasyVideoPlayer library's callback interface (no registry here serves that
// library): the methods FullScreenVideoActivity overrides, under the names it uses.
package com.afollestad.easyvideoplayer;

import android.net.Uri;

public interface a {
    /** The previous button was tapped. */
    void e();

    /** Buffering percent. */
    void f(int percent);

    /** Playback started. */
    void g(EasyVideoPlayer player);

    /** The video frame was tapped. */
    void h(EasyVideoPlayer player);

    /** Prepared. */
    void i(EasyVideoPlayer player);

    void l();

    /** Paused. */
    void m(EasyVideoPlayer player);

    /** The next button was tapped. */
    void o();

    /** Preparing. */
    void q(EasyVideoPlayer player);

    /** Error. */
    void s(EasyVideoPlayer player, Exception e);

    void u(EasyVideoPlayer player, Uri uri);

    void v(EasyVideoPlayer player, Uri uri);

    /** Completed. */
    void w(EasyVideoPlayer player);
}
