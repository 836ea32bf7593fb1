/*
 * Stand-in (stubs/): the QQ share SDK's entry point. It hands the share to the QQ app as a plain text
 * send when that app is installed, and otherwise answers the listener with an error, as the SDK does
 * when QQ is absent.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.connect.share.QQShare;

public class Tencent {
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    public static final int ERROR_QQ_NOT_INSTALLED = -6;

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setPackage(QQ_PACKAGE)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, params.getString(QQShare.SHARE_TO_QQ_TITLE))
                .putExtra(Intent.EXTRA_TEXT, params.getString(QQShare.SHARE_TO_QQ_TITLE) + "\n"
                        + params.getString(QQShare.SHARE_TO_QQ_SUMMARY, "") + "\n"
                        + params.getString(QQShare.SHARE_TO_QQ_TARGET_URL));
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            if (listener != null) listener.onError(new UiError(ERROR_QQ_NOT_INSTALLED, "QQ is not installed", null));
            return;
        }
        try {
            activity.startActivity(intent);
        } catch (RuntimeException e) {
            if (listener != null) listener.onError(new UiError(ERROR_QQ_NOT_INSTALLED, e.getMessage(), null));
            return;
        }
        // This stub reports success as soon as the share intent starts, unlike the QQ SDK, which
        // reports the result only after QQ returns and the result is passed back through
        // onActivityResult.
        if (listener != null) listener.onComplete(null);
    }
}
