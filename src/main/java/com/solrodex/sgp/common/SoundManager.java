/*
 * Plays BGM and sound effects from raw resources through MediaPlayer, keeping one list per type
 * whose first entry is the sound that plays while later entries wait. Each Sound moves through
 * idle, starting, playing, fading out and released on a worker thread of its own. On reaching
 * released, the worker frees the player and posts the sound's type to a Handler, whose
 * cleanupAndPlay drops released entries and starts the new head. Pausing BGM frees the players but
 * keeps the entries, and resuming rebuilds them.
 */
package com.solrodex.sgp.common;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.activity.SgpBaseActivity;
import com.solrodex.sgp.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * BGMやSEの再生と停止機能を持つ。<br>
 * アクティビティの状態の変化に応じて、再生制御も行う。
 */
public class SoundManager {
    private static final String TAG = SoundManager.class.getSimpleName();
    private final int maxSounds = 4;
    private final float volumeStep = 0.1f;  // フェードアウト時に下げる音量の幅。

    /**
     * Built with the no-argument Handler constructor, so cleanupAndPlay runs on the Looper of the
     * thread that creates the manager, not on the sound workers.
     */
    private final Handler handler;

    private SgpBaseActivity activity = null;
    private List<Sound> bgmList = null;
    private List<Sound> seList = null;
    /**
     * When false, addSound and resumeSounds return at once; it starts from isSoundOff (a non-empty
     * .sound_off file) and is changed only by setSoundEnabled.
     */
    private boolean soundEnabled = false;

    public SoundManager(SgpBaseActivity activity) {
        handler = new SoundHandler(this);

        this.activity = activity;
        soundEnabled = !isSoundOff(this.activity);
        bgmList = new ArrayList<Sound>();
        seList = new ArrayList<Sound>();
    }

    /**
     * 指定されたSoundの状態を初期化する。
     * @param sound 初期化するSoundインスタンス
     */
    private synchronized void releaseSound(Sound sound) {
        // The sound is marked released before its player is touched, so the list cleanup drops it.
        // The player is reset, released and nulled under the manager's lock, so a second call,
        // from either thread, leaves the player alone.
        if (sound != null) {
            sound.state = Sound.STATE_RELEASED;
            if (sound.player != null) {
                try{
                    if(sound.player.isPlaying()){
                        sound.player.reset();
                    }
                } catch (Exception e){
                }
                // Listeners are cleared before release, so a late prepared or completion callback
                // cannot touch this released sound.
                sound.player.setOnCompletionListener(null);
                sound.player.setOnPreparedListener(null);
                try {
                    sound.player.reset();
                } catch(Exception e){
                }
                sound.player.release();
                sound.player = null;
            }
        }
    }

    public void stopAll() {
        stopBgm();
        stopSe();
    }

    /**
     * Called through the handler once a sound finishes. The backward walk keeps unvisited indexes
     * valid while released entries are removed. The new head of an SE list is asked to start; a
     * BGM head is asked only while the activity is in the foreground, and otherwise it is marked
     * for resumeBgm. requestStart just sets a flag, which the head's worker, if one is waiting in
     * the idle state, turns into playback.
     */
    private synchronized  void cleanupAndPlay( int type) {
        List<Sound> sounds = null;
        switch (type) {
            case Sound.TYPE_BGM:
                sounds = bgmList;
                break;
            case Sound.TYPE_SE:
                sounds = seList;
                break;
        }

        if (sounds != null) {
            for (int i = sounds.size() - 1; i >= 0; i--) {
                if (sounds.get(i).state == Sound.STATE_RELEASED) {
                    sounds.remove(i);
                }
            }
            if (sounds.size() > 0) {
                if (type == Sound.TYPE_SE) {
                    sounds.get(0).requestStart();
                }
                else {
                    if (activity.mApplication.isActivityForeground()) {
                        sounds.get(0).requestStart();
                    }
                    else {
                        sounds.get(0).pendingResume = true;
                    }
                }
            }
        }
    }

    /**
     * 　BGM 再生
     *
     * @param name 　BGMのリソース名
     * @param isLooping  　ループ再生する場合true しない場合false
     */
    public void playBgm(String name, boolean isLooping) {
        // While ads are showing, the new BGM is added and then released at once by pauseBgm; its
        // entry stays, so resumeBgm can rebuild and start it later.
        addSound(Sound.TYPE_BGM, name, isLooping);

        // 広告表示中はBGMを一時停止する
        if( activity.getIsAdsShow() ){
            pauseBgm();
        }
    }

    /*
     * BGMの再生停止
     */
    public void stopBgm() {
        stopSounds(Sound.TYPE_BGM);
    }

