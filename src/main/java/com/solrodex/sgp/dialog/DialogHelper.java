/*
 * Shows message dialogs for an activity. Every public variant funnels into showCustomDialog,
 * supplying an OK label, OK and Cancel labels, or caller-chosen labels plus an optional custom
 * view. The resulting dialogs are not cancelable, their buttons are centered, and their width is
 * set to 60% of the display after showing. One ButtonClickListener, which may be null, serves
 * every button. Failures while building are printed, and the method returns the dialog created so
 * far, or null.
 */
package com.solrodex.sgp.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.solrodex.sgp.log.Logger;

/**
 * ダイアログ表示ヘルパー
 */
public class DialogHelper {
    private static final String TAG = DialogHelper.class.getSimpleName();

    /**
     * OKボタンのみのメッセージ表示ダイアログを表示する(タイトルなし)
     * @param activity ダイアログを表示するアクティビティ
     * @param message 表示するメッセージ
     * @return AlertDialogクラスのインスタンス
     */
    public static AlertDialog showMessage(final Activity activity, String message) {
        return showTitledMessage(activity, message, null);
    }

    /**
     * OKボタンのみのタイトル付きメッセージダイアログ表示
     * @param activity ダイアログを表示するアクティビティ
     * @param message 表示するメッセージ
     * @param title 表示するタイトル。nullを渡した場合はタイトルなし。
     */
    public static AlertDialog showTitledMessage(final Activity activity, String message,
                                                String title) {
        // android.R.string.ok is a framework string, so the label follows the device language.
        return showButtons(activity, null, message, title,
                new String[]{
                        activity.getApplicationContext().getResources().getString(
                                android.R.string.ok),
                });
    }

    /**
     * ユーザがOKボタンを押下した時にリスナーを呼び戻すメッセージダイアログを表示する(タイトルなし)
     * @param activity ダイアログを表示するアクティビティ
     * @param listener OKボタン押下の時に呼ばれるリスナー
     * @param message 表示するメッセージ
     */
    public static AlertDialog showMessageWithListener(final Activity activity,
                                                      ButtonClickListener listener, String message) {
        // A null listener is accepted; the OK button then only closes the dialog.
        return showTitledMessageWithListener(activity, listener, message, null);
    }

    /**
     * OKボタンを押下した時に呼び戻されるリスナーを持つタイトル付きメッセージダイアログ表示
     * @param activity ダイアログを表示するアクティビティ
     * @param listener OKボタン押下の時に呼ばれるリスナー
     * @param message 表示するメッセージ
     * @param title 表示するタイトル。nullを渡した場合はタイトルなし。
     */
    public static AlertDialog showTitledMessageWithListener(final Activity activity,
                                                            ButtonClickListener listener,
                                                            String message, String title) {
        return showButtons(activity, listener, message, title,
                new String[]{
                        activity.getApplicationContext().getResources().getString(
                                android.R.string.ok),
                });
    }

    /**
     * OK/キャンセルボタンのメッセージダイアログ表示(タイトルなし)
     * @param activity ダイアログを表示するアクティビティ
     * @param listener OK/キャンセルのボタン押下の時に呼ばれるリスナー
     * @param message 表示するメッセージ
     */
    public static void showConfirm(final Activity activity, ButtonClickListener listener,
                                   String message) {
        // The confirm variants return nothing, so callers get no handle to dismiss the dialog
        // themselves.
        showTitledConfirm(activity, listener, message, null);
    }

    /**
     * OK/キャンセルボタンのメッセージダイアログ表示
     * @param activity ダイアログを表示するアクティビティ
     * @param listener OK/キャンセルのボタン押下の時に呼ばれるリスナー
     * @param message 表示するメッセージ
     * @param title 表示するタイトル。nullを渡した場合はタイトルなし。
     */
    public static void showTitledConfirm(final Activity activity,
                                         ButtonClickListener listener, String message,
                                         String title) {
        // OK is the positive button and Cancel the negative, so the listener receives
        // DialogInterface.BUTTON_POSITIVE (-1) or BUTTON_NEGATIVE (-2).
        showButtons(activity, listener, message, title,
                new String[]{
                        activity.getApplicationContext().getResources().getString(
                                android.R.string.ok),
                        activity.getApplicationContext().getResources().getString(
                                android.R.string.cancel),
                });
    }

