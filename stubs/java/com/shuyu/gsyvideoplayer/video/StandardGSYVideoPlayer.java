/* Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer, not served): a plain player on the platform's MediaPlayer,
 * drawn on a SurfaceView, with a back button, the title and a play/pause button at the bottom. It has no lock button and no touch
 * gestures, so setNeedLockFull and setIsTouchWiget change nothing. */
package com.shuyu.gsyvideoplayer.video;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;

import java.io.File;
import java.util.Map;

public class StandardGSYVideoPlayer extends FrameLayout implements SurfaceHolder.Callback {
    protected VideoAllCallBack videoAllCallBack;
    private final TextView titleView;
    private final ImageView backButton;
    private final ImageView startButton;
    private final FrameLayout thumb;
    private SurfaceHolder surface;
    private MediaPlayer player;
    private boolean prepared, pausedByPage, fullscreen;
    private String url, title;
    private Map<String, String> headers;

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        SurfaceView view = new SurfaceView(context);
        view.getHolder().addCallback(this);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        thumb = new FrameLayout(context);
        addView(thumb, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LinearLayout top = new LinearLayout(context);
        top.setGravity(Gravity.CENTER_VERTICAL);
        backButton = new ImageView(context);
        backButton.setImageResource(android.R.drawable.ic_media_previous);
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        top.addView(backButton);
        top.addView(titleView);
        addView(top, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
        startButton = new ImageView(context);
        startButton.setImageResource(android.R.drawable.ic_media_play);
        startButton.setContentDescription("play/pause");
        startButton.setOnClickListener(v -> clickStart());
        addView(startButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));
    }

    /**
     * cacheWithPlay and cachePath are ignored in this stub, so nothing is cached; GSYVideoPlayer
     * plays through a caching proxy when cacheWithPlay is true.
     */
    public boolean setUp(String url, boolean cacheWithPlay, File cachePath, Map<String, String> headers, String title) {
        this.url = url;
        this.headers = headers;
        this.title = title;
        titleView.setText(title);
        return true;
    }

    public void setNeedLockFull(boolean needLockFull) {
    }

    public void setIsTouchWiget(boolean isTouchWiget) {
    }

    public void setIfCurrentIsFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    public void setThumbImageView(View view) {
        thumb.removeAllViews();
        thumb.addView(view);
    }

    public TextView getTitleTextView() {
        return titleView;
    }

    public ImageView getBackButton() {
        return backButton;
    }

    public void setVideoAllCallBack(VideoAllCallBack callBack) {
        videoAllCallBack = callBack;
    }

    /** Not released by GSYVideoManager. */
    private boolean live() {
        return player != null && GSYVideoManager.PLAYERS.contains(player);
    }

    private boolean ready() {
        return prepared && live();
    }

    public int getCurrentPositionWhenPlaying() {
        return ready() ? player.getCurrentPosition() : 0;
    }

    /**
     * Each view gets its own MediaPlayer in this stub, so several videos can play at once;
     * GSYVideoPlayer runs playback through the single GSYVideoManager player, so starting one
     * video stops the one before.
     */
    public void startPlayLogic() {
        if (live()) {
            player.release();
            GSYVideoManager.PLAYERS.remove(player);
        }
        prepared = false;
        player = new MediaPlayer();
        GSYVideoManager.PLAYERS.add(player);
        player.setOnPreparedListener(mp -> {
            prepared = true;
            thumb.setVisibility(GONE);
            play(true);
            if (videoAllCallBack != null) videoAllCallBack.onPrepared(url, title);
        });
        player.setOnCompletionListener(mp -> {
            startButton.setImageResource(android.R.drawable.ic_media_play);
            if (videoAllCallBack != null) videoAllCallBack.onAutoComplete(url, title);
        });
        player.setOnErrorListener((mp, what, extra) -> {
            if (videoAllCallBack != null) videoAllCallBack.onPlayError(url, title);
            return true;
        });
        if (videoAllCallBack != null) videoAllCallBack.onStartPrepared(url, title);
        try {
            player.setDataSource(getContext(), Uri.parse(url), headers);
            if (surface != null) player.setDisplay(surface);
            player.prepareAsync();
        } catch (Exception e) {
            if (videoAllCallBack != null) videoAllCallBack.onPlayError(url, title);
        }
    }

    private void play(boolean on) {
        if (on) player.start();
        else player.pause();
        startButton.setImageResource(on ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    private void clickStart() {
        if (player == null) {
            if (videoAllCallBack != null) videoAllCallBack.onClickStartIcon(url, title);
            startPlayLogic();
        } else if (!ready()) {
            return;
        } else if (player.isPlaying()) {
            play(false);
            if (videoAllCallBack == null) return;
            if (fullscreen) videoAllCallBack.onClickStopFullscreen(url, title);
            else videoAllCallBack.onClickStop(url, title);
        } else {
            play(true);
            if (videoAllCallBack == null) return;
            if (fullscreen) videoAllCallBack.onClickResumeFullscreen(url, title);
            else videoAllCallBack.onClickResume(url, title);
        }
    }

    public void onVideoPause() {
        pausedByPage = ready() && player.isPlaying();
        if (pausedByPage) play(false);
    }

    public void onVideoResume() {
        if (pausedByPage && ready()) play(true);
        pausedByPage = false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surface = holder;
        if (live()) player.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surface = null;
        if (live()) player.setDisplay(null);
    }
}