	/**
	 * BGMの一時停止
	 */
    public void pauseBgm() {
        releaseBgm();
    }

	/**
	 * BGMを再開する
	 */
    public void resumeBgm() {
        // Nothing is resumed while activity.getNowPurchase() returns true.
        if ( !activity.getNowPurchase() ) {
            resumeSounds(Sound.TYPE_BGM);
        }
    }

    /**
     * 　SE 再生
     * @param name 　効果音のリソース名
     *
     */
    public void playSe(String name) {
        addSound(Sound.TYPE_SE, name, false);
    }

    /**
     * 効果音再生停止
     */
    public void stopSe() {
        stopSounds(Sound.TYPE_SE);
    }

    /**
     * 　Sound追加処理
     *
     * @param type BGM or SE
     * @param name name 　音源のリソース名
     * @param isLooping  　ループ再生
     */
    private void addSound(int type, String name, boolean isLooping) {
        if (soundEnabled == false) {
            return;
        }

        List<Sound> sounds = null;
        String typeName = null;
        switch(type){
            case Sound.TYPE_SE:
                typeName = "SE";
                sounds =seList;
                break;
            case Sound.TYPE_BGM:
                typeName = "BGM";
                sounds = bgmList;
                // The match compares resource names across the whole list, so it covers queued
                // BGMs as well as the playing one.
                for(Sound sound : sounds){
                    if(sound.resourceName.compareTo(name) == 0){
                        // 再生中のBGMのリクエストが来た場合は無視する
                        Logger.logDebug(TAG,"再生中のBGMのリクエストが来た場合は無視する");
                        return;
                    }
                }
                // The current head fades out. When it reaches released, its worker triggers
                // cleanupAndPlay, which removes it and asks the sound added below to start. For
                // example, with "a" playing, playBgm("b") fades "a" and appends "b" at index 1
                // without a start request.
                if(sounds.size() > 0){
                    sounds.get(0).fadeOut();
                }
                break;
        }
        Sound sound = new Sound(type, name, isLooping);
        // player stays null when no raw resource has this name or MediaPlayer.create fails; the
        // sound is then dropped without being added.
        if (sound.player == null) {
            Logger.logError(TAG, String.format("サウンドリソース %s が見つかりません。(%s)", name, typeName));
            return;
        }
        switch (type) {
            case Sound.TYPE_SE:
                sound.requestStart();
                break;
            case Sound.TYPE_BGM:
                // A BGM requests its own start only when the list is empty, which makes it the
                // head; otherwise it waits for cleanupAndPlay.
                if (sounds.size() == 0) {
                    sound.requestStart();
                }
                break;
        }
        if (sounds != null) {
            sounds.add(sound);
        }

        // 画面が見える場合以外で呼ばれた場合は
        // 画面が見えてきたときに、自動的に再開する
        if (type == Sound.TYPE_SE) {
            sound.play();
        }
        else {
            if (activity.mApplication.isActivityForeground()) {
                sound.play();
            }
            else {
                sound.pendingResume = true;
            }
        }
    }

    private void stopSounds(int type) {
        List<Sound> sounds = null;
        switch(type) {
            case Sound.TYPE_BGM:
                sounds = bgmList;
                break;
            case Sound.TYPE_SE:
                sounds = seList;
                break;
        }

        // The head fades and the others are told to stop. Both only signal the workers, so the
        // list is emptied at once while the players are freed afterwards on worker threads, and
        // the later cleanupAndPlay calls find none of these entries left to remove.
        if (sounds != null) {
            int size = sounds.size();
            for (int i = 0; i < size; i++) {
                if(i == 0){
                    sounds.get(i).fadeOut();
                }else{
                    sounds.get(i).stop();
                }
            }
            sounds.clear();
        }
    }

    /*
     * BGM一時停止
     */
    private void releaseBgm() {
        pauseAndReleaseSounds(bgmList);
    }

    /*
     * 再生中のサウンドを一時停止し、プレイヤーを解放する
     */
    private synchronized void pauseAndReleaseSounds(List<Sound> sounds) {
        // Only the head saves a position and pendingResume, and only if it was playing. Every
        // entry's player is then reset, released and nulled, while each state is left as it was,
        // so resumeSounds can pick the restart path.
        if ((sounds != null) && (sounds.size() > 0)) {
            if (sounds.get(0).player != null) {
                try {
                    if (sounds.get(0).player.isPlaying()) {
                        sounds.get(0).player.stop();
                        sounds.get(0).position = sounds.get(0).player.getCurrentPosition();
                        sounds.get(0).pendingResume = true;
                    }
                } catch (Exception e) {
                    Logger.logError(TAG, "pauseSound Exception");
                }
            }

            for (Sound sound : sounds) {
                if (sound.player != null) {
                    sound.player.reset();
                    sound.player.release();
                    sound.player = null;
                }
            }
        }
    }

