/*
 * Connects the app's CAS interface to an Android MediaCas plugin: commands, EMMs and ECMs from
 * callers go to the plugin, and plugin callbacks come in on a private handler thread, where they
 * become CasEvent notifications. Provisioning and licensing run as a loop: the plugin raises a
 * request event, the request goes out over HTTP, and the download callback passes the server's
 * answer back to the plugin with sendEvent. Provisioning state and license state are fields shared
 * between caller threads and the callback thread. License readiness is pushed to every registered
 * session, and each session holds back its latest ECM until the license is ready. Opening a
 * session is serialized through a lock and a single opening-session slot, which the plugin's
 * session-id event clears. init blocks its caller until provisioning completes or its HTTP
 * exchange fails.
 */
package com.zenvarel.jcas.vendor.widevine;

import android.content.Context;
import android.icu.text.SimpleDateFormat;
import android.media.MediaCas;
import android.media.MediaCasException;
import android.media.tv.TvInputManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenvarel.jcas.CasEvent;
import com.zenvarel.jcas.CasWrapper;
import com.zenvarel.jcas.dtvcommon.configuration.DtvConfig;
import com.zenvarel.jcas.sipsi.mpeg.Cat;
import com.zenvarel.jcas.sipsi.mpeg.Pmt;
import com.zenvarel.jcas.vendor.utils.HttpDownload;
import com.zenvarel.jcas.vendor.utils.UrlRequest;
import com.zenvarel.jcas.vendor.utils.Utils;

import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to its own MediaCas instance. The plugin callbacks below run on the handler thread made
 * in the constructor, while the public commands run on caller threads.
 */
public class WidevineCasWrapper extends CasWrapper implements android.media.MediaCas.EventListener {
    public  static final String TAG = "WidevineWrapper";
    private static final boolean DEBUG = false;

    protected static final String VENDOR_NAME = "widevine";

    /**
     * Base of the provisioning request URL. The key is appended after a slash, then the plugin's
     * signed request; see the individualization case in onEvent. setConfiguration replaces it when
     * a configuration string is given.
     */
    private String mProvisionUrl = "https://www.googleapis.com/certificateprovisioning/v1/devicecertificates";/* http request url */

    /**
     * Appended as is after the provisioning URL. It carries its own query start, so the signed
     * request is added after it with an ampersand.
     */
    private String mProvisionKey = "create?key=YOUR_API_KEY";/* http request key */
    private String mLicenseUrl   = "https://proxy.uat.widevine.com/proxy";/* http request url */
    /**
     * Set by the plugin's renewal-URL event. While it is null, renewal requests go to mLicenseUrl.
     */
    private String mLicenseRenewalUrl;
	/**
	 * Raw text attached to each later license and renewal request. It is set by the vendor command
	 * in sendCommand or by setConfiguration.
	 */
	private String mAdditionalUserData;

    /**
     * Set on the completion path under mLockProvisioning. init waits on that lock while this is
     * false.
     */
    private boolean mProvisioned = false;
    /**
     * Last readiness value pushed to the sessions. New sessions start from it, and provision skips
     * the plugin call while it is true and the string is non-empty.
     */
    private boolean mLicenseReady = false;
    private HandlerThread mMediaCasHandlerThread;
	
    private MediaCas mMediaCas;
    /**
     * Copy-on-write, so the callback thread can iterate it in setLicenseReady and
     * findWidevineSession while callers add and remove sessions.
     */
    private final List<WidevineSession> mSessions;
    /**
     * Wait and notify object for init and the provisioning completion or failure paths.
     */
    private final Object mLockProvisioning;
    /**
     * Guards mOpeningSession. openSession callers wait on it for the slot to free up.
     */
    private final Object mLockSessionOpening;
    /**
     * The one session whose open is in progress. It is set under mLockSessionOpening and cleared
     * by the session-id event or by a failed open.
     */
    private WidevineSession mOpeningSession;

    /**
     * Throws the unsupported-CAS exception when no plugin handles caSystemId, and stops its
     * handler thread first.
     */
    public WidevineCasWrapper(Context context,
                              int caSystemId,
                              String configuration,
                              String tvInputServiceSessionId,
                              int priorityHint)
            throws MediaCasException.UnsupportedCasException {
        super(context, caSystemId, configuration, tvInputServiceSessionId, priorityHint);
        setConfiguration();
        // The thread is started before MediaCas is created so that its looper exists for the
        // listener handler. If creation fails, the thread is quit so it does not outlive the
        // failed constructor.
        mMediaCasHandlerThread = new HandlerThread("widevine-cas-wrapper");
        mMediaCasHandlerThread.start();
        try {
            mMediaCas = new MediaCas(caSystemId);
        } catch (MediaCasException.UnsupportedCasException e) {
            mMediaCasHandlerThread.quit();
            throw e;
        }
        Handler handler = new Handler(mMediaCasHandlerThread.getLooper());
        // Binding the listener to this handler delivers every plugin callback on the wrapper's own
        // thread, not on the caller's.
        mMediaCas.setEventListener(this, handler);
        mLockProvisioning = new Object();
        mLockSessionOpening = new Object();
        mSessions = new CopyOnWriteArrayList<>();
    }

