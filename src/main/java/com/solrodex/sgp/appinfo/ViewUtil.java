/*
 * Null-tolerant helpers that detach drawables and click listeners from a view tree, hide a view,
 * or blank a text view and remove it from its parent.
 */
package com.solrodex.sgp.appinfo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * View の表示・開放ヘルパー (null を渡しても何もしない)
 */
public class ViewUtil {

    /** 画面終了時にViewが持つ画像やリスナーを開放する */
    public static void releaseView(View view) {
        if (view == null) {
            return;
        }
        // Clears the references the view holds; the view itself stays attached to its parent.
        view.setBackground(null);
        view.setOnClickListener(null);
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Recurses depth-first into every child, so one call on the root releases the whole
            // tree.
            for (int i = 0; i < group.getChildCount(); i++) {
                releaseView(group.getChildAt(i));
            }
        }
    }

    public static void hide(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /** テキストを消して親から外す */
    public static void cleanTextView(TextView view) {
        if (view == null) {
            return;
        }
        view.setText("");
        // Removed only when the parent is a ViewGroup; otherwise the text is just cleared.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
