/*
 * Links the CAS plugin and the app through a CasResolver store. Provider events are written as
 * entries keyed cas.widevine.<connection>.<name>, and messages the app writes to the message table
 * are read back and sent to the plugin as commands. onPrepare must run first: it creates the
 * resolver, registers the content observer and, on the first prepare in the process, deletes stale
 * session entries and the fixed status keys. onEvent stores or deletes entries by provider event
 * type. The observer maps each message key to an event id and sends it on, and onRelease
 * unregisters the observer and releases the resolver.
 */
package com.zenvarel.jcas.vendor.widevine;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;

import com.zenvarel.jcas.CasEvent;
import com.zenvarel.jcas.CasException;
import com.zenvarel.jcas.CasProjectListener;
import com.zenvarel.jcas.CasResolver;

/**
 * WidevineCasProjectListener
 *
 */
public class WidevineCasProjectListener extends CasProjectListener {
    private static final String TAG = "WidevineCasProjectListener";
    private static final boolean DEBUG = false;
    /**
     * Static, so the startup cleanup in onPrepare happens once per process rather than once per
     * instance.
     */
    private static boolean mFirstBoot = false;

    /**
     * Returned by getEventForKey for unrecognised keys; no C.Event id is 0.
     */
    static final int UNKNOWN_EVENT_FROM_APP = 0;

    Context mContext;
    CasResolver mCasResolver;
    /**
     * Replaced on each content change by the current rows of the message table.
     */
    CasResolver.MultiValues mMultiValues = null;