    @Override
    public void init(Bundle sessionResourceHandle) throws MediaCasException {
        // Provisioning starts and is waited for under the same lock that the completion event and
        // a failed provisioning response notify, so the caller sleeps until one of them arrives.
        synchronized (mLockProvisioning) {
            if (!isProvisioned()) {
                // An empty string never takes the license-ready shortcut in provision, so this
                // call always reaches the plugin.
                provision("");
                // A single wait with no loop: the first notifyAll on the lock ends it, whether
                // provisioning succeeded or not. An interrupt also ends it, after the trace is
                // printed.
                try {mLockProvisioning.wait();} catch (InterruptedException e) {e.printStackTrace();}
            }
        }
    }

    @Override
    public void sendCommand(int event, int arg, byte[] data) throws MediaCasException {
        // vendor command carrying additional user data for license requests
        if (event == C.ProjectEvent.ADDITIONAL_USERDATA
            && data != null)
        {
            // Decoded as UTF-8 and kept here instead of being forwarded. With null data, the
            // command falls through and goes to the plugin like any other event.
            String strData = new String(data, StandardCharsets.UTF_8);
            storeAdditionalUserdata(strData);
        } else if (mMediaCas != null) {
            mMediaCas.sendEvent(event, arg, data);
        } else {
            throw new IllegalStateException("MediaCas not created");
        }
    }

    private void storeAdditionalUserdata(String strData) {
        mAdditionalUserData = strData;
    }

    @Override
    public void close() {
        if (mMediaCasHandlerThread != null) {
            // The handler thread is quit before the plugin is closed, so no queued callback runs
            // against a closing plugin.
            mMediaCasHandlerThread.quit();
            mMediaCasHandlerThread = null;
        }
        if (mMediaCas != null) {
            mMediaCas.close();
            // With the field null, each later forwarding method throws IllegalStateException
            // instead of calling a closed plugin.
            mMediaCas = null;
        }
    }

    @Override
    public void provision(String provisionString) throws MediaCasException {
        if (mMediaCas != null) {
            // A non-empty provisioning string is dropped while a license is ready. A null or empty
            // string, as init sends, is always forwarded.
            if (provisionString != null && !provisionString.isEmpty() && mLicenseReady) {
                Log.d(TAG, "license has been ready");
                return;
            }
            mMediaCas.provision(provisionString);
        } else {
            throw new IllegalStateException("MediaCas not created");
        }
    }

    @Override
    public void refreshEntitlements(int refreshType, byte[] refreshData) throws MediaCasException {
        if (mMediaCas != null) {
            mMediaCas.refreshEntitlements(refreshType, refreshData);
        } else {
            throw new IllegalStateException("MediaCas not created");
        }
    }

    @Override
    public void setPrivateData(byte[] data) throws MediaCasException {
        if (mMediaCas != null) {
            mMediaCas.setPrivateData(data);
        } else {
            throw new IllegalStateException("MediaCas not created");
        }
    }

    @Override
    public void updateCat(Cat cat) {
        // empty - widevine does not use info from cat
    }

    @Override
    public void updatePmt(Pmt pmt) {
        // empty - widevine does not use info from pmt
    }

    @Override
    public void updateChannelUri(Uri uri) {
        Log.d(TAG, "updateChannelUri : " + uri);
    }

    @Override
    public void processEmm(byte[] emm, int id) throws MediaCasException {
        if (mMediaCas != null) {
            // The id argument is not used; the whole array goes to the plugin.
            mMediaCas.processEmm(emm);
        } else {
            throw new IllegalStateException("MediaCas not created");
        }
    }

    @Override
    public void processEmm(byte[] emm, int offset, int length) throws MediaCasException {
        if (mMediaCas != null) {
            mMediaCas.processEmm(emm, offset, length);
        } else {
            throw new IllegalStateException("MediaCas not created");
        }
    }

    @Override
    public Session openSession(int sessionUsage, int scramblingMode) throws MediaCasException {
        if (mMediaCas != null) {
            WidevineSession session;
            synchronized (mLockSessionOpening) {
                // Only one session may be opening at a time. The plugin reports the session id
                // with the global 3000 event, which names no session, so it is applied to
                // whichever session mOpeningSession holds. A second opener must wait until that
                // event clears the field. The field is claimed under the same lock, so two openers
                // cannot both pass the loop.
                boolean interrupted = false;
                while (mOpeningSession != null) {
                    try {
                        mLockSessionOpening.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        interrupted = true;
                    }
                }
                // The loop keeps waiting after an interrupt. The flag is restored only once the
                // slot is free, so the caller still sees the interrupt afterwards.
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                // The session starts from the current license readiness, so an ECM that arrives
                // before any later license event is either processed at once or held back.
                session = new WidevineSession(mLicenseReady);
                // Registered before the plugin call, so setLicenseReady reaches it even while the
                // open is in progress.
                mSessions.add(session);
                mOpeningSession = session;
            }
            MediaCas.Session mediaCasSession;
            try {
                // Called outside the lock, so the plugin's session-id event, which takes the same
                // lock on the callback thread, can run while this call is in progress.
                mediaCasSession = mMediaCas.openSession(sessionUsage, scramblingMode);
            } catch (MediaCasException | RuntimeException e) {
                // No 3000 event follows a failed open: unregister the session and release the
                // next opener here.
                mSessions.remove(session);
                synchronized (mLockSessionOpening) {
                    mOpeningSession = null;
                    mLockSessionOpening.notifyAll();
                }
                throw e;
            }
            // The MediaCas session is attached only after the open returns. Until then
            // getSessionId on this session throws.
            session.setMediaCasSession(mediaCasSession);
            byte[] sessionId = session.getSessionId();
            String strSessionId = Base64.encodeToString(sessionId, Base64.NO_WRAP);
            // Announces the new session's id to the session's own listeners under the sessionId
            // key: Base64 text without line breaks, plus the raw bytes.
            session.notifyCasEvent(new CasEvent.ProviderEvent(getChannelId(),
                    CasEvent.PROVIDER_EVENT_TYPE_UNKNOWN, KEY_SESSION_ID, strSessionId, sessionId));
            return session;
        } else {
            throw new IllegalStateException("MediaCas not created");
        }
    }

