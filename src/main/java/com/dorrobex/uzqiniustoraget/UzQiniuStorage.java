/*
 * Bridges script calls to the Qiniu Android upload SDK. `configUploader` must run first: it builds
 * the shared `UploadOptions` and an `UploadManager` for the chosen zone, and `start` does nothing
 * until then. `addEventListener` stores one listener context, which receives progress and
 * completion events through `callBack`. `cancel` sets a flag that the options' cancellation signal
 * reads while an upload runs, and `start` clears it again. Every upload shares these fields, the
 * one listener and one result object.
 */
package com.dorrobex.uzqiniustoraget;

import com.qiniu.android.common.Zone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UzQiniuStorage extends UZModule {
    private UploadManager mUploadManager;
    private UploadOptions mUploadOptions;
    private UZModuleContext mListener;
    private JSONObject mResult;
    private JSONObject mErr;
    private boolean mIsCancel;

    public UzQiniuStorage(UZWebView webView) {
        super(webView);
    }

    public void jsmethod_configUploader(UZModuleContext moduleContext) {
        Map<String, String> params = new HashMap<String, String>();
        JSONObject jParams = moduleContext.optJSONObject("params");
        if (null != jParams) {
            // Each param value is copied as a string via `optString`; without `params` the map
            // stays empty.
            Iterator<String> it = jParams.keys();
            while (it.hasNext()) {
                String key = it.next();
                params.put(key, jParams.optString(key));
            }
        }
        String mimeType = moduleContext.optString("mimeType");
        boolean checkCrc = moduleContext.optBoolean("checkCrc");
        mUploadOptions = new UploadOptions(
                params,
                mimeType,
                checkCrc,
                new UpProgressHandler() {
                    // Progress from the SDK is forwarded unchanged as an "uploading" event.
                    @Override
                    public void progress(String key, double percent) {
                        callBack("uploading", key, percent, null);
                    }
                },
                new UpCancellationSignal() {
                    @Override
                    public boolean isCancelled() {
                        // The SDK polls this during an upload, so the latest `cancel` or `start`
                        // call decides the answer.
                        return mIsCancel;
                    }
                });
        // Only "z1", "z2" and "na0" pick another zone; anything else, including a missing value,
        // uses `zone0`.
        String zone = moduleContext.optString("zone", "z0");
        Zone z;
        if (zone.equals("z1")) {
            z = Zone.zone1;
        } else if (zone.equals("z2")) {
            z = Zone.zone2;
        } else if (zone.equals("na0")) {
            z = Zone.zoneNa0;
        } else {
            z = Zone.zone0;
        }
        Configuration configuration = new Configuration.Builder().zone(z).build();
        mUploadManager = new UploadManager(configuration);
    }

    public void jsmethod_start(final UZModuleContext moduleContext) {
        if (null != mUploadManager) {
            // Clearing the flag keeps an earlier `cancel` from stopping this new upload.
            mIsCancel = false;
            String path = moduleContext.makeRealPath(moduleContext.optString("path"));
            String key = moduleContext.optString("key");
            String token = moduleContext.optString("token");
            mUploadManager.put(
                    path,
                    key,
                    token,
                    new UpCompletionHandler() {
                        @Override
                        public void complete(String key, ResponseInfo info, JSONObject response) {
                            // Completion passes percent 0, which `callBack` ignores for
                            // "complete"; the response body is not forwarded.
                            callBack("complete", key, 0, info);
                        }
                    },
                    mUploadOptions
            );
        }
    }

    public void jsmethod_cancel(UZModuleContext moduleContext) {
        mIsCancel = true;
    }

    public void jsmethod_addEventListener(UZModuleContext moduleContext) {
        // Registering a listener resets the result and error objects; only the last registered
        // context receives events.
        mResult = new JSONObject();
        mErr = new JSONObject();
        mListener = moduleContext;
    }

    private void callBack(String eventType, String key, double percent, ResponseInfo info) {
        // A non-null listener implies `mResult` and `mErr` exist, since `addEventListener` sets
        // all three together.
        if (null != mListener) {
            try {
                mResult.put("eventType", eventType);
                mResult.put("key", key);
                if (eventType.equals("complete")) {
                    if (mResult.has("percent")) {
                        // A "percent" left over from progress events is dropped so the completion
                        // result carries only its own fields.
                        mResult.remove("percent");
                    }
                    mResult.put("statusCode", info.statusCode);
                    mResult.put("reqId", info.reqId);
                    mResult.put("xlog", info.xlog);
                    mResult.put("xvia", info.xvia);
                    mResult.put("host", info.host);
                    mResult.put("ip", info.ip);
                    mResult.put("duration", info.duration);
                    mResult.put("id", info.id);
                    mResult.put("timeStamp", info.timeStamp);
                    mResult.put("canceled", info.isCancelled());
                    mResult.put("ok", info.isOK());
                    mResult.put("broken", info.isNetworkBroken());
                    mResult.put("notQiniu", info.isNotQiniu());
                    // The error object is placed before its fields are set. The result holds that
                    // same object, so `code` and `domain` are present when `success` sends it.
                    mResult.put("error", mErr);

                    mErr.put("code", info.statusCode);
                    mErr.put("domain", info.error);
                } else {
                    // After a completion, progress starts a new result, so the completion fields
                    // of the earlier upload do not stay in it.
                    if (mResult.has("statusCode")) {
                        mResult = new JSONObject().put("eventType", eventType).put("key", key);
                    }
                    mResult.put("percent", percent);
                }
                // The same `mResult` object is sent for every event and changed in place between
                // them.
                mListener.success(mResult, false);
            } catch (JSONException e) {
                // On `JSONException` the event is only printed and not delivered.
                e.printStackTrace();
            }
        }
    }
}
