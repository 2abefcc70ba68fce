package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;
import android.webkit.ValueCallback;

import com.uzmap.pkg.uzcore.UZWebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Stand-in for the APICloud app engine's call context: the script's JSON options of one call
 * (read with the opt methods) and the script's callback, which success answers with JSON text.
 */
public class UZModuleContext extends JSONObject {
    private final UZWebView mWebView;
    private ValueCallback<String> mCallback;

    public UZModuleContext(String options, UZWebView webView, ValueCallback<String> callback) throws JSONException {
        super(options);
        mWebView = webView;
        mCallback = callback;
    }

    /**
     * Maps fs:// to the app's files folder and widget:// to its widget folder; other paths stay.
     */
    public String makeRealPath(String path) {
        Context context = mWebView.getContext();
        if (path != null && path.startsWith("fs://")) {
            return new File(context.getFilesDir(), path.substring(5)).getPath();
        }
        if (path != null && path.startsWith("widget://")) {
            return new File(context.getDir("widget", Context.MODE_PRIVATE), path.substring(9)).getPath();
        }
        return path;
    }

    /** Hands ret to the script's callback; with delete true the callback is not called again. */
    public void success(JSONObject ret, boolean delete) {
        if (mCallback != null) {
            mCallback.onReceiveValue(ret.toString());
        }
        if (delete) {
            mCallback = null;
        }
    }
}