    @Override
    public Session openSession() throws MediaCasException {
        // Same one-opener gate and failure handling as the two-argument overload, but no
        // session-id event goes to the session's listeners after the open.
        if (mMediaCas != null) {
            WidevineSession session;
            synchronized (mLockSessionOpening) {
                boolean interrupted = false;
                while (mOpeningSession != null) {
                    try {
                        mLockSessionOpening.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        interrupted = true;
                    }
                }
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                session = new WidevineSession(mLicenseReady);
                mSessions.add(session);
                mOpeningSession = session;
            }
            MediaCas.Session mediaCasSession;
            try {
                mediaCasSession = mMediaCas.openSession();
            } catch (MediaCasException | RuntimeException e) {
                mSessions.remove(session);
                synchronized (mLockSessionOpening) {
                    mOpeningSession = null;
                    mLockSessionOpening.notifyAll();
                }
                throw e;
            }
            session.setMediaCasSession(mediaCasSession);
            return session;
        } else {
            throw new IllegalStateException("MediaCas not created");
        }
    }

    @Override
    public void onEvent(@NonNull MediaCas mediaCas, int event, int ext, byte[] data) {
        int id;
        switch (event) {
            case C.Event.CAS_ERROR: // CAS error
            // A general error and a parental-control denial are reported the same way; the
            // extension carries the plugin status code.
            case C.Event.ACCESS_DENIED_BY_PARENTAL_CONTROL:
                // An error event may come without a payload.
                Log.w(TAG, String.format("CAS_ERROR: %d, %s", ext,
                        data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP)));
                if (ext != C.Status.UNKNOWN_EVENT) { // 16: plugin error "unknown event"
                    // Any other status becomes a status error with the unknown-CAS reason, plus a
                    // provider status event carrying the status name.
                    notifyErrorEvent(ext, TvInputManager.VIDEO_UNAVAILABLE_REASON_CAS_UNKNOWN);
                }else {
                    Log.d(TAG, "UNKNOWN_EVENT received");
                }
                break;
            case C.Event.INDIVIDUALIZATION_REQUEST: { // individualization request
                id = CasEvent.PROVIDER_EVENT_TYPE_PROVISION_STATUS;
                String key = CasEvent.ProviderEvent.eventToString(id);
                // A request with no data, or with no provisioning URL or key, reports request fail
                // and starts no download.
                if (data != null && mProvisionUrl != null && mProvisionKey != null) {
                    Log.i(TAG, "individualization request");
                    // Example: with URL U, key K and plugin data R decoded as UTF-8, the request
                    // becomes U/K&signedRequest=R, with R appended as is.
                    String request_url = mProvisionUrl + "/" + mProvisionKey
                                         + "&signedRequest=" + fromUtf8Bytes(data);
                    UrlRequest request = new UrlRequest(request_url);
                    HttpDownload.HttpDownloadCallback callback = new WidevineHttpDownloadCallback(C.Event.INDIVIDUALIZATION_RESPONSE);
                    HttpDownload httpDownload = new HttpDownload(request, callback);
                    // Provisioning is marked false, and setCasReady receives false, before the
                    // download starts, so the later completion event counts as a new completion.
                    setProvisioned(false);
                    // The answer comes back through WidevineHttpDownloadCallback, which forwards
                    // it to the plugin as the individualization response event.
                    httpDownload.executeRequest();
                    notifyCasEvent(new CasEvent.ProviderEvent(getChannelId(), id, key, "requesting"));
                }else {
                    Log.e(TAG, "individualization request data is null");
                    notifyCasEvent(new CasEvent.ProviderEvent(getChannelId(), id, key, "request fail"));
                }
                break;
            }
            case C.Event.INDIVIDUALIZATION_COMPLETE: // individualization complete
                synchronized (mLockProvisioning) {
                    // Only the first completion flips the state and sends the complete status. A
                    // repeated completion still notifies, so a waiting init is released.
                    if (!mProvisioned) {
                        setProvisioned(true);
                        mLockProvisioning.notifyAll();
                        Log.i(TAG, "individualization complete");
                        id = CasEvent.PROVIDER_EVENT_TYPE_PROVISION_STATUS;
                        String key = CasEvent.ProviderEvent.eventToString(id);
                        String status = "complete";
                        notifyCasEvent(new CasEvent.ProviderEvent(getChannelId(), id, key, status));
                    } else {
                        Log.i(TAG, "already provisioned");
                        mLockProvisioning.notifyAll();
                    }
                }
                break;
            case C.Event.LICENSE_REQUEST: // license request
                // Without data or a license URL, only a request fail status is sent.
                if (data != null && mLicenseUrl != null) {
                    Log.i(TAG, "license request");
                    // Readiness is dropped for the wrapper and every session before the request,
                    // so ECMs that arrive meanwhile are held in the sessions.
                    setLicenseReady(false);
                    UrlRequest request = new UrlRequest(mLicenseUrl, data);
                    if (mAdditionalUserData != null) {
                        request.setAdditionalUserdata(mAdditionalUserData);
                    }
                    HttpDownload.HttpDownloadCallback callback = new WidevineHttpDownloadCallback(C.Event.LICENSE_RESPONSE);
                    HttpDownload httpDownload = new HttpDownload(request, callback);
                    httpDownload.executeRequest();
                    notifyLicenseStatus("requesting");
                }else {
                    Log.e(TAG, "license request data or licenseUrl is null");
                    notifyLicenseStatus("request fail");
                }
                break;
            case C.Event.LICENSE_RENEWAL_REQUEST: // license renewal request
                if (data != null && (mLicenseUrl != null || mLicenseRenewalUrl != null)) {
                    Log.i(TAG, "license renewal request");
                    setLicenseReady(false);
                    UrlRequest request;
                    // The renewal URL from the plugin takes priority; otherwise the normal license
                    // URL is used.
                    if (mLicenseRenewalUrl != null) {
                        request = new UrlRequest(mLicenseRenewalUrl, data);
                    } else {
                        request = new UrlRequest(mLicenseUrl, data);
                    }
                    if (mAdditionalUserData != null) {
                        request.setAdditionalUserdata(mAdditionalUserData);
                    }
                    HttpDownload.HttpDownloadCallback callback = new WidevineHttpDownloadCallback(C.Event.LICENSE_RENEWAL_RESPONSE);
                    HttpDownload httpDownload = new HttpDownload(request, callback);
                    httpDownload.executeRequest();
                    notifyLicenseStatus("renewal request");
                }else {
                    Log.e(TAG, "license renewal request data or licenseUrl is null");
                    notifyLicenseStatus("renewal request fail");
                }
                break;
            case C.Event.LICENSE_RENEWAL_URL: // license renewal server url
                if (data != null) {
                    // Decoded with the platform default charset, unlike the UTF-8 decoding in
                    // sendCommand.
                    mLicenseRenewalUrl = new String(data);
                    Log.i(TAG, String.format("renewal url: %s", mLicenseRenewalUrl));
                }else {
                    Log.e(TAG, "license renewal url data is null");
                }
                break;
            case C.Event.LICENSE_CAS_READY: // license ready
                Log.i(TAG, "license ready");
                // The status is sent before readiness is set. Setting readiness replays any ECM
                // that each session held meanwhile.
                notifyLicenseStatus("ready");
                setLicenseReady(true);
                break;
            case C.Event.LICENSE_CAS_RENEWAL_READY: // license renewed
                Log.i(TAG, "renewal license ready");
                notifyLicenseStatus("renewal ready");
                setLicenseReady(true);
                break;
            case C.Event.LICENSE_REMOVED: // license removed
                notifyLicenseStatus("removed");
                setLicenseReady(false);
                break;
            case C.Event.LICENSE_ID_ASSIGNED: // license id assigned
                // License id bytes are decoded with the default charset and sent under the
                // licenseId key.
                if (data != null) {
                    String licenseId = new String(data);
                    Log.i(TAG, "license id assigned licenseId: " + licenseId);
                    notifyCasEvent(new CasEvent.ProviderEvent(getChannelId(), CasEvent.PROVIDER_EVENT_TYPE_UNKNOWN, KEY_LICENSE_ID, licenseId));
                }else {
                    Log.e(TAG, "license id assigned data is null");
                }
                break;

            case C.Event.LICENSE_NEW_EXPIRY_TIME: // license new expiry time
                if(data != null) {
                    // The payload is read as an 8-byte little-endian count of seconds. For
                    // example, 90 becomes a Date of 90000 milliseconds. Zero is reported as never.
                    ByteBuffer wrapped = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                    long second = wrapped.getLong();
                    String expiryTime = "never";
                    if (second != 0) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
                        Date date = new Date(second*1000);
                        expiryTime = dateFormat.format(date);
                        Log.i(TAG,"license expiry time: " + expiryTime + ", second: " + second);
                    }
                    notifyCasEvent(new CasEvent.ProviderEvent(getChannelId(), CasEvent.PROVIDER_EVENT_TYPE_UNKNOWN, KEY_LICENSE_EXPIRY_TIME, expiryTime));
                }else {
                    Log.e(TAG,"LICENSE_NEW_EXPIRY_TIME data is null");
                }
                break;

