/*
 * Description view shown by SgpSplashActivity ahead of the storage write permission request.
 * showAfterDelay adds this fragment over the activity's content a second later and then sets the
 * activity's tap flag. A tap on the description requests WRITE_EXTERNAL_STORAGE with the stored
 * request code, clearing the flag first so repeated taps send one request.
 */
package com.solrodex.sgp.dialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrodex.sgp.AppResourceIds;
import com.solrodex.sgp.activity.SgpSplashActivity;
import com.solrodex.sgp.appinfo.AppInfo;

/**
 * 許可ダイアログ説明画面
 */
@SuppressLint("ValidFragment")
public class PermissionDescriptionFragment extends DialogFragment {
    static String TAG = PermissionDescriptionFragment.class.getSimpleName();

    /**
     * Used only by showAfterDelay; an instance made by the no-argument constructor holds null here
     * and cannot be shown that way.
     */
    final SgpSplashActivity activity;
    /**
     * Passed to requestPermissions so the result callback can tell this request apart; a restored
     * instance has 0.
     */
    final int requestCode;

    /**
     * The framework's constructor, used when it restores the fragment. The splash started again
     * shows a new description over the restored one.
     */
    public PermissionDescriptionFragment() {
        this(null, 0);
    }

    @SuppressLint("ValidFragment")
    public PermissionDescriptionFragment(SgpSplashActivity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(AppResourceIds.LayoutIds.sgp_permission_description_layout,
                container, false);
        view.findViewById(AppResourceIds.ViewIds.permission_description_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity the fragment is attached to now, also for a restored fragment.
                final SgpSplashActivity activity = (SgpSplashActivity) getActivity();
                // Clearing the flag before the request makes further taps do nothing until the
                // flag is set true again.
                if (AppInfo.isMarshmallowOrLater() && activity.getCanTapPermissionDialog()) {
                    activity.setCanTapPermissionDialog(false);

                    activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                }
            }
        });
        return view;
    }

    /**
     * 1秒後に本ダイアログを表示する
     */
    @SuppressLint("NewApi")
    public void showAfterDelay() {
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one; the add runs 1000 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
                // フラグメントを開く遷移 (4097)
                fragmentTransaction.setTransition(4097);
                // addToBackStack lets back remove the fragment, and commitAllowingStateLoss lets
                // the delayed add go through even after the activity has saved its state, at the
                // risk that the add is not restored.
                fragmentTransaction.add(android.R.id.content, PermissionDescriptionFragment.this).addToBackStack(null).commitAllowingStateLoss();
                activity.setCanTapPermissionDialog(true);
            }
        }, 1000);
    }
}
