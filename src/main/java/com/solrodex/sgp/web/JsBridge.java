/*
 * Exposes sound controls to page JavaScript through its @JavascriptInterface methods. Its
 * unannotated methods give host Java code sound lifecycle, clipboard, ad event, movie and video ad
 * calls. It is built from an SgpBaseActivity and takes its sound manager from the SgpApplication
 * once, at construction. releaseSound drops that manager, after which only the null-checked
 * methods stay usable.
 */
package com.solrodex.sgp.web;

import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.webkit.JavascriptInterface;

import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.activity.SgpBaseActivity;
import com.solrodex.sgp.activity.SgpMovieActivity;
import com.solrodex.sgp.common.SoundManager;
import com.solrodex.sgp.log.Logger;

public class JsBridge {

    private static final String TAG = JsBridge.class.getSimpleName();
    private SgpApplication app = null;
	
	private SgpBaseActivity activity = null;
    private SoundManager soundManager = null;
	
	public JsBridge(SgpBaseActivity activity) {
		this.activity = activity;
		// The sound manager is fetched only when the application object is present; otherwise it
		// stays null.
		this.app = (SgpApplication)this.activity.getApplication();
		if (app != null) {
			if (soundManager == null) {
				soundManager = app.getSoundManager(this.activity);
			}
		}
	}

    @JavascriptInterface
    public void registAccount() {
        //do nothing.
    }

    @JavascriptInterface
    public void changeAccount() {
        //do nothing.
    }

	@JavascriptInterface
    public boolean getSound() {
    	// Returns true when sound is on.
    	return !soundManager.isSoundOff(activity);
    }
    
	@JavascriptInterface
	public boolean setSound(boolean isSoundOn) {
		return soundManager.setSoundEnabled(activity, isSoundOn, true);
	}

	@JavascriptInterface
	public void playBgm(String name) {
        Logger.logDebug(TAG, "playBgm name = " + name);
		soundManager.playBgm(name, true);
	}

	@JavascriptInterface
	public void playBgm(String name, boolean isLoop) {
        Logger.logDebug(TAG, "playBgm name = " + name + " isLoop = " + isLoop);
		soundManager.playBgm(name, isLoop);
	}

	@JavascriptInterface
	public void stopBgm() {
       Logger.logDebug(TAG, "stopBgm()");
		soundManager.stopBgm();
	}

	@JavascriptInterface
	public void playSe(String name) {
		if( soundManager != null ) {
            // Only for app ID "96" is the current sound effect stopped before a new one starts, so
            // effects do not overlap.
            if (activity.getAppId().equals("96")) {
            	stopSe();
            }
			soundManager.playSe(name);
		}
	}
	
	@JavascriptInterface
	public void stopSe() {
		if( soundManager != null ) {
			soundManager.stopSe();
		}
	}

    /**
     * Pause and resume act only on the background music and do nothing once the sound manager is
     * released.
     */
    public void pauseSound() {
        if( soundManager != null ) {
            soundManager.pauseBgm();
        }
    }
    
    public void resumeSound() {
        if( soundManager != null ) {
            soundManager.resumeBgm();
        }
    }
    
    public void releaseSound() {
        // After this, the field is null: a second call throws NullPointerException, and the
        // null-checked methods become no-ops.
        soundManager.stopAll();
        soundManager = null;
    }
    
    public void copyToClipboard(String message) {
        Logger.logDebug(TAG, "toClipboard message " + message);
        // The clipboard text is replaced with the message.
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setText(message);
    }

    /**********************
	 * 広告
	 *********************
	 */

	  public void sendAdjustTutorialClearEvent() {
		  // The Adjust events carry the user's auth code; the Facebook events do not.
		  app.getAdManager().sendAdjustTutorialClearEvent(app.getAuthCode());
	  }

	  public void sendFacebookTutorialEndEvent() {
		  app.getAdManager().sendFacebookTutorialEndEvent();
	  }

    public void sendFacebookLevelEvent(String level) {
        app.getAdManager().sendFacebookLevelEvent(level);
    }

    public void sendAdjustCustomEvent(String eventToken) {
        app.getAdManager().sendAdjustCustomEvent(eventToken, app.getAuthCode());
    }

    /**
     ***************************
     * ムービープレーヤー制御
     ***************************
     *
     */

    //ムービープレーヤー起動
    public void openMovie(String playFile) {
        Intent intent = new Intent(activity.getApplication(), SgpMovieActivity.class);
    	// The movie screen comes back to this page when it ends.
    	intent.putExtra(SgpMovieActivity.INTENT_KEY_REQUEST_CODE, SgpMovieActivity.REQUEST_CODE_VALUE_CALL_MENU_LIST);
        // A null or whitespace-only file name is left out of the intent, so SgpMovieActivity gets
        // no play file extra.
        if(playFile!=null && playFile.trim().length()>0){
            intent.putExtra(SgpMovieActivity.INTENT_KEY_PLAY_FILE, playFile);
        }
    	activity.startActivity(intent);
    }


    /***************************************************
     * 動画広告
     ***************************************************
     *
     */
    public void loadVideoAd(String zoneId) {
        // Video ad calls are skipped when the application has no video ad manager.
        if (app.getVideoAdManager() != null) {
            app.getVideoAdManager().loadPlacements(zoneId);
        }

    }

    public void prepareVideoAd(String zoneId) {
        // zoneId must hold at least four ':'-separated parts, for example "a:b:c:d" becomes
        // validateAdr("a","b","c","d"). "a:b" or "a:b:c:" gives fewer parts, because split drops
        // trailing empties, so the index error is logged and nothing is called. Parts after the
        // fourth are ignored.
        if (app.getVideoAdManager() != null) {
            try {
                //パラメータは「:」区切りで4つ
                String[] params = zoneId.split(":");
                app.getVideoAdManager().validateAdr(params[0],
                        params[1],
                        params[2],
                        params[3]);
            } catch (ArrayIndexOutOfBoundsException e) {
                Logger.logException(e, TAG, "adm_valid Exeption / param: "+e.getMessage()+" / "+zoneId);
            }
        }
    }

    public void showVideoAd (String zoneId) {
        // Splits zoneId the same way as prepareVideoAd; fewer than four parts is logged and no ad
        // is shown.
        if (app.getVideoAdManager() != null) {
            try {
                //パラメータは「:」区切りで4つ
                String[] params = zoneId.split(":");
                app.getVideoAdManager().showAd(params[0],
                        params[1],
                        params[2],
                        params[3]);
            } catch (ArrayIndexOutOfBoundsException e) {
                Logger.logException(e, TAG, "adm_show Exeption / param: "+e.getMessage()+" / "+zoneId);
            }
        }
    }
}
