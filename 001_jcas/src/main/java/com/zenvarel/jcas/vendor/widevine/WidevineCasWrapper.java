/*
 * Wraps an Android MediaCas instance behind the CasWrapper interface. The constructor applies URL
 * settings and creates the CAS object with a private handler thread, and every plugin callback
 * arrives on that thread. Request events from the plugin become HTTP downloads, and each
 * download's callback passes the server reply back through sendEvent; status events become
 * CasEvent notifications. init blocks on mLockProvisioning until provisioning succeeds or fails.
 * openSession allows one native open at a time through mOpeningSession and mLockSessionOpening.
 * License readiness is pushed into each registered WidevineSession, which holds back its latest
 * ECM until a license is ready.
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
 * Registers itself as the MediaCas.EventListener, so onEvent, onSessionEvent, onPluginStatusUpdate
 * and onResourceLost all run on mMediaCasHandlerThread rather than on the caller's thread.
 */
public class WidevineCasWrapper extends CasWrapper implements MediaCas.EventListener {
    public static final String TAG = "WidevineWrapper";
    protected static final String VENDOR_NAME = "widevine";
    private static final boolean DEBUG = false;

    /**
     * Owns the looper for the listener callbacks. It is quit when construction fails and in close.
     */
    private HandlerThread mMediaCasHandlerThread;
    private MediaCas mMediaCas;
    /**
     * Written only through setProvisioned, which also updates the base class readiness. When the
     * completion event arrives it is read and set under mLockProvisioning, so a blocked init wakes
     * up.
     */
    private boolean mProvisioned = false;
    /**
     * A new WidevineSession starts from a copy of this value. setLicenseReady changes it together
     * with every registered session.
     */
    private boolean mLicenseReady = false;
    /**
     * The defaults for the provision URL, provision key and license URL are replaced by
     * setConfiguration during construction.
     */
    private String mProvisionUrl = "https://www.googleapis.com/certificateprovisioning/v1/devicecertificates";
    private String mProvisionKey = "create?key=YOUR_API_KEY";
    private String mLicenseUrl = "https://proxy.uat.widevine.com/proxy";
    /**
     * Learned from a LICENSE_RENEWAL_URL event. Once set, renewal requests go here instead of
     * mLicenseUrl.
     */
    private String mLicenseRenewalUrl; // license renewal url
    /**
     * Attached to license and renewal requests whenever it is non-null. It is set by sendCommand
     * or by setConfiguration.
     */
    private String mAdditionalUserData;
    /**
     * A copy-on-write list, so setLicenseReady and findWidevineSession can iterate on the handler
     * thread while other threads add or remove sessions.
     */
    private final List<WidevineSession> mSessions;
    /**
     * Non-null while a native open is in progress, and any other openSession caller waits. It is
     * cleared by the CAS_SESSION_ID event or by a failed open.
     */
    private WidevineSession mOpeningSession;
    /**
     * Monitor that init waits on. It is notified when provisioning completes, and when a
     * provisioning download or its delivery fails.
     */
    private final Object mLockProvisioning;
    /**
     * Guards mOpeningSession and wakes openSession callers waiting for the previous open to
     * finish.
     */
    private final Object mLockSessionOpening;

    /**
     * One callback is created per HTTP request. The event it holds is the response event sent back
     * to the plugin together with the downloaded body.
     */
    public class WidevineHttpDownloadCallback implements HttpDownload.HttpDownloadCallback {
        int event;
        public WidevineHttpDownloadCallback(int requestEvent) {
            event = requestEvent;
        }

