/*
 * Shows a two-button AlertDialog on the given Activity. It turns each DialogInterface click into a
 * View.OnClickListener call, so the caller handles the choice as an ordinary view click.
 */
package com.evtatro.android_independent_video_sdk.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * Asks before a download on the mobile network. Each button hands its own view to its listener.
 */
public class CellularDialog {

    public static void show(Activity activity, final View.OnClickListener onConfirm, final View.OnClickListener onCancel) {
        new AlertDialog.Builder(activity)
                .setMessage("当前为移动网络，下载将消耗流量，是否继续下载？")
                .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The DialogInterface here is the AlertDialog the builder made, and which
                        // is the positive-button constant that getButton accepts, so the listener
                        // receives the button's view.
                        onConfirm.onClick(((AlertDialog) dialog).getButton(which));
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same adaptation for the negative button.
                        onCancel.onClick(((AlertDialog) dialog).getButton(which));
                    }
                })
                .show();
    }
}