    CasResolver.ObserverNotifyListener mObserverNotifyListener =
            new CasResolver.ObserverNotifyListener() {

                @Override
                public void onChange(Uri uri) {
                    if (mCasResolver != null) {
                        mMultiValues = mCasResolver.getMultiValues(CasResolver.MESSAGE_TABLE, null);
                    }
                    if (mMultiValues != null && mMultiValues.getCount() > 0) {
                        for (int num = 0; num < mMultiValues.getCount(); num++) {
                            int event = getEventForKey(mMultiValues.getKey(num));
                            // The return ends the whole pass, so messages after an unknown key in
                            // the same batch are not sent on this change.
                            if (event == UNKNOWN_EVENT_FROM_APP) {
                                Log.e(TAG, " message from TV app but unknown key: "
                                        + mMultiValues.getKey(num) + " num: " + num);
                                return;
                            }
                            try {
                                // An echo test with a value goes out as a session command carrying
                                // that value; every other event, including an echo test without a
                                // value, goes out as a connection command with data from
                                // valueToData.
                                if (event == C.Event.TEST_FOR_ECHO && mMultiValues.getValue(num) != null) {
                                    notifySessionCommand(mMultiValues.getValue(num), event, 0, null);
                                } else {
                                    byte[] data = valueToData(event, mMultiValues.getValue(num));
                                    notifyConnectionCommand(event, 0, data);
                                }
                            } catch (CasException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            };

    @Override
    public void onPrepare(Context context) {
        mContext = context;
        // Without a context nothing is set up, so mCasResolver stays null and both onEvent and the
        // observer store nothing.
        if (mContext != null) {
            mCasResolver = new CasResolver(mContext);
            mCasResolver.setContentObserver();
            mCasResolver.addObserverNotifyListener(mObserverNotifyListener);
            // Runs after mCasResolver is set, since both calls delete through it; they remove
            // every .session entry and the fixed status keys left from an earlier run.
            if (!mFirstBoot) {
                mFirstBoot = true;
                clearSession(null);
                initializeTable();
            }
        }
    }

    @Override
    public void onEvent(CasEvent event) {
        // Provider events are handled only once a resolver exists; raw events are ignored
        // silently, and anything else is logged.
        if ((event instanceof CasEvent.ProviderEvent) && mCasResolver != null) {
            CasEvent.ProviderEvent providerEvent = (CasEvent.ProviderEvent) event;
            String sessionId = null;
            String keyName = null;
            String connectionId = event.getConnectionId();

            // raw provider event type values of CasEvent.ProviderEvent
            switch (providerEvent.getType()) {
                case CasEvent.PROVIDER_EVENT_TYPE_FINGERPRINT:
                case CasEvent.PROVIDER_EVENT_TYPE_PLUGIN_STATUS:
                case CasEvent.PROVIDER_EVENT_TYPE_PROVISION_STATUS:
                case CasEvent.PROVIDER_EVENT_TYPE_LICENSE_STATUS:
                case CasEvent.PROVIDER_EVENT_TYPE_PLUGIN_VERSION:
                    // These types are stored under their key name alone, so a later event with the
                    // same key on the same connection overwrites the earlier value.
                    keyName = providerEvent.getKeyName();
                    break;
                case CasEvent.PROVIDER_EVENT_TYPE_STATUS:
                case CasEvent.PROVIDER_EVENT_TYPE_SESSION_STATUS:
                case CasEvent.PROVIDER_EVENT_TYPE_TEST:
                case CasEvent.PROVIDER_EVENT_TYPE_SESSION_TEST:
                case CasEvent.PROVIDER_EVENT_TYPE_UNKNOWN:
                    // Only an event with a session id gets the session id as its key's prefix.
                    keyName = providerEvent.getKeyName();
                    if (providerEvent.getSessionId() != null) {
                        sessionId = Base64.encodeToString(providerEvent.getSessionId(), Base64.NO_WRAP);
                        keyName = sessionId + "_" + keyName;
                    }
                    break;
                // Clearing a session deletes entries but stores none, since keyName stays null.
                case CasEvent.PROVIDER_EVENT_TYPE_CLEAR_SESSION:
                    if (providerEvent.getSessionId() != null) {
                        sessionId = Base64.encodeToString(providerEvent.getSessionId(), Base64.NO_WRAP);
                        clearSession(sessionId);
                    } else {
                        Log.e(TAG, "clear sessionId is null");
                    }
                    break;
                case CasEvent.PROVIDER_EVENT_TYPE_CLEAR_CONNECTION:
                    // Deletes every entry of the form cas.widevine.<connection>.<anything>.
                    clearConnection(connectionId);
                    break;
                default:
                    Log.e(TAG, "undefined provider event type: " + providerEvent.getType());
                    break;
            }
            // Clear events and unknown types leave keyName null and store nothing; the rest write
            // the event info under the connection-scoped vendor key.
            if (keyName != null) {
                mCasResolver.update(makeVendorKey(connectionId, keyName), providerEvent.getInfo());
            }

        } else if (!(event instanceof CasEvent.RawEvent)) {
            Log.e(TAG, "unknown event");
        }
    }

    @Override
    public void onRelease() {
        if (mCasResolver != null) {
            mCasResolver.removeObserverNotifyListener(mObserverNotifyListener);
            mCasResolver.release();
        }
    }

    @Override
    public String getCasVendorName() {
        return "widevine";
    }

    /**
     * A parental age goes out as one byte, so "18" becomes 0x12; 200 wraps to -56, and a
     * non-numeric string throws NumberFormatException. Other events send the string's bytes in the
     * platform default charset, and a null value gives null data.
     */
    byte[] valueToData(int event, String value) {
        byte[] data = null;
        if (value != null) {
            if (event == C.Event.SET_PARENTAL_CONTROL_AGE) {
                data = new byte[1];
                data[0] = (byte) Integer.parseInt(value);
                Log.d(TAG, "age: " + data[0]);
            } else {
                data = value.getBytes();
            }
        }
        return data;
    }

    /**
     * Matches the key exactly and case-sensitively; any other key returns UNKNOWN_EVENT_FROM_APP.
     */
    private int getEventForKey(String key) {
        int event = UNKNOWN_EVENT_FROM_APP;
        switch(key) {
            case "license_removal":
                event = C.Event.LICENSE_REMOVAL;
                break;
            case "assign_license_id":
                event = C.Event.ASSIGN_LICENSE_ID;
                break;
            case "query_unique_id":
                event = C.Event.QUERY_UNIQUE_ID;
                break;
            case "query_mv_cas_plugin_version":
                event = C.Event.QUERY_WV_CAS_PLUGIN_VERSION;
                break;
            case "set_parental_control_age":
                event =C.Event.SET_PARENTAL_CONTROL_AGE;
                break;
            case "test_for_echo":
                event = C.Event.TEST_FOR_ECHO;
                break;
            case "additional_userdata":
                event =C.ProjectEvent.ADDITIONAL_USERDATA;
                break;
        }
        return event;
    }

    /**
     * Null sweeps every key containing .session; with an id, the pattern matches keys in which the
     * id follows a dot, and in LIKE the _ after it matches any one character, not only an
     * underscore.
     */
    private void clearSession(String sessionId) {
        String where;
        if (sessionId == null) {
            where = "`key` LIKE '%.session%'";
        } else {
            where = "`key` LIKE '%." + sessionId + "_%'";
        }
        mCasResolver.deleteWhere(CasResolver.SINGLE_TABLE, where);
    }

    private void clearConnection(@NonNull String connectionId) {
        String where = "`key` LIKE '%." + connectionId + ".%'";
        Log.i(TAG, "clearConnection");
        mCasResolver.deleteWhere(CasResolver.SINGLE_TABLE, where);
    }

    /**
     * Each pattern ends at the key name, so '%.test' matches cas.widevine.7.test but not
     * cas.widevine.7.AQI=_test, which has no dot right before test.
     */
    private void initializeTable() {
        String[] initKeys = { "cas_status",
                "plugin_status",
                "provision_status",
                "license_status",
                "plugin_version",
                "license_expiry_time",
                "test"
        };

        for (String key : initKeys) {
            String where = "`key` LIKE '%." + key + "'" ;
            mCasResolver.deleteWhere(CasResolver.SINGLE_TABLE, where);
        }
    }

    private String makeVendorKey(String keyName) {
        return "cas.widevine." + keyName;
    }

    /**
     * The prefix and the connection id between dots are what the LIKE patterns in clearConnection
     * and clearSession match on.
     */
    private String makeVendorKey(String connectionId, String keyName) {
        return "cas.widevine." + connectionId + "." + keyName;
    }
}
