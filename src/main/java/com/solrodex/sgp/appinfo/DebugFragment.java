/*
 * Builds one read-only text panel, created in code without a layout, showing the app ID, the SVNO
 * value, version, term ID, warning device value, screen size and heap use. The text is gathered
 * once in onCreateView, so it shows values from when the view was created.
 */
package com.solrodex.sgp.appinfo;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.common.SgpResource;

import java.util.Locale;

/**
 * Analyze メニューで表示するデバッグパネル。アプリと端末の状態を表示する。
 */
public class DebugFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(getActivity());
        // Alpha 0xCC leaves the black background partly see-through over the content beneath.
        view.setBackgroundColor(Color.argb(0xCC, 0, 0, 0));
        view.setTextColor(Color.WHITE);
        view.setPadding(16, 16, 16, 16);
        view.setText(buildText());
        return view;
    }

    private String buildText() {
        // The cast assumes the application class is SgpApplication; any other throws
        // ClassCastException.
        SgpApplication app = (SgpApplication) getActivity().getApplication();
        SgpResource res = app.getResource();
        AppInfo appInfo = AppInfo.getInstance(getActivity());
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Runtime runtime = Runtime.getRuntime();
        // Heap in use is total minus free, in KB; maxMemory gives the heap limit.
        long usedKb = (runtime.totalMemory() - runtime.freeMemory()) / 1024;
        // Locale.US keeps the decimal point a dot, so a density of 2 prints as 2.00 on every
        // device.
        return String.format(Locale.US,
                "APPID %s  SVNO %d\nversion %s (build %d)\nterm %s\nwarning device %s\nscreen %dx%d density %.2f\nmemory %d KB / %d KB",
                res.getResourceString("APPID"), res.getSvno(),
                appInfo.getVersionName(), appInfo.getVersionCode(),
                app.getTermId(), app.getWarningDevice(),
                metrics.widthPixels, metrics.heightPixels, metrics.density,
                usedKb, runtime.maxMemory() / 1024);
    }
}
