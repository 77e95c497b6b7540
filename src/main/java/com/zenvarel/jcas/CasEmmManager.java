/*
 * Keeps one CasEmmMonitor per CAS vendor, built from connections whose id contains "default", and
 * tells each monitor which channel URIs to watch. URIs come from three places: channel-change and
 * close callbacks on connections, EMM filter start and stop events from the event listener, and
 * rows of the TV probe content provider read by a content observer. prepare must run first,
 * because it fills the monitor map, registers the observer and listener on a main-looper handler
 * and reads the probe table once; close undoes this. Monitors are keyed by vendor name, so a later
 * default connection of the same vendor replaces the earlier one.
 */
package com.zenvarel.jcas;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.zenvarel.jcas.dtvcommon.log.DtvLog;
import com.zenvarel.jcas.dtvprovider.DtvContract;

import java.util.HashMap;
import java.util.Map;

public class CasEmmManager {
    /**
     * Key used for URIs that come from the probe table, kept apart from the connection ids used by
     * the connection callbacks.
     */
    protected static final String TV_PROBE = "probe";
    private final Context mContext;
    /**
     * Keyed by vendor name; filled only by prepareMonitors and emptied by close.
     */
    private final Map<String, CasEmmMonitor> mMonitors = new HashMap<String, CasEmmMonitor>();
    private final EmmManagerCasConnectionCallback mCasConnectionCallback;
    private final EmmManagerCasEventListener mCasEventListener;
    /**
     * Null until prepare runs, which is why close checks it for null.
     */
    private Map<String, CasConnection> mCasConnections;
    /**
     * Stays null if creating it fails, and then neither the probe observer nor the event listener
     * is registered.
     */
    private Handler mHandler;

    private ContentResolver mResolver;
    private TvProbeObserver mTvProbeObserver;

    public CasEmmManager(Context context) {
        this.mContext = context;
        this.mCasConnectionCallback = new EmmManagerCasConnectionCallback();
        this.mCasEventListener = new EmmManagerCasEventListener();
    }

    /**
     * connections must not be null, because prepareMonitors iterates it without a check.
     */
    protected void prepare(Map<String, CasConnection> connections) {
        this.mCasConnections = connections;

        try {
            // Catching NullPointerException covers a null context; mHandler then stays null.
            mHandler = new Handler(mContext.getMainLooper());
        } catch (NullPointerException e) {
            e.printStackTrace();
            DtvLog.e("JCas", "can't create handler");
        }
        prepareMonitors();

        // Both the observer and the listener deliver their calls on mHandler, so they are
        // registered only when it exists.
        if (mHandler != null) {
            registerTvProbeObserver();
            addCasEventListener();
        }
        // The observer reacts only to later changes, so the current probe rows are read once here.
        if (mTvProbeObserver != null) {
            mTvProbeObserver.getTvProbeInfo();
        }
    }

    private void prepareMonitors() {
        for (String id : mCasConnections.keySet()) {
            CasConnection connection = mCasConnections.get(id);

            // Vendor name is the map key, so a connection without one can't get a monitor.
            if (connection == null || connection.getVendorName() == null) {
                continue;
            }
            // Only ids containing "default" get a monitor; any id without that substring is
            // ignored here and in addCasEventListener.
            if (connection.getConnectionId().contains("default")) {
                CasEmmMonitor monitor = new CasEmmMonitor(connection, mContext);
                mMonitors.put(connection.getVendorName(), monitor);
            }
        }
    }

    private void registerTvProbeObserver() {
        mResolver = mContext.getContentResolver();
        mTvProbeObserver = new TvProbeObserver(mHandler);
        // With notifyForDescendants false, only changes reported for the probe table URI itself
        // reach the observer.
        mResolver.registerContentObserver(DtvContract.TvProbes.CONTENT_URI, false, mTvProbeObserver);
    }

    protected CasConnection.CasConnectionCallback getCasConnectionCallback() {
        return this.mCasConnectionCallback;
    }

    /**
     * Closes every monitor and empties the map, and unregisters the probe observer and the event
     * listeners.
     */
    protected void close() {
        for (Map.Entry<String, CasEmmMonitor> entry : mMonitors.entrySet()) {
            CasEmmMonitor monitor = entry.getValue();
            if (monitor != null) {
                monitor.close();
            }
        }
        mMonitors.clear();
        // mResolver is set in the same method that creates mTvProbeObserver, so a non-null
        // observer means a non-null resolver.
        if (mTvProbeObserver != null) {
            mResolver.unregisterContentObserver(mTvProbeObserver);
        }
        if (mCasConnections != null) {
            for (CasConnection connection : mCasConnections.values()) {
                if (connection != null) {
                    // The listener is removed from every connection, not only the default ones it
                    // was added to.
                    connection.removeListener(mCasEventListener);
                }
            }
        }
    }

    private void addCasEventListener() {
        if (mCasConnections == null || mCasConnections.isEmpty()) {
            DtvLog.e("JCas", "can't add Cas Event listener connections is empty");
            return;
        }

        for (String id : mCasConnections.keySet()) {
            CasConnection connection = mCasConnections.get(id);
            if (connection == null) {
                continue;
            }
            if (connection.getConnectionId().contains("default")) {
                connection.addListener(mCasEventListener, mHandler);
            }
        }
    }