        /**
         * Builds the prefix of the failure description. For example, a license download answered
         * with code 404 is reported as "license_request_responseCode_404".
         */
        private String getRequestName() {
            if(event == C.Event.INDIVIDUALIZATION_RESPONSE)
                return "Individual_request";
            if (event == C.Event.LICENSE_RESPONSE) {
                return  "license_request";
            }

            if (event == C.Event.LICENSE_RENEWAL_RESPONSE) {
                return  "license_renewal_request";
            }
            return "unknown_event";
        }
        @Override
        public void httpDownloadCB(int responseCode, byte[] recvData) {
            // Success needs code 200 and a non-empty body. A 200 with an empty body is treated as
            // a failure.
            if (responseCode == 200 && recvData != null && recvData.length > 0) {
                try {
                    Log.i(TAG, "data receive complete event: " + event);
                    // mMediaCas is null once the wrapper is closed; that is caught below.
                    MediaCas mediaCas = mMediaCas;
                    if (mediaCas == null) {
                        throw new IllegalStateException("MediaCas not created");
                    }
                    // Hands the body to the plugin unchanged, with arg 0. The plugin then reports
                    // the outcome through later onEvent calls, such as INDIVIDUALIZATION_COMPLETE.
                    mediaCas.sendEvent(event, 0, recvData);
                } catch (MediaCasException | IllegalStateException e) {
                    e.printStackTrace();
                    // When a provisioning response cannot be delivered, no completion event will
                    // come, so init is woken here instead.
                    if (event == C.Event.INDIVIDUALIZATION_RESPONSE) {
                        synchronized (mLockProvisioning) {
                            mLockProvisioning.notifyAll();
                        }
                    }
                }
            } else {
                Log.e(TAG, "httpDownloadCB fail event: " + event);
                // The failure is reported as an unknown-type provider event with the request name
                // and HTTP code as its status text.
                int eventType = CasEvent.PROVIDER_EVENT_TYPE_UNKNOWN;
                String statusDescr = getRequestName() + String.format(Locale.getDefault(), "_responseCode_%d", responseCode);
                notifyCasEvent(new CasEvent.ProviderEvent(getChannelId(), eventType, statusDescr, "httpDownloadCB error"));
                // Wakes init after a failed provisioning download for the same reason as the
                // delivery-failure path above.
                if (event == C.Event.INDIVIDUALIZATION_RESPONSE) {
                    synchronized (mLockProvisioning) {
                        mLockProvisioning.notifyAll();
                    }
                }
            }
        }
    }

    public WidevineCasWrapper(Context context, int caSystemId, String configuration, String tvInputServiceSessionId, int priorityHint) throws MediaCasException.UnsupportedCasException {
        // setConfiguration runs before the CAS object is created, so the URLs are settled before
        // any plugin event can request a download.
        super(context, caSystemId, configuration, tvInputServiceSessionId, priorityHint);
        setConfiguration();
        mMediaCasHandlerThread = new HandlerThread("widevine-cas-wrapper");
        mMediaCasHandlerThread.start();
        try {
            mMediaCas = new MediaCas(caSystemId); // throws UnsupportedCasException
        } catch (MediaCasException.UnsupportedCasException e) {
            // Stops the handler thread before rethrowing, so a CA system id the platform does not
            // support does not leave a running thread behind.
            mMediaCasHandlerThread.quit();
            throw e;
        }
        // Binding the handler to the dedicated looper is what moves every listener callback onto
        // that thread.
        Handler handler = new Handler(mMediaCasHandlerThread.getLooper());
        mMediaCas.setEventListener(this, handler);
        mLockProvisioning = new Object();
        mLockSessionOpening = new Object();
        mSessions = new CopyOnWriteArrayList<>();
    }