            case C.Event.MULTI_CONTENT_LICENSE_INFO: // multi content license info
                if (data != null) {
                    // Passed on as text under its own key; group license info below is handled the
                    // same way.
                    String mcLicenseInfo = new String(data);
                    notifyCasEvent(new CasEvent.ProviderEvent(getChannelId(), CasEvent.PROVIDER_EVENT_TYPE_UNKNOWN, KEY_MULTI_CONTENT_LICENSE_INFO, mcLicenseInfo));
                }else {
                    Log.e(TAG,"MULTI_CONTENT_LICENSE_INFO data is null");
                }
                break;

            case C.Event.GROUP_LICENSE_INFO: // group license info
                if (data != null) {
                    String grLicenseInfo = new String(data);
                    notifyCasEvent(new CasEvent.ProviderEvent(getChannelId(), CasEvent.PROVIDER_EVENT_TYPE_UNKNOWN, KEY_GROUP_LICENSE_INFO, grLicenseInfo));
                }else {
                    Log.e(TAG,"GROUP_LICENSE_INFO data is null");
                }
                break;

            case C.Event.LICENSE_ENTITLEMENT_PERIOD_UPDATE_REQUEST: // license entitlement period update request
                if(data != null) {
                    String enPeUpdateRequest = new String(data);
                }else {
                    Log.e(TAG,"LICENSE_ENTITLEMENT_PERIOD_UPDATE_REQUEST data is null");
                }
                break;