    private void resumeSounds(int type) {
        if (soundEnabled == false) {
            return;
        }

        // Only BGM has a list here; any other type leaves sounds null, and nothing happens.
        List<Sound> sounds = null;
        switch(type) {
            case Sound.TYPE_BGM:
                sounds = bgmList;
                break;
        }

        if ((sounds != null) && (sounds.size() > 0)) {
            for (Sound sound : sounds) {
                // Creates a fresh player for every entry that pauseBgm released.
                if (sound.player == null) {
                    sound.prepare();
                }
            }

            // A head left in the playing state seeks to its saved position and starts directly on
            // the rebuilt player; an idle or starting head gets its start flag and a new worker
            // instead. In any other state, pendingResume stays set.
            if (sounds.get(0).pendingResume == true) {
                if ((sounds.get(0).state == Sound.STATE_IDLE) ||
                    (sounds.get(0).state == Sound.STATE_STARTING) ||
                    (sounds.get(0).state == Sound.STATE_PLAYING)) {
                    sounds.get(0).pendingResume = false;
                    if (sounds.get(0).state == Sound.STATE_PLAYING) {
                        sounds.get(0).player.seekTo(sounds.get(0).position);
                        sounds.get(0).player.start();
                    }
                    else {
                        sounds.get(0).startRequested = true;
                        sounds.get(0).play();
                    }
                }
            }
        }
    }

	/**
	 * サウンドの有効/無効を設定する
	 * @param context コンテキスト
	 * @param isOn ONフラグ
	 * @param isAccount 設定を保存する場合true
	 * @return BGM, SEがONの場合、trueを返す
	 */
    public boolean setSoundEnabled(Context context,boolean isOn, boolean isAccount) {
        // Turning sound off stops current SEs and BGM; turning it on starts nothing by itself.
        soundEnabled = isOn;
        if(!isOn) {
            stopSe();
            stopBgm();
        }
        try {
            // 保存が指定されている場合、セーブ//
            if (isAccount) {
                // With isAccount set, turning on deletes the .sound_off file and turning off
                // writes "1" into it, which isSoundOff reads back as off because the text is
                // non-empty.
                String sound = (isOn) ? null : "1";
                if (sound == null) {
                    SgpUtility.deleteDataFile(context, ".sound_off", false);
                }
                else {
                    SgpUtility.saveData(context, ".sound_off", false, sound);
                }
            }
        } catch (Exception e) {
            Logger.logError(TAG, e.getMessage());
        }
        return isOn;
    }

	/**
	 * 設定値よりサウンド設定を取得する
	 * @param context コンテキスト Activityクラスのコンテキスト
	 * @return サウンドが無効に設定されていた場合、trueを返す
	 */
    public boolean isSoundOff(Context context) {
        boolean result = false;
        try {
            String isSoundOff = SgpUtility.loadData(context, ".sound_off", false);
            if (!TextUtils.isEmpty(isSoundOff)) {
                result = true;
            }
        } catch (Exception e) {
            Logger.logError(TAG, "getSound Exception " + e.getMessage());
        }
        return result;
    }

    /**
     * Sound実行ヘルパ
     */
    private static class SoundHandler extends Handler {
        SoundManager manager = null;
        public SoundHandler(SoundManager manager) {
            this.manager = manager;
        }

        @Override
        public void handleMessage(Message msg) {
            // msg.what is the finished sound's type, TYPE_BGM (1) or TYPE_SE (2), as sent by
            // onFinished.
            manager.cleanupAndPlay(msg.what);
        }
    }

    /**
     * Inner class: each sound uses the manager's activity, handler and releaseSound. Its state,
     * volume and player are changed both by the calling thread and by the sound's worker thread.
     */
    public class Sound {
        public static final int TYPE_BGM = 1;
        public static final int TYPE_SE = 2;

        public static final int STATE_IDLE = 0;
        public static final int STATE_STARTING = 1;
        public static final int STATE_PLAYING = 2;
        public static final int STATE_FADINGOUT = 3;
        public static final int STATE_RELEASED = 9;