    @Override
    public void init(Bundle args) throws MediaCasException {
        synchronized (mLockProvisioning) {
            if(!isProvisioned()) {
                provision(""); // individual request
                try {
                    mLockProvisioning.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void sendCommand(int event, int arg, byte[] data) throws MediaCasException {
        // event 90000 carries additional user data for license requests
        if(event == C.ProjectEvent.ADDITIONAL_USERDATA && data != null) {
            String userdata = new String(data, StandardCharsets.UTF_8);
            storeAdditionalUserdata(userdata);
            return;
        }

        // Every other command goes to the plugin unchanged. After close this throws
        // IllegalStateException.
        if (mMediaCas != null) {
            mMediaCas.sendEvent(event, arg, data);
        } else {
            throw new IllegalStateException("MediaCas not created");
        }
    }

    /**
     * Replaces any earlier value. Only license and renewal requests built after this call carry
     * it.
     */
    private void storeAdditionalUserdata(String userdata) {
        mAdditionalUserData = userdata;
    }

    @Override
    public void close() {
        if (mMediaCasHandlerThread != null) {
            mMediaCasHandlerThread.quit();
            mMediaCasHandlerThread = null;
        }
        if (mMediaCas != null) {
            mMediaCas.close();
            mMediaCas = null;
        }
    }

    @Override
    public void provision(String provisionString) throws MediaCasException {
        if (mMediaCas != null) {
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
    public void updateCat(Cat cat) {}
    @Override
    public void updatePmt(Pmt pmt) {}
    @Override
    public void updateChannelUri(Uri uri) {
        Log.d(TAG, "updateChannelUri : " + uri);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void processEmm(byte[] data, int id) throws MediaCasException {
        if (mMediaCas != null) {
            mMediaCas.processEmm(data);
        } else {
            throw new IllegalStateException("MediaCas not created");
        }
    }

    @Override
    public void processEmm(byte[] data, int offset, int length) throws MediaCasException {
        if (mMediaCas != null) {
            mMediaCas.processEmm(data, offset, length);
        } else {
            throw new IllegalStateException("MediaCas not created");
        }
    }

    @Override
    public Session openSession(int sessionUsage, int scramblingMode) throws MediaCasException {
        if (mMediaCas != null) {
            WidevineSession session;
            synchronized (mLockSessionOpening) {
                boolean interrupted = false;
                while (mOpeningSession != null) {
                    // The check of mOpeningSession and its reassignment below share the lock, so
                    // two callers cannot both pass the loop.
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
                // The session starts from the wrapper's current license readiness, so an ECM
                // reaching it before the next readiness change is either processed or held.
                session = new WidevineSession(mLicenseReady);
                // Added before the native session exists; findWidevineSession compares
                // getMediaCasSession(), which is still null here, against the event's session.
                mSessions.add(session);
                mOpeningSession = session;
            }
            try {
                session.setMediaCasSession(mMediaCas.openSession(sessionUsage, scramblingMode));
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
            // The native session id is Base64-encoded and published to this session's listeners,
            // both as text and as raw bytes. getSessionId works here because setMediaCasSession
            // has already run.
            String sessionId = Base64.encodeToString(session.getSessionId(), Base64.NO_WRAP);
            session.notifyCasEvent(new CasEvent.ProviderEvent(getChannelId(), CasEvent.PROVIDER_EVENT_TYPE_UNKNOWN, "sessionId", sessionId, session.getSessionId()));
            return session;

        } else {
            throw new IllegalStateException("MediaCas not created");
        }
    }

    @Override
    public Session openSession() throws MediaCasException {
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
            try {
                session.setMediaCasSession(mMediaCas.openSession());
            } catch (MediaCasException | RuntimeException e) {
                mSessions.remove(session);
                synchronized (mLockSessionOpening) {
                    mOpeningSession = null;
                    mLockSessionOpening.notifyAll();
                }
                throw e;
            }
            return session;
        } else {
            throw new IllegalStateException("MediaCas not created");
        }
    }

    @Override
    public void onEvent(@NonNull MediaCas mediaCas, int event, int arg, byte[] data) {
        switch (event) {
            case C.Event.INDIVIDUALIZATION_REQUEST: { // individualization request
                if (data != null && mProvisionUrl != null && mProvisionKey != null) {
                    Log.i(TAG, "individualization request");
                    // The request data is read as UTF-8 and appended after the key. For example, a
                    // key of "create?key=abc" gives the provision URL, then
                    // "/create?key=abc&signedRequest=", then the text.
                    String requestUrl = mProvisionUrl + "/"
                            + mProvisionKey
                            + "&signedRequest="
                            + fromUtf8Bytes(data);
                    UrlRequest request = new UrlRequest(requestUrl);
                    WidevineHttpDownloadCallback downloadCB = new WidevineHttpDownloadCallback(C.Event.INDIVIDUALIZATION_RESPONSE);
                    HttpDownload httpDownload = new HttpDownload(request, downloadCB);

                    // Readiness is cleared before the download starts, so the wrapper reports not
                    // ready until INDIVIDUALIZATION_COMPLETE sets it again.
                    setProvisioned(false);
                    httpDownload.executeRequest();
                    notifyCasEvent(new CasEvent.ProviderEvent(getChannelId(), CasEvent.PROVIDER_EVENT_TYPE_PROVISION_STATUS, makeKeyName(CasEvent.PROVIDER_EVENT_TYPE_PROVISION_STATUS), "requesting"));
                } else {
                    Log.e(TAG, "individualization request data is null");
                    notifyCasEvent(new CasEvent.ProviderEvent(getChannelId(), CasEvent.PROVIDER_EVENT_TYPE_PROVISION_STATUS, makeKeyName(CasEvent.PROVIDER_EVENT_TYPE_PROVISION_STATUS), "request fail"));
                }
            } break;
            case C.Event.INDIVIDUALIZATION_COMPLETE: { // individualization response status
                // Both branches notify, so a waiting init wakes whether provisioning was already
                // done or has just finished. Listeners hear about it only the first time.
                synchronized (mLockProvisioning) {
                    if (mProvisioned) {
                        Log.i(TAG, "already provisioned");
                        mLockProvisioning.notifyAll();
                    } else {
                        setProvisioned(true);
                        mLockProvisioning.notifyAll();
                        Log.i(TAG, "individualization complete");
                        notifyCasEvent(new CasEvent.ProviderEvent(getChannelId(), CasEvent.PROVIDER_EVENT_TYPE_PROVISION_STATUS, makeKeyName(CasEvent.PROVIDER_EVENT_TYPE_PROVISION_STATUS), "complete"));
                    }
                }
            } break;
            case C.Event.LICENSE_REQUEST: { // license request
                if(data != null && mLicenseUrl != null) {
                    Log.i(TAG, "license request");
                    // Readiness drops for the wrapper and every session before the request goes
                    // out, so incoming ECMs are held until LICENSE_CAS_READY.
                    setLicenseReady(false);
                    UrlRequest request = new UrlRequest(mLicenseUrl, data);
                    if (mAdditionalUserData != null) {
                        request.setAdditionalUserdata(mAdditionalUserData);
                    }
                    WidevineHttpDownloadCallback downloadCB = new WidevineHttpDownloadCallback(C.Event.LICENSE_RESPONSE);
                    HttpDownload httpDownload = new HttpDownload(request, downloadCB);
                    httpDownload.executeRequest();
                    notifyLicenseStatus("requesting");
                } else {
                    Log.e(TAG, "license request data or licenseUrl is null");
                    notifyLicenseStatus("request fail");
                }
            } break;
            case C.Event.LICENSE_CAS_READY: { // license ready
                Log.i(TAG, "license ready");
                // Listeners get "ready" first. setLicenseReady then replays each session's held
                // ECM, synchronously on this thread.
                notifyLicenseStatus("ready");
                setLicenseReady(true);
            } break;
            case C.Event.LICENSE_REMOVED: { // license removed
                notifyLicenseStatus("removed");
                setLicenseReady(false);
            } break;
            case C.Event.LICENSE_EXPIRED: { // license expired
                // An expiry produces an error StatusEvent and a status provider event, then a
                // license status event, then clears readiness.
                notifyErrorEvent(C.Status.CAS_LICENSE_ERROR, TvInputManager.VIDEO_UNAVAILABLE_REASON_CAS_LICENSE_EXPIRED);
                notifyLicenseStatus("expired");
                setLicenseReady(false);
            } break;
            case C.Event.WV_CAS_PLUGIN_VERSION: { // plugin version
                if (data != null) {
                    String pluginVersion = new String(data);
                    int eventType = CasEvent.PROVIDER_EVENT_TYPE_PLUGIN_VERSION;
                    notifyCasEvent(new CasEvent.ProviderEvent(getChannelId(), eventType, makeKeyName(eventType), pluginVersion));
                } else {
                    Log.e(TAG, "plugin version data is null");
                }
            } break;
            case C.Event.MULTI_CONTENT_LICENSE_INFO: { // multi content license info
                if (data != null) {
                    String mcLicenseInfo = new String(data);
                    notifyCasEvent(new CasEvent.ProviderEvent(getChannelId(), CasEvent.PROVIDER_EVENT_TYPE_UNKNOWN, "multi_content_license_info", mcLicenseInfo));
                } else {
                    Log.e(TAG, "MULTI_CONTENT_LICENSE_INFO data is null");
                }
            } break;
            case C.Event.LICENSE_ID_ASSIGNED: { // license id assigned
                if (data != null) {
                    String licenseId = new String(data);
                    Log.i(TAG, "license id assigned licenseId: " + licenseId);
                    notifyCasEvent(new CasEvent.ProviderEvent(getChannelId(), CasEvent.PROVIDER_EVENT_TYPE_UNKNOWN, "licenseId", licenseId));

                } else {
                    Log.e(TAG, "license id assigned data is null");
                }
            } break;
            case C.Event.LICENSE_RENEWAL_REQUEST: { // license renewal request
                // Goes ahead if either URL is known, and prefers the renewal URL learned from
                // LICENSE_RENEWAL_URL.
                if (data != null && (mLicenseUrl != null || mLicenseRenewalUrl != null)) {
                    Log.i(TAG, "license renewal request");
                    setLicenseReady(false);
                    UrlRequest request;
                    if (mLicenseRenewalUrl != null) {
                        request = new UrlRequest(mLicenseRenewalUrl, data);
                    } else {
                        request = new UrlRequest(mLicenseUrl, data);
                    }

                    if (mAdditionalUserData != null) {
                        request.setAdditionalUserdata(mAdditionalUserData);
                    }
                    WidevineHttpDownloadCallback downloadCB = new WidevineHttpDownloadCallback(C.Event.LICENSE_RENEWAL_RESPONSE);
                    HttpDownload httpDownload = new HttpDownload(request, downloadCB);
                    httpDownload.executeRequest();
                    notifyLicenseStatus("renewal request");
                } else {
                    Log.e(TAG, "license renewal request data or licenseUrl is null");
                    notifyLicenseStatus("renewal request fail");
                }
            } break;
            case C.Event.UNIQUE_ID: { // unique id assigned
                if (data != null) {
                    String uniqueId = Base64.encodeToString(data, Base64.NO_WRAP);
                    notifyCasEvent(new CasEvent.ProviderEvent(getChannelId(), CasEvent.PROVIDER_EVENT_TYPE_UNKNOWN, "uniqueId", uniqueId));
                } else {
                    Log.e(TAG, "unique id data is null");
                }
            } break;
            case C.Event.LICENSE_RENEWAL_URL: { // license renewal url
                if(data != null) {
                    mLicenseRenewalUrl = new String(data);
                    Log.i(TAG, String.format("renewal url: %s", mLicenseRenewalUrl));
                } else {
                    Log.e(TAG, "license renewal url data is null");
                }
            } break;
            case C.Event.LICENSE_CAS_RENEWAL_READY: { // renewal license ready
                Log.i(TAG, "renewal license ready");
                notifyLicenseStatus("renewal ready");
                // Like LICENSE_CAS_READY, this replays any held ECMs after listeners are told.
                setLicenseReady(true);
            } break;
            case C.Event.GROUP_LICENSE_INFO: { // group license info
                if (data != null) {
                    String grLicenseInfo = new String(data);
                    notifyCasEvent(new CasEvent.ProviderEvent(getChannelId(), CasEvent.PROVIDER_EVENT_TYPE_UNKNOWN, "group_license_info", grLicenseInfo));
                } else {
                    Log.e(TAG, "GROUP_LICENSE_INFO data is null");
                }
            } break;
            case C.Event.LICENSE_NEW_EXPIRY_TIME: { // license new expiry time
                if (data != null) {
                    // The first eight bytes are read as little-endian seconds since the epoch. For
                    // example, bytes 00 E1 F5 05 00 00 00 00 give 100000000 s, formatted as a date
                    // in the default time zone. Zero gives "never". A payload shorter than eight
                    // bytes makes getLong throw BufferUnderflowException.
                    ByteBuffer byteBuffer = ByteBuffer.wrap(data);
                    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    long second = byteBuffer.getLong();
                    String expiryTime = "never";
                    if (second != 0) {
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
                        expiryTime = sdf.format(new Date(second * 1000));
                        Log.i(TAG, "license expiry time: " + expiryTime + ", second: " + second);
                    }
                    notifyCasEvent(new CasEvent.ProviderEvent(getChannelId(), CasEvent.PROVIDER_EVENT_TYPE_UNKNOWN, "license_expiry_time", expiryTime));
                } else {
                    Log.e(TAG, "LICENSE_NEW_EXPIRY_TIME data is null");
                }
            } break;
            case C.Event.CAS_ERROR:
            case C.Event.ACCESS_DENIED_BY_PARENTAL_CONTROL: { // CAS error
                // An error event may come without a payload.
                Log.w(TAG, String.format("CAS_ERROR: %d, %s", arg,
                        data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP)));
                // Code 16 is only logged; every other code is passed to notifyErrorEvent with
                // reason 18.
                if (arg != C.Status.UNKNOWN_EVENT) {
                    notifyErrorEvent(arg, TvInputManager.VIDEO_UNAVAILABLE_REASON_CAS_UNKNOWN);
                } else {
                    Log.d(TAG, "UNKNOWN_EVENT received");
                }
            } break;
            case C.Event.LICENSE_ENTITLEMENT_PERIOD_UPDATE_REQUEST: { // license entitlement period update request
                if (data != null) {
                    new String(data);
                } else {
                    Log.e(TAG, "LICENSE_ENTITLEMENT_PERIOD_UPDATE_REQUEST data is null");
                }
            } break;
            case C.Event.LICENSE_ENTITLEMENT_PERIOD_UPDATED: { // license entitlement period updated
                if (data != null) {
                    new String(data);
                } else {
                    Log.e(TAG, "LICENSE_ENTITLEMENT_PERIOD_UPDATED data is null");
                }
            } break;
            case C.Event.CAS_SESSION_ID: { // session open status
                // The int arg is only logged by onSessionIdAssigned; what matters is that the
                // opening session becomes ready and the next waiting openSession is released.
                if (mOpeningSession != null) {
                    mOpeningSession.onSessionIdAssigned(arg);
                }
                synchronized (mLockSessionOpening) {
                    mOpeningSession = null;
                    mLockSessionOpening.notifyAll();
                }
            } break;
            case C.Event.FINGERPRINTING_INFO: {
                if (data != null) {
                    // Fingerprint data is forwarded Base64-encoded. A null payload is dropped
                    // without a log.
                    String eventData = Base64.encodeToString(data, Base64.NO_WRAP);
                    notifyCasEvent(new CasEvent.ProviderEvent(getChannelId(), CasEvent.PROVIDER_EVENT_TYPE_FINGERPRINT, makeKeyName(CasEvent.PROVIDER_EVENT_TYPE_FINGERPRINT), eventData));
                }
            } break;
            case C.Event.SERVICE_BLOCKING_INFO: { // card blocking info
                if (data != null) {
                    String blockingInfo = Base64.encodeToString(data, Base64.NO_WRAP);
                    // Blocking data is forwarded as Base64 under the "blocking_info" key. A null
                    // payload is ignored.
                    notifyCasEvent(new CasEvent.ProviderEvent(getChannelId(), CasEvent.PROVIDER_EVENT_TYPE_UNKNOWN, "blocking_info", blockingInfo));
                }
            } break;
            case C.Event.ECHO: { // echo
                Log.i(TAG, "get echo");
                // Answers the plugin's echo with a test provider event. The echo payload is not
                // read.
                notifyCasEvent(new CasEvent.ProviderEvent(getChannelId(), CasEvent.PROVIDER_EVENT_TYPE_TEST, makeKeyName(CasEvent.PROVIDER_EVENT_TYPE_TEST), "echo"));
            } break;
            default:
                Log.w(TAG, "unhandled event: " + event);
        }
    }

    @Override
    public void onSessionEvent(@NonNull MediaCas mediaCas, @NonNull MediaCas.Session session, int event, int arg, @Nullable byte[] data) {
        WidevineSession widevineSession = findWidevineSession(session);
        if (widevineSession == null) {
            Log.e(TAG, "onSessionEvent - can't find widevine session");
            return;
        }
        switch (event) {
            case C.Event.ECHO: { // echo
                int eventType = CasEvent.PROVIDER_EVENT_TYPE_SESSION_TEST;
                Log.i(TAG, "get session ECHO - SessionId: " + Base64.encodeToString(session.getSessionId(), Base64.NO_WRAP));
                widevineSession.notifyCasEvent(
                        new CasEvent.ProviderEvent(
                                getChannelId(),
                                eventType,
                                makeKeyName(eventType),
                                "echo",
                                widevineSession.getSessionId()));
            } break;
            case C.Event.CAS_ERROR:
            case C.Event.ACCESS_DENIED_BY_PARENTAL_CONTROL: { // CAS error
                int eventType = CasEvent.PROVIDER_EVENT_TYPE_SESSION_STATUS;
                // Reported to the session only, with channel -1 and the status text of arg. It
                // does not go through notifyErrorEvent, so no StatusEvent is sent.
                widevineSession.notifyCasEvent(
                        new CasEvent.ProviderEvent(
                                -1,
                                eventType,
                                makeKeyName(eventType),
                                C.Status.toString(arg),
                                widevineSession.getSessionId()
                                ));
            } break;
            case C.Event.SESSION_FINGERPRINTING_INFO: {
                if (data == null) {
                    Log.w(TAG, event + " data is null");
                    return;
                }
                String eventData = Base64.encodeToString(data, Base64.NO_WRAP);
                // Sent with the session id, so listeners can tell which session the fingerprint
                // belongs to.
                widevineSession.notifyCasEvent(new CasEvent.ProviderEvent(getChannelId(), CasEvent.PROVIDER_EVENT_TYPE_FINGERPRINT, makeKeyName(CasEvent.PROVIDER_EVENT_TYPE_FINGERPRINT), eventData, widevineSession.getSessionId()));
            } break;
            case C.Event.SESSION_SERVICE_BLOCKING_INFO: { // session blocking info
                if (data != null) {
                    String blockingInfo = Base64.encodeToString(data, Base64.NO_WRAP);
                    widevineSession.notifyCasEvent(new CasEvent.ProviderEvent(getChannelId(), CasEvent.PROVIDER_EVENT_TYPE_UNKNOWN, "session_blocking_info", blockingInfo, widevineSession.getSessionId()));
                } else {
                    Log.w(TAG, event + " data is null");
                    return;
                }
            } break;
            case C.Event.AGE_RESTRICTION_UPDATED: { // ECM age
                if(data == null) {
                    Log.w(TAG, event + " data is null");
                    return;
                }
                int ecmAge;
                // A single byte is read unsigned, so 0xFF gives 255. Longer data is read as a
                // big-endian int from the first four bytes, so 00 00 00 12 gives 18. An empty
                // payload, or one of two or three bytes, makes getInt throw
                // BufferUnderflowException.
                if(data.length == 1) {
                    ecmAge = data[0] & 0xFF;
                } else {
                    ecmAge = byteArrayToInt(data);
                }

                Log.i(TAG, "Update ecmAge to " + ecmAge);
                widevineSession.notifyCasEvent(new CasEvent.ContentRatingEvent(getChannelId(), ecmAge));
            } break;
            default:
                Log.w(TAG, "undefined session event: " + event);
        }
    }

    @Override
    public void onPluginStatusUpdate(@NonNull MediaCas mediaCas, int status, int arg) {
        Log.i(TAG, "onPluginStatusUpdate status: " + status + ", arg: " + arg);
        String statusName;
        if(status == MediaCas.PLUGIN_STATUS_PHYSICAL_MODULE_CHANGED) {
            statusName = "physical_module_changed";
        } else if (status == MediaCas.PLUGIN_STATUS_SESSION_NUMBER_CHANGED) {
            statusName = "session_number_changed";
        } else {
            statusName = "unknownStatus";
        }

        JSONObject jo = new JSONObject();
        try {
            jo.put(statusName, arg);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        String output = jo.toString();
        int eventType = CasEvent.PROVIDER_EVENT_TYPE_PLUGIN_STATUS;
        notifyCasEvent(new CasEvent.ProviderEvent(-1,
                eventType, makeKeyName(eventType), output));
    }

    @Override
    public void onResourceLost(@NonNull MediaCas mediaCas) {
        Log.w(TAG, "onResourceLost");
        notifyErrorEvent(C.Status.CAS_RESOURCE_LOST, TvInputManager.VIDEO_UNAVAILABLE_REASON_CAS_UNKNOWN);
    }

    private String fromUtf8Bytes(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * The log line is the only difference from reading mProvisioned directly.
     */
    private boolean isProvisioned() {
        if (mProvisioned) {
            Log.i(TAG, "provisioning already complete");
        } else {
            Log.i(TAG, "need provisioning");
        }

        return mProvisioned;
    }

    private void setProvisioned(boolean ready) {
        // Keeps the base class CAS readiness in step with the provisioning flag.
        mProvisioned = ready;
        setCasReady(ready);
    }

    private void setLicenseReady(boolean ready) {
        // The wrapper flag is set first, so sessions opened from now on start with the new value.
        // Each session then updates itself, and may process its held ECM on the calling thread.
        mLicenseReady = ready;
        for (WidevineSession sess : mSessions) {
            sess.setLicenseReady(ready);
        }
    }

    private String makeKeyName(int eventType) {
        // Key names come from the event type, so each event type uses one fixed key string.
        return CasEvent.ProviderEvent.eventToString(eventType);
    }

    public int byteArrayToInt(byte[] b) {
        // Reads the first four bytes big-endian, the ByteBuffer default. Fewer than four bytes
        // throws BufferUnderflowException, and any bytes after the fourth are ignored.
        return ByteBuffer.wrap(b).getInt();
    }

    private void notifyErrorEvent(int status, int errorReason) {
        Log.i(TAG, "notifyErrorEvent channel id: " + getChannelId());
        // Status 1 is reported as a status event with both fields 0; any other status is reported
        // as 1 together with the given error reason, and then a provider event with the status text
        // is always sent.
        if (status == C.Status.NO_ERROR) {
            notifyCasEvent(new CasEvent.StatusEvent(getChannelId(), CasEvent.STATUS_VALID, 0));
        } else {
            notifyCasEvent(new CasEvent.StatusEvent(getChannelId(), CasEvent.STATUS_ERROR, errorReason));
        }
        notifyCasEvent(new CasEvent.ProviderEvent(-1, CasEvent.PROVIDER_EVENT_TYPE_STATUS, makeKeyName(CasEvent.PROVIDER_EVENT_TYPE_STATUS), C.Status.toString(status)));
    }

    private void notifyLicenseStatus(String status) {
        // License status events carry channel -1 rather than getChannelId().
        notifyCasEvent(new CasEvent.ProviderEvent(-1, CasEvent.PROVIDER_EVENT_TYPE_LICENSE_STATUS, makeKeyName(CasEvent.PROVIDER_EVENT_TYPE_LICENSE_STATUS), status));
    }

    /**
     * Matched with equals against the MediaCas session; a session whose native open has not yet
     * returned has a null handle, so the event's session is the one compared and it is not matched.
     */
    private WidevineSession findWidevineSession(MediaCas.Session session) {
        for (WidevineSession sess : mSessions) {
            if (session.equals(sess.getMediaCasSession())) {
                return sess;
            }
        }
        return null;
    }

    private void setConfiguration() {
        // Without a configuration string, only the license URL is chosen. The DtvConfig value wins
        // unless it is null or "default". Then the system property is used, and the built-in
        // default if the property yields null. The provision URL and key keep their field
        // defaults.
        if(mConfig == null) {
            Log.w(TAG, "configuration string is null");
            if (DtvConfig.get().cas.licenseUrl == null
                    || DtvConfig.get().cas.licenseUrl.equals("default")) {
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

        // Defaults are reset before parsing, so each key missing from the JSON, or malformed JSON
        // as a whole, leaves the built-in value.
        mProvisionUrl = "https://www.googleapis.com/certificateprovisioning/v1/devicecertificates";
        mProvisionKey = "create?key=YOUR_API_KEY";
        mLicenseUrl = "https://proxy.uat.widevine.com/proxy";

        JSONObject jObject = null;
        try {
            jObject = new JSONObject(mConfig);
        } catch (JSONException e) {
            Log.w(TAG, "jObject is null - use default url");
            return;
        }

        // Each key is optional and read on its own. A value that getString cannot return leaves
        // the default in place and logs a warning.
        if (jObject.has("provision_url")) {
            try {
                mProvisionUrl = jObject.getString("provision_url");
            } catch (JSONException e) {
                Log.w(TAG, "provision_url is null - use default url");
            }
        }

        if (jObject.has("provision_key")) {
            try {
                mProvisionKey = jObject.getString("provision_key");
            } catch (JSONException e) {
                Log.w(TAG, "provision_key is null - use default key");
            }
        }

        if (jObject.has("license_url")) {
            try {
                mLicenseUrl = jObject.getString("license_url");
            } catch (JSONException e) {
                Log.w(TAG, "license_url is null - use default key");
            }
        }

        if (jObject.has("additional_userdata")) {
            // When the key is present, the whole configuration JSON text, not only that key's
            // value, becomes the additional user data.
            storeAdditionalUserdata(mConfig);
        }
    }

    /**
     * Wraps one MediaCas.Session and gates ECM processing on license readiness. Listener
     * notification and session readiness come from the base Session class.
     */
    class WidevineSession extends Session {
        private boolean mLicenseReady;
        /**
         * Holds only the most recent ECM received while the license is not ready; a later one
         * overwrites it. It is cleared after a successful gated processEcm.
         */
        private byte[] mEcm;
        /**
         * Null until openSession's native open returns.
         */
        private MediaCas.Session mSession;

        public WidevineSession(boolean ready) {
            mLicenseReady = ready;
            mEcm = null;
        }

        @Override
        public void close() {
            notifyCasEvent(new CasEvent.ProviderEvent(-1, CasEvent.PROVIDER_EVENT_TYPE_CLEAR_SESSION, null, null, getSessionId()));

            mSessions.remove(this);
            if (mSession != null) {
                mSession.close();
                mSession = null;
            }
        }

        @Override
        public byte[] getSessionId() {
            if (mSession != null) {
                return mSession.getSessionId();
            } else {
                throw new IllegalStateException("session not created");
            }
        }

        public void onSessionIdAssigned(int sessionId) {
            // Marks the session ready in the base class. The plugin-supplied id is only logged.
            setSessionReady(true);
            Log.i(TAG, "session Ready session Id from wv: " + sessionId);
        }

        /**
         * Synchronized with the gated processEcm, so replaying a held ECM cannot interleave with a
         * new one. A replay failure is not thrown but reported as an exception event on the
         * wrapper's channel, and the ECM stays held.
         */
        public synchronized void setLicenseReady(boolean ready) {
            mLicenseReady = ready;
            if (mLicenseReady && mEcm != null) {
                try {
                    processEcm(mEcm);
                } catch (MediaCasException | IllegalStateException e) {
                    e.printStackTrace();
                    notifyCasEvent(CasEvent.createException(WidevineCasWrapper.this.getChannelId(), e));
                }
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public synchronized void processEcm(byte[] data) throws MediaCasException {
            if (mSession == null) {
                throw new IllegalStateException("session not created");
            }
            if (mLicenseReady) {
                mSession.processEcm(data);
                mEcm = null;
            } else {
                Log.i(TAG, "license not ready - store ecm data");
                mEcm = data;
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void processEcm(int pid, byte[] data, int id) throws MediaCasException {
            Log.e(TAG, "widevine does not support this method");
        }

        @Override
        public void processEcm(byte[] data, int offset, int length) throws MediaCasException {
            if (mSession != null) {
                mSession.processEcm(data, offset, length);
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
            sendSessionEvent(event, arg, data);
        }

        @Override
        public MediaCas.Session getMediaCasSession() {
            return mSession;
        }

        /**
         * Called by openSession once the native open returns. From then on findWidevineSession can
         * match this session to plugin events.
         */
        public void setMediaCasSession(MediaCas.Session session) {
            mSession = session;
        }
    }
}