            case C.Event.LICENSE_ENTITLEMENT_PERIOD_UPDATED: // license entitlement period updated
                if(data != null) {
                    String enPeUpdated = new String(data);
                }else {
                    Log.e(TAG,"LICENSE_ENTITLEMENT_PERIOD_UPDATED data is null");
                }
                break;

            case C.Event.CAS_SESSION_ID: // session id assigned: release callers waiting in openSession
                if (mOpeningSession != null) {
                    mOpeningSession.onSessionIdAssigned(ext);
                }
                synchronized (mLockSessionOpening) {
                    // The slot is cleared under the lock and all waiters are woken, so only one
                    // blocked openSession claims the slot next; the others loop back to waiting.
                    mOpeningSession = null;
                    mLockSessionOpening.notifyAll();
                }
                break;

            case C.Event.UNIQUE_ID: // unique id
                if (data != null) {
                    // The unique id is sent as Base64 without line breaks.
                    String uniqueId = Base64.encodeToString(data, Base64.NO_WRAP);
                    notifyCasEvent(new CasEvent.ProviderEvent(getChannelId(), CasEvent.PROVIDER_EVENT_TYPE_UNKNOWN, KEY_UNIQUE_ID, uniqueId));
                }else {
                    Log.e(TAG, "unique id data is null");
                }
                break;

            case C.Event.LICENSE_EXPIRED: // license expired
                // Sends a license error status, then the expired license status, and turns
                // readiness off, so later ECMs are held instead of processed.
                notifyErrorEvent(C.Status.CAS_LICENSE_ERROR, TvInputManager.VIDEO_UNAVAILABLE_REASON_CAS_LICENSE_EXPIRED);
                notifyLicenseStatus("expired");
                setLicenseReady(false);
                break;

            case C.Event.ECHO: // echo request
                Log.i(TAG,"get echo");
                id = CasEvent.PROVIDER_EVENT_TYPE_TEST;
                String key = CasEvent.ProviderEvent.eventToString(id);
                String status = "echo";
                notifyCasEvent(new CasEvent.ProviderEvent(getChannelId(), id, key, status));
                break;

            case C.Event.WV_CAS_PLUGIN_VERSION: // plugin version
                // The version bytes are decoded with the default charset and sent as a
                // plugin-version provider event.
                if (data != null) {
                    String version = new String(data);
                    id = CasEvent.PROVIDER_EVENT_TYPE_PLUGIN_VERSION;
                    String key2 = CasEvent.ProviderEvent.eventToString(id);
                    notifyCasEvent(new CasEvent.ProviderEvent(getChannelId(), id, key2, version));
                }else {
                    Log.e(TAG, "plugin version data is null");
                }
                break;

            case C.Event.FINGERPRINTING_INFO: // fingerprint
                id = CasEvent.PROVIDER_EVENT_TYPE_FINGERPRINT;
                // Without data, nothing is reported and no error is logged; blocking info below
                // does the same.
                if (data != null) {
                    String strFp = Base64.encodeToString(data, Base64.NO_WRAP);
                    String key2 = CasEvent.ProviderEvent.eventToString(id);
                    notifyCasEvent(new CasEvent.ProviderEvent(getChannelId(), id, key2, strFp));
                }
                break;

            case C.Event.SERVICE_BLOCKING_INFO: // blocking info
                if (data != null) {
                    String blockingInfo = Base64.encodeToString(data, Base64.NO_WRAP);
                    notifyCasEvent(new CasEvent.ProviderEvent(getChannelId(), CasEvent.PROVIDER_EVENT_TYPE_UNKNOWN, KEY_BLOCKING_INFO, blockingInfo));
                }
                break;