        int type = 0;
        String resourceName = null;
        volatile MediaPlayer player = null;
        volatile float volume = 1.0f;
        /**
         * -1 means not yet prepared; requestStart and the prepared callback accept any state at or
         * below STATE_IDLE.
         */
        volatile int state = -1;
        volatile boolean startRequested = false;
        private volatile boolean threadRunning = false;
        boolean looping = false;
        /**
         * Playback position stored by pauseAndReleaseSounds and used by resumeSounds for a head
         * that was playing.
         */
        int position = 0;
        /**
         * Marks a BGM that must start later, because the activity was not in the foreground or the
         * BGM was paused; resumeSounds clears it when it restarts the head.
         */
        boolean pendingResume = false;

        public Sound(int type, String resourceName, boolean isLooping) {
            this.type = type;
            this.resourceName = resourceName;
            this.looping = isLooping;
            prepare();
        }

        /**
         * Creates a new, already prepared MediaPlayer for the raw resource of this name; with no
         * such resource, or if create fails, player is not set.
         */
        public void prepare() {
            SgpResource sgpResource = new SgpResource(activity);
            int id = sgpResource.getResourceId(resourceName, "raw" );
            if (id <= 0) return;
            this.player = MediaPlayer.create(activity, id);

            if (this.player == null) {
                String error = String.format("MyPlayer is null / resourceId : %d", id);
                Logger.reportError(TAG, error);
                return;
            }

            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setLooping(this.looping);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Only a sound not yet started is reset to idle at volume 0; one already
                    // starting or playing keeps its state.
                    if (state <= STATE_IDLE) {
                        volume = 0.0f;
                        state = STATE_IDLE;
                    }
                }
            });
            // 再生を終えた効果音はプレイヤーを解放し、リストから外す
            if (type == TYPE_SE) {
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // stop runs from the completion callback; the entry itself is removed
                        // later, when the handler runs cleanupAndPlay.
                        stop();
                    }
                });
            }

        }

        public void play() {
            startWorker();
        }

        public void requestStart() {
            if (state <= STATE_IDLE) {
                startRequested = true;
            }
        }

        public void fadeOut() {
            state = STATE_FADINGOUT;
            startWorker();
        }

        public void stop() {
            state = STATE_RELEASED;
            startWorker();
        }

        private void onFinished() {
            releaseSound(this);
            handler.sendEmptyMessage(type);
        }

        /**
         * Only one worker per sound runs at a time: while threadRunning is set, later calls only
         * change state, and the running loop reacts to it. The loop ends after starting playback
         * or after release, so a playing sound has no worker until fadeOut or stop starts one.
         */
        public void startWorker() {
            if (!this.threadRunning) {
                this.threadRunning = true;
                Thread thread = new Thread() {
                    private boolean done = false;

                    @Override
                    public void run() {
                        while (!done) {
                            switch (state) {
                                case STATE_IDLE :
                                    // An idle sound keeps looping here until requestStart sets the
                                    // flag; a state of -1 matches no case and also just loops.
                                    if (startRequested == true) {
                                        startRequested = false;
                                        state = STATE_STARTING;
                                    }
                                    break;
                                case STATE_STARTING :
                                    state = Sound.STATE_PLAYING;
                                    volume = 1.0f;
                                    try {
                                        // If starting fails, including on a null player, the state
                                        // becomes released and the next pass frees the sound.
                                        player.setVolume(volume, volume);
                                        player.seekTo(0);
                                        player.start();
                                    } catch (Exception e) {
                                        // 再生できなかった音は解放する
                                        Logger.logError(TAG, "start Exception " + resourceName);
                                        state = STATE_RELEASED;
                                        break;
                                    }
                                    done = true;
                                    break;
                                case STATE_FADINGOUT :
                                    // Volume falls by 0.1 per pass with a 4 ms sleep, so a fade
                                    // from 1.0 takes about ten passes, roughly 40 ms.
                                    volume -= volumeStep;
                                    if (volume > 0.0f) {
                                        try {
                                            player.setVolume(volume, volume);
                                        } catch (NullPointerException e) {
                                            state = STATE_RELEASED;
                                        } catch (Exception e) {
                                        }
                                        try {
                                            Thread.sleep(4);
                                        } catch (InterruptedException e) {
                                        }
                                    } else {
                                        volume = 0.0f;
                                        try {
                                            player.setVolume(volume, volume);
                                        } catch (Exception e) {
                                        }
                                        state = STATE_RELEASED;
                                    }
                                    break;
                                case STATE_RELEASED :
                                    // onFinished frees the player and posts the type, so list
                                    // cleanup happens on the handler's thread, not here.
                                    onFinished();
                                    done = true;
                                    break;
                            }
                        }
                        // Cleared after the loop so that a later fadeOut or stop can start a fresh
                        // worker.
                        threadRunning = false;
                    }
                };
                thread.start();
            }
        }
    }
}