    /**
     * Scans the monitors and compares their default connection's vendor name, returning the first
     * match or null; a null vendorName never matches because equals(null) is false.
     */
    private CasEmmMonitor findMonitor(String vendorName) {
        CasEmmMonitor matchMonitor = null;
        for (Map.Entry<String, CasEmmMonitor> entry : mMonitors.entrySet()) {
            CasEmmMonitor monitor = entry.getValue();
            if (monitor == null) {
               continue;
            }
            if(monitor.mDefaultConnection.getVendorName().equals(vendorName)) {
                matchMonitor = monitor;
                break;
            }
        }
        return matchMonitor;
    }

    private class TvProbeObserver extends ContentObserver {
        public TvProbeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Passing a null URI means the one-argument callback does nothing, since the
            // two-argument version returns early on null.
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (uri == null) {
                return;
            }
            getTvProbeInfo();
        }

        public void getTvProbeInfo() {
            // ref_channel_state is part of the projection but isn't read below.
            Cursor cursor = mResolver.query(DtvContract.TvProbes.CONTENT_URI, new String[]{
                    "probe_name",
                    "ref_channel_uri",
                    "ref_channel_state",
            }, null, null, null);
            Map<String, Uri> probeUriMap = new HashMap<String, Uri>();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        int nameIndex = cursor.getColumnIndex("probe_name");
                        String probeName = cursor.getString(nameIndex);
                        // A probe name counts only if it equals a monitor's vendor name; if two
                        // rows share a name, the later row's URI wins in the map.
                        if (probeName == null || findMonitor(probeName) == null) {
                            continue;
                        }
                        int uriIndex = cursor.getColumnIndex("ref_channel_uri");
                        String uriString = cursor.getString(uriIndex);
                        // A missing URI string is stored as null and skipped later in
                        // updateTvProbeUris.
                        Uri uri = uriString != null ? Uri.parse(uriString) : null;
                        probeUriMap.put(probeName, uri);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            // Also called when the cursor is null, with an empty map, so every probe URI is then
            // cleared.
            updateTvProbeUris(probeUriMap);
        }

        private void updateTvProbeUris(Map<String, Uri> newTvProbeMap) {
            // clear previous probe requests.
            clearTvProbeUris();
            // add new request.
            if (newTvProbeMap.isEmpty()) {
                return;
            }
            for (Map.Entry<String, Uri> entry : newTvProbeMap.entrySet()) {
                Uri channel = entry.getValue();
                if (channel == null) {
                    continue;
                }
                CasEmmMonitor monitor = findMonitor(entry.getKey());
                if (monitor == null) {
                    continue;
                }
                monitor.updateUri(TV_PROBE, channel);
            }
        }

        private void clearTvProbeUris() {
            for (Map.Entry<String, CasEmmMonitor> entry : mMonitors.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                entry.getValue().removeUri(TV_PROBE, null);
            }
        }
    }

    class EmmManagerCasEventListener implements CasConnection.CasEventListener {
        @Override
        public void onCasEvent(CasConnection connection, CasEvent casEvent) {
            // Events from non-default connections are ignored, matching the connections that
            // received this listener.
            if (connection.getConnectionId().contains("default")) {
                CasEmmMonitor monitor = mMonitors.get(connection.getVendorName());
                if (null == monitor) {
                    DtvLog.e("JCas", "EmmFilterEvent can't find filter monitor");
                    return;
                }
                // Event types other than filter start and stop are dropped without logging.
                if (casEvent instanceof CasEvent.EmmFilterEvent) {
                    CasEvent.EmmFilterEvent emmFilterEvent = (CasEvent.EmmFilterEvent) casEvent;
                    DtvLog.i("JCas", "EmmFilterEvent pid: " + emmFilterEvent.pid);
                    monitor.addEmmFilterEvent(emmFilterEvent);
                } else if (casEvent instanceof CasEvent.EmmFiltersStopEvent) {
                    CasEvent.EmmFiltersStopEvent stopEvent = (CasEvent.EmmFiltersStopEvent) casEvent;
                    DtvLog.i("JCas", "EmmFiltersStopEvent pid: " + stopEvent.pid);
                    monitor.removeEmmFilterEvent(stopEvent);
                }
            }
        }

        @Override
        public void onCasSessionEvent(CasConnection connection, CasSession session, CasEvent event) {
            // Session events are only logged.
            DtvLog.w("JCas", "EmmManager doesn't need session event " + event.getClass().getSimpleName());
        }
    }

    public class EmmManagerCasConnectionCallback implements CasConnection.CasConnectionCallback {
        @Override
        public void onChannelChange(CasConnection connection) {
            final String vendorName = connection.getVendorName();

            if (vendorName == null) {
                DtvLog.e("JCas", "vendor name is null");
                return;
            }
            // Connections whose vendor has no monitor are ignored.
            CasEmmMonitor monitor = findMonitor(vendorName);
            if (monitor == null) {
                return;
            }
            DtvLog.i("JCas", "CasBackgroundManager.onChannelChange() - Uri: " + connection.getUri().toString());
            // The URI is stored under the connection's own id, so each connection's channel sits
            // apart from the probe entry under TV_PROBE.
            monitor.updateUri(connection.getConnectionId(), connection.getUri());
        }

        @Override
        public void onCloseConnection(CasConnection connection) {
            // Uses the same vendor lookup as onChannelChange, so the URI is removed only where it
            // could have been added.
            CasEmmMonitor monitor = findMonitor(connection.getVendorName());
            DtvLog.i("JCas", "onCloseConnection id: " + connection.getConnectionId());
            if (monitor != null) {
                monitor.removeUri(connection.getConnectionId(), connection.getUri());
            }
        }
    }
}