            default:
                Log.w(TAG, "unhandled event: " + event);
                break;
        }
    }

    @Override
    public void onSessionEvent(@NonNull MediaCas mediaCas,
                               @NonNull MediaCas.Session session,
                               int event,
                               int ext,
                               @Nullable byte[] data) {
        int id;
        // Events for a session not found in mSessions, including one whose open has not returned
        // yet, are logged and dropped.
        WidevineSession widevineSession = findWidevineSession(session);
        if (widevineSession == null) {
            Log.e(TAG,"onSessionEvent - can't find widevine session");
            return;
        }
        switch(event) {
            case C.Event.CAS_ERROR: // CAS error
            case C.Event.ACCESS_DENIED_BY_PARENTAL_CONTROL:
                id = CasEvent.PROVIDER_EVENT_TYPE_SESSION_STATUS;
                String key = CasEvent.ProviderEvent.eventToString(id);
                // Sends the name of the extension status code together with the session id, on the
                // session's own listeners.
                widevineSession.notifyCasEvent(new CasEvent.ProviderEvent(-1/*ignore channelId at ProviderEvent*/, id, key, C.Status.toString(ext), widevineSession.getSessionId()));
                break;

            case C.Event.SESSION_FINGERPRINTING_INFO: // session fingerprint
                // The data-carrying session events below each return early on a null payload after
                // a warning.
                if (data == null) {
                    Log.w(TAG, event+ " data is null");
                    return;
                }
                id = CasEvent.PROVIDER_EVENT_TYPE_FINGERPRINT;
                String strFp = Base64.encodeToString(data, Base64.NO_WRAP);
                String key2 = CasEvent.ProviderEvent.eventToString(id);
                widevineSession.notifyCasEvent(new CasEvent.ProviderEvent(getChannelId(), id, key2, strFp, widevineSession.getSessionId()));
                break;

            case C.Event.AGE_RESTRICTION_UPDATED: // ATSC specific event: content rating
                if (data == null) {
                    Log.w(TAG, event+ " data is null");
                    return;
                }
                int ecmAge;
                // A single byte is read unsigned, so 0xFF gives 255. Longer payloads go through
                // byteArrayToInt; for example, 00 00 00 12 gives 18.
                if (data.length == 1) {
                    ecmAge = (data[0] & 0xFF);
                } else {
                    ecmAge = byteArrayToInt(data);
                }
                Log.i(TAG, "Update ecmAge to " + ecmAge);
                widevineSession.notifyCasEvent(new CasEvent.ContentRatingEvent(getChannelId(), ecmAge));
                break;

            case C.Event.SESSION_SERVICE_BLOCKING_INFO: // session blocking info
                if (data == null) {
                    Log.w(TAG, event + " data is null");
                    return;
                }
                String blockingInfo = Base64.encodeToString(data, Base64.NO_WRAP);
                widevineSession.notifyCasEvent(new CasEvent.ProviderEvent(getChannelId(), CasEvent.PROVIDER_EVENT_TYPE_UNKNOWN, KEY_SESSION_BLOCKING_INFO, blockingInfo, widevineSession.getSessionId()));
                break;

            case C.Event.ECHO: // echo request
                id = CasEvent.PROVIDER_EVENT_TYPE_SESSION_TEST;
                Log.i(TAG,"get session ECHO - SessionId: " + Base64.encodeToString(session.getSessionId(), Base64.NO_WRAP));
                String key3 = CasEvent.ProviderEvent.eventToString(id);
                String status2 = "echo";
                widevineSession.notifyCasEvent(new CasEvent.ProviderEvent(getChannelId(), id, key3, status2, widevineSession.getSessionId()));
                break;
        default:
            Log.w(TAG, "undefined session event: " + event);
            break;
        }
    }

    @Override
    public void onPluginStatusUpdate(@NonNull MediaCas mediaCas, int status, int arg) {
        int id;
        String key;
        String name;
        switch (status) {
            case MediaCas.PLUGIN_STATUS_PHYSICAL_MODULE_CHANGED:
                name = "physical_module_changed";
                break;
            case MediaCas.PLUGIN_STATUS_SESSION_NUMBER_CHANGED:
                name = "session_number_changed";
                break;
            default:
                // Any other plugin status is still reported, under the unknownStatus name.
                name = "unknownStatus";
                break;
        }
        Log.i(TAG, "onPluginStatusUpdate status: " + status + ", arg: " + arg);
        // The value is a JSON object with one member named after the status. For example, a
        // session-number change with arg 3 becomes {"session_number_changed":3}.
        JSONObject root = new JSONObject();
        try {
            root.put(name, arg);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        String value = root.toString();
        id = CasEvent.PROVIDER_EVENT_TYPE_PLUGIN_STATUS;
        key = CasEvent.ProviderEvent.eventToString(id);
        notifyCasEvent(new CasEvent.ProviderEvent(-1/*PLUGIN_STATUS is not related with channel*/, id, key, value));
    }

    @Override
    public void onResourceLost(@NonNull MediaCas mediaCas) {
        Log.w(TAG, "onResourceLost");
        // Reported as a status error with the unknown-CAS reason, plus the resource-lost status
        // name.
        notifyErrorEvent(C.Status.CAS_RESOURCE_LOST, TvInputManager.VIDEO_UNAVAILABLE_REASON_CAS_UNKNOWN);
    }

    // http request
    public class WidevineHttpDownloadCallback implements HttpDownload.HttpDownloadCallback {
        /**
         * Response event code to send back to the plugin. It also selects the name used in failure
         * keys.
         */
        int event;
        public WidevineHttpDownloadCallback(int event) { this.event = event; }

        private String getRequestName() {
            if (event == C.Event.INDIVIDUALIZATION_RESPONSE)
                return "Individual_request";
            else if (event == C.Event.LICENSE_RESPONSE)
                return "license_request";
            else if (event == C.Event.LICENSE_RENEWAL_RESPONSE)
                return "license_renewal_request";
            else
                return "unknown_event";
        }

        @Override
        public void httpDownloadCB(int responseCode, byte[] response) {
            // Success needs HTTP 200 and a non-empty body. Any other code, or an empty body with
            // 200, takes the failure path.
            if (responseCode == HttpURLConnection.HTTP_OK
                    && response != null && response.length > 0) {
                try {
                    Log.i(TAG, "data receive complete" + " event: " + String.valueOf(event));
                    // Read once into a local, so a concurrent close that nulls the field cannot
                    // act between the check and the call.
                    MediaCas mediaCas = mMediaCas;
                    if (mediaCas == null) {
                        throw new IllegalStateException("MediaCas not created");
                    }
                    // The server body goes back to the plugin as this callback's response event,
                    // with arg 0.
                    mediaCas.sendEvent(event, 0, response);
                } catch (MediaCasException | IllegalStateException e) {
                    e.printStackTrace();
                    // A provisioning response that cannot be delivered still wakes init, which
                    // would otherwise wait for a completion event that will not come.
                    if (event == C.Event.INDIVIDUALIZATION_RESPONSE) {
                        synchronized (mLockProvisioning) {
                            mLockProvisioning.notifyAll();
                        }
                    }
                }
            } else {
                Log.e(TAG, "httpDownloadCB fail" + " event: " + String.valueOf(event));
                int id = CasEvent.PROVIDER_EVENT_TYPE_UNKNOWN;
                // Example: a license request answered with 404 gives the key
                // license_request_responseCode_404.
                String key = getRequestName() + String.format(Locale.getDefault(), "_responseCode_%d", responseCode);
                notifyCasEvent(new CasEvent.ProviderEvent(getChannelId(), id, key, "httpDownloadCB error"));
                // As on the delivery failure above, a failed provisioning download releases a
                // waiting init without setting the provisioned state.
                if (event == C.Event.INDIVIDUALIZATION_RESPONSE) {
                    synchronized (mLockProvisioning) {
                        mLockProvisioning.notifyAll();
                    }
                }
            }
        }
    }

    private String fromUtf8Bytes(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private boolean isProvisioned() {
        // Logs which way the check went, then returns the flag unchanged.
        if(mProvisioned)
            Log.i(TAG,"provisioning already complete");
        else Log.i(TAG, "need provisioning");
        return mProvisioned;
    }

    private void setProvisioned(boolean ready) {
        // Keeps the local flag and the base class's ready state in step.
        mProvisioned = ready;
        setCasReady(ready);
    }

    private void setLicenseReady(boolean ready) {
        mLicenseReady = ready;
        // Pushed to every registered session, including one still opening. On true, each session
        // may replay its held ECM.
        for (WidevineSession session : mSessions) {
            session.setLicenseReady(ready);
        }
    }

    private String makeKeyName(int eventType) {
        return CasEvent.ProviderEvent.eventToString(eventType);
    }

    public int byteArrayToInt(byte[] data){
        // Reads the first four bytes as a big-endian int, the ByteBuffer default.
        ByteBuffer buffer = ByteBuffer.wrap(data);
        return buffer.getInt();
    }

    private static final String KEY_SESSION_ID = "sessionId";
    private static final String KEY_LICENSE_ID = "licenseId";
    private static final String KEY_UNIQUE_ID = "uniqueId";
    private static final String KEY_LICENSE_EXPIRY_TIME = "license_expiry_time";
    private static final String KEY_MULTI_CONTENT_LICENSE_INFO = "multi_content_license_info";
    private static final String KEY_GROUP_LICENSE_INFO = "group_license_info";
    private static final String KEY_BLOCKING_INFO = "blocking_info";
    private static final String KEY_SESSION_BLOCKING_INFO = "session_blocking_info";
    private void notifyErrorEvent(int casError, int errorReason) {
        Log.i(TAG,"notifyErrorEvent channel id: " + getChannelId());
        int id;
        // NO_ERROR gives a valid status with reason 0; any other code gives an error status with
        // the given TV input reason. Both paths then send a provider status event with the code's
        // name.
        if (casError == C.Status.NO_ERROR) {
            notifyCasEvent(new CasEvent.StatusEvent(getChannelId(), CasEvent.STATUS_VALID, 0));
        } else {
            /* error event: */
            notifyCasEvent(new CasEvent.StatusEvent(getChannelId(), CasEvent.STATUS_ERROR, errorReason));
        }
        id = CasEvent.PROVIDER_EVENT_TYPE_STATUS;
        String key = CasEvent.ProviderEvent.eventToString(id);
        String status = C.Status.toString(casError);
        notifyCasEvent(new CasEvent.ProviderEvent(-1/*ignore channelId at ProviderEvent*/, id, key, status));
    }

    private void notifyLicenseStatus(String licenseStatus) {
        // License status events carry only the status text, with channel -1.
        int id = CasEvent.PROVIDER_EVENT_TYPE_LICENSE_STATUS;
        String key = CasEvent.ProviderEvent.eventToString(id);
        notifyCasEvent(new CasEvent.ProviderEvent(-1/*ignore channelId at ProviderEvent*/, id, key, licenseStatus));
    }

    private WidevineSession findWidevineSession(MediaCas.Session session) {
        for (WidevineSession widevineSession : mSessions) {
            // getMediaCasSession() is null for a session still inside openSession, so the event's
            // own session is the one compared; such a session is not matched.
            if (session.equals(widevineSession.getMediaCasSession())) {
                return widevineSession;
            }
        }
        return null;
    }

    private void setConfiguration() {
        // With no configuration string, only the license URL is chosen. The shared DtvConfig value
        // is used unless it is null or default; then the system property is read, and the built-in
        // value applies if that returns null. The provisioning URL and key keep their field
        // values.
        if (mConfig == null) {
            Log.w(TAG, "configuration string is null");
            /* use vendor.media.wvcas.license_server as default widevine license server. */
            if (DtvConfig.get().cas.licenseUrl == null || DtvConfig.get().cas.licenseUrl.equals("default")) {
                mLicenseUrl = Utils.getPropString("getprop vendor.media.wvcas.license_server");
                if (mLicenseUrl == null) {
                    mLicenseUrl = "https://proxy.uat.widevine.com/proxy";
                }
                Log.i(TAG, "Config mLicenseUrl: " + mLicenseUrl);
            } else {
                mLicenseUrl = DtvConfig.get().cas.licenseUrl;
            }
            return;
        }
        // A configuration string first resets all three endpoints, so JSON that names only some
        // keys gets the built-in values for the rest.
        mProvisionUrl = "https://www.googleapis.com/certificateprovisioning/v1/devicecertificates";
        mProvisionKey = "create?key=YOUR_API_KEY";
        mLicenseUrl = "https://proxy.uat.widevine.com/proxy";

        JSONObject configJson;
        try {
            // Text that is not a JSON object leaves those defaults in place.
            configJson = new JSONObject(mConfig);
        } catch (JSONException e) {
            Log.w(TAG, "jObject is null - use default url");
            return;
        }
        // Each key is optional, and a lookup that throws keeps the default.
        if (configJson.has("provision_url")) {
            try {
                mProvisionUrl = configJson.getString("provision_url");
            } catch (JSONException e) {
                Log.w(TAG, "provision_url is null - use default url");
            }
        }
        if (configJson.has("provision_key")) {
            try {
                mProvisionKey = configJson.getString("provision_key");
            } catch (JSONException e) {
                Log.w(TAG, "provision_key is null - use default key");
            }
        }
        if (configJson.has("license_url")) {
            try {
                mLicenseUrl = configJson.getString("license_url");
            } catch (JSONException e) {
                Log.w(TAG, "license_url is null - use default key");
            }
        }
        if (configJson.has("additional_userdata")) {
            storeAdditionalUserdata(mConfig);
        }
    }

    /**
     * Wraps one MediaCas.Session. ECMs given through the single-array processEcm are held while
     * the license is not ready and replayed once it becomes ready.
     */
    class WidevineSession extends Session {
        private MediaCas.Session mSession;
        /**
         * Only the latest held ECM is kept. A newer one replaces it, and a successful processEcm
         * clears it.
         */
        private byte[] mEcm;
        private boolean mLicenseReady;

        public WidevineSession(boolean licenseReady) {
            super();
            mLicenseReady = licenseReady;
            mEcm = null;
        }

        public void close() {
            // Listeners get a clear-session event first. The session then leaves mSessions, so it
            // gets no more license changes, and then the plugin session is closed. The id is read
            // first, so the MediaCas session must already be set.
            notifyCasEvent(new CasEvent.ProviderEvent(
                    -1/*ignore channelId*/, CasEvent.PROVIDER_EVENT_TYPE_CLEAR_SESSION,
                    null, null, getSessionId()));
            mSessions.remove(this);
            if (mSession != null) {
                mSession.close();
                mSession = null;
            }
        }

        @Override
        public byte[] getSessionId() {
            // The id comes from the plugin session, so it exists only after openSession has
            // attached it.
            if (mSession != null) {
                return mSession.getSessionId();
            }
            throw new IllegalStateException("session not created");
        }

        public void onSessionIdAssigned(int id) {
            // Marks the session ready once the plugin reports its id; the int id is only logged.
            setSessionReady(true);
            Log.i(TAG, "session Ready session Id from wv: " + id);
        }

        /**
         * Synchronized with processEcm, so an ECM stored while the license is not ready is
         * replayed here once it becomes ready.
         */
        public synchronized void setLicenseReady(boolean ready) {
            mLicenseReady = ready;
            if (mLicenseReady && mEcm != null) {
                try {
                    // A replay failure is reported to this session's listeners as an exception
                    // event, not thrown, because this runs from the wrapper's callback thread.
                    processEcm(mEcm);
                } catch (MediaCasException | IllegalStateException e) {
                    e.printStackTrace();
                    this.notifyCasEvent(
                            CasEvent.createException(WidevineCasWrapper.this.getChannelId(), e));
                }
            }
        }

        @Override
        public synchronized void processEcm(byte[] ecm) throws MediaCasException {
            if (mSession != null) {
                if (mLicenseReady) {
                    mSession.processEcm(ecm);
                    // mEcm is cleared only after the plugin accepts the ECM, so a throwing call
                    // leaves a replayed ECM stored.
                    mEcm = null;
                } else {
                    Log.i(TAG, "license not ready - store ecm data");
                    mEcm = ecm;
                }
            } else {
                throw new IllegalStateException("session not created");
            }
        }

        @Override
        public void processEcm(int ecmPid, byte[] ecm, int id) throws MediaCasException {
            // This overload is logged and ignored; nothing reaches the plugin.
            Log.e(TAG, "widevine does not support this method");
        }

        @Override
        public void processEcm(byte[] ecm, int offset, int len) throws MediaCasException {
            if (mSession != null) {
                // Unlike the single-array overload, this one ignores license readiness and passes
                // the slice straight to the plugin.
                mSession.processEcm(ecm, offset, len);
            } else {
                throw new IllegalStateException("session not created");
            }
        }

        public void sendSessionEvent(int event, int arg, byte[] data) throws MediaCasException {
            if (mSession != null) {
                mSession.sendSessionEvent(event, arg, data);
            } else {
                throw new IllegalStateException("session not created");
            }
        }

        @Override
        public void setPrivateData(byte[] data) throws MediaCasException {
            if (mSession != null) {
                mSession.setPrivateData(data);
            } else {
                throw new IllegalStateException("session not created");
            }
        }

        @Override
        public void sendSessionCommand(int event, int arg, byte[] data) throws MediaCasException {
            // Session commands go to the plugin unchanged, as session events.
            sendSessionEvent(event, arg, data);
        }

        @Override
        public MediaCas.Session getMediaCasSession() {
            return mSession;
        }

        public void setMediaCasSession(MediaCas.Session session) {
            // Set by openSession after the plugin returns. findWidevineSession matches plugin
            // events against this value.
            mSession = session;
        }
    }
}