    /**
     * ボタンおよびタイトルをカスタマイズしたメッセージダイアログの表示<br>
     * buttons[0]       ポジティブボタン<br>
     * buttons[1]       ネガティブボタン<br>
     * buttons[2]       ニュートラルボタン<br>
     * @param activity ダイアログを表示するアクティビティ
     * @param listener ボタン押下の時に呼ばれるリスナー
     * @param message 表示するメッセージ
     * @param title 表示するタイトル。nullを渡した場合はタイトルなし。
     * @param buttons ボタンラベル
     * @return AlertDialogクラスのインスタンス
     */
    public static AlertDialog showButtons(final Activity activity,
                                          ButtonClickListener listener, String message,
                                          String title, String[] buttons) {
        // No custom view is passed here, so a null message makes showCustomDialog return null
        // without showing anything.
        return showCustomDialog(activity, listener, message, title, buttons, null);
    }

    /**
     * ボタン、タイトル、カスタムビューをカスタマイズしたメッセージダイアログの表示<br>
     * buttons[0]       ポジティブボタン<br>
     * buttons[1]       ネガティブボタン<br>
     * buttons[2]       ニュートラルボタン<br>
     * @param activity ダイアログを表示するアクティビティ
     * @param listener ボタン押下の時に呼ばれるリスナー
     * @param message 表示するメッセージ
     * @param title 表示するタイトル。nullを渡した場合はタイトルなし。
     * @param buttons ボタンラベル
     * @param view ダイアログに表示するビュー
     * @return AlertDialogクラスのインスタンス
     */
    public static AlertDialog showCustomDialog(final Activity activity,
                                               final ButtonClickListener listener,
                                               String message, String title,
                                               String[] buttons, View view) {
        // The message is logged before any check, so it appears in the log even when no dialog
        // follows.
        Logger.logInfo(TAG, "showDialog message = " + message);

        AlertDialog dialog = null;
        if (message == null && view == null) {
            return(null);
        }
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            if(title != null) {
                builder.setTitle(title);
            }
            if(view != null) {
                // A view and a message can both be given; the dialog then shows both.
                builder.setView(view);
            }
            if(message != null) {
                builder.setMessage(message);
            }

            // A null array becomes a single OK button; an empty array makes buttons[0] throw, and
            // the catch then returns null.
            if(buttons == null) {
                buttons = new String[] {
                        activity.getApplicationContext().getResources().getString(
                                android.R.string.ok)
                };
            }
            // ボタン設定
            builder.setPositiveButton(buttons[0], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // All three button handlers make the same null check and pass the framework's
                    // which value through unchanged.
                    if (listener != null) {
                        listener.onClick(which);
                    }
                }
            });
            // Labels past the third are ignored, since an AlertDialog has only positive, negative
            // and neutral slots.
            if(buttons.length > 1) {
                builder.setNegativeButton(buttons[1], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onClick(which);
                        }
                    }
                });
            }
            if(buttons.length > 2) {
                builder.setNeutralButton(buttons[2], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onClick(which);
                        }
                    }
                });
            }
            // ボタン以外は、反応しない
            builder.setCancelable(false);
            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            // From here on the dialog is already visible; if the layout changes below throw, the
            // catch still returns it, just without centering or resizing.
            dialog.show();
            // ボタンを中央に寄せる
            LinearLayout linearLayout = (LinearLayout)
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).getParent();
            // The cast assumes the button's parent is a LinearLayout; any other parent throws into
            // the catch, and the dialog stays as shown.
            linearLayout.setGravity(Gravity.CENTER);
            // ダイアログの横幅を画面幅の6割にする
            DisplayMetrics displayMetrics = new DisplayMetrics();
            android.view.Display display = activity.getWindowManager().getDefaultDisplay();
            display.getMetrics(displayMetrics);
            int targetWidth = displayMetrics.widthPixels;
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            // For example, a display 1080 pixels wide gives a 648-pixel dialog; the int cast drops
            // any fraction.
            params.width = (int) (targetWidth * 0.6);
            dialog.getWindow().setAttributes(params);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return dialog;
    }

    /**
     * which is the framework's code for the pressed button: -1 positive, -2 negative, -3 neutral.
     */
    public interface ButtonClickListener {
        public abstract void onClick(int which);
    }
}
