/*
 * Keeps a process-wide list of Streamer objects, one per consecutive streamer_N file under the
 * dtvfs mount, each owning a Frontend that reports its supported delivery types. buildStreamerList
 * probes ids from 0 upward, opens each frontend with init(), and abandons the whole list if any
 * one fails to open. Public lookups call Dtvfs.initIfNeeded() and then read the list under
 * sStreamerLock. They return copies, or single matches by type or by frontend URI.
 * reconnectStreamers and termStreamers re-open or close every listed frontend under the same lock.
 */
package com.zenvarel.jcas.dtvfs;

import android.util.Log;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class Streamer {

    /**
     * Guarded by sStreamerLock; every static accessor and builder holds the lock while touching
     * the list.
     */
    private static final ArrayList<Streamer> sStreamers = new ArrayList<>();
    private static final Object sStreamerLock = new Object();

    private final String mPath;
    private final int mId;
    private final ArrayList<Integer> mSupportedTypes;
    private final ArrayList<String> mSupportedTypesStr;
    private final Frontend mFrontend;

    public static ArrayList<Streamer> getAllStreamers() {
        Dtvfs.initIfNeeded();
        ArrayList<Streamer> list;
        synchronized (sStreamerLock) {
            // Returns a copy, so callers can iterate without the lock and are not affected by
            // later rebuilds or clears.
            list = new ArrayList<>(sStreamers);
        }
        return list;
    }

    public static ArrayList<Streamer> getStreamers(int type) {
        Dtvfs.initIfNeeded();
        ArrayList<Streamer> list = new ArrayList<Streamer>();
        synchronized (sStreamerLock) {
            for (Streamer streamer : sStreamers) {
                if (streamer.isSupportedType(type)) {
                    list.add(streamer);
                }
            }
        }
        return list;
    }

    /**
     * Returns the lowest-id streamer whose numeric types include type, or null; streamers that
     * reported only string types never match.
     */
    public static Streamer getFirstStreamer(int type) {
        Dtvfs.initIfNeeded();
        synchronized (sStreamerLock) {
            for (Streamer streamer : sStreamers) {
                if (streamer.isSupportedType(type)) {
                    return streamer;
                }
            }
        }

        return null;
    }

    public static Streamer getFirstStreamerByUri(@NonNull String streamUri) {
        Dtvfs.initIfNeeded();
        synchronized (sStreamerLock) {
            for (Streamer streamer : sStreamers) {
                Frontend.State state = new Frontend.State();
                streamer.mFrontend.getState(state);
                // Compares the requested URI against each frontend's URI in id order, and the
                // first equal one wins.
                if (streamUri.equals(streamer.mFrontend.getUri())) {
                    Log.i("Dtvfs", "getFirstStreamerByUri find streamer id: " + streamer.getId());
                    return streamer;
                }
            }
        }

        return null;
    }

    public static int convertDeliveryTypeToTransportType(int deliverType) {
        int transportType;
        // Values 0-2 and 4-6 pass through, 3 and 7 both become 3 (so 7 returns 3), and anything
        // else is logged and returned unchanged.
        switch (deliverType) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
                transportType = deliverType;
                break;
            case 3:
            case 7:
                transportType = 3;
                break;
            default:
                Log.w("Dtvfs", "wrong type in convertDeliveryTypeToTransportType");
                transportType = deliverType;
        }

        return transportType;
    }

    //re-init all known streamers
    static void reconnectStreamers() {
        synchronized (sStreamerLock) {
            for (Streamer streamer : sStreamers) {
                streamer.init();
            }
        }
    }

    static void termStreamers() {
        synchronized (sStreamerLock) {
            for (Streamer streamer : sStreamers) {
                streamer.term();
            }
        }
    }

    static void buildStreamerList() {
        synchronized (sStreamerLock) {
            // Ids must be contiguous: probing stops at the first missing file, so a gap hides
            // every later streamer.
            for (int id = 0; ; ++id) {
                File file = new File("/mnt/dtvfs//streamers/streamer_" + id);
                if (file.exists() == false) {
                    break;
                }

                Streamer streamer = new Streamer(id);
                streamer.init();

                // A streamer whose frontend did not open aborts the scan: the streamers already
                // listed are closed and the list is emptied, so no partial result is left.
                if (streamer.isReady()) {
                    sStreamers.add(streamer);
                } else {
                    Log.w("Dtvfs", "Streamer.buildStreamerList: dtvfs is dead, emergency exit");
                    termStreamers();
                    sStreamers.clear();
                    break;
                }
            }
        }
    }

    static void clearStreamerList() {
        synchronized (sStreamerLock) {
            sStreamers.clear();
        }
    }

    public Streamer(int id) {
        mId = id;
        mPath = "/mnt/dtvfs//streamers/streamer_" + mId;
        mFrontend = new Frontend(this);
        mSupportedTypes = new ArrayList<>();
        mSupportedTypesStr = new ArrayList<>();
    }

    public boolean isSupportedType(int fe_type) {
        // contains boxes fe_type to Integer and compares by value.
        return mSupportedTypes.contains(fe_type);
    }

    public void init() {
        StringBuilder types = new StringBuilder();
        //open frontend to get frontend info
        mFrontend.open();

        mSupportedTypes.clear();
        mSupportedTypesStr.clear();
        // Numeric types take precedence; the string list is used only when the numeric one is
        // empty.
        int[] supportedTypes = mFrontend.getSupportedTypes();
        String[] supportedTypesStr = mFrontend.getSupportedTypesStr();

        if (supportedTypes.length > 0) {
            for (int type : supportedTypes) {
                mSupportedTypes.add(type);
            }

            // The array index equals the type code, so types {1, 3} log as "Terrestrial Satellite
            // " and type 9 logs as "Unknown-9".
            String[] supportedStr = {"Unknown", "Terrestrial", "Cable", "Satellite", "Ip", "Terrestrial2", "Isdbt"};
            for (int fe_type : mSupportedTypes) {
                if (fe_type >= 0 && fe_type < supportedStr.length) {
                    types.append(supportedStr[fe_type]);
                } else {
                    types.append(String.format(Locale.US, "Unknown-%d", fe_type));
                }
                types.append(" ");
            }
        }
        else if (supportedTypesStr.length > 0) {
            mSupportedTypesStr.addAll(Arrays.asList(supportedTypesStr));

            for (String fe_typeStr : mSupportedTypesStr) {
                types.append(String.format(Locale.US, "%s", fe_typeStr));
                types.append(" ");
            }
        }

        Log.i("Dtvfs", String.format(Locale.US, "Streamer<%d>:'%s', supported types:%s",
                mId, mFrontend.getName(), types));
    }

    public void term() {
        mFrontend.close();
    }

    public boolean isReady() {
        // Readiness depends only on the frontend being open, as last done by init().
        return mFrontend != null && mFrontend.isOpen();
    }

    public int getId() {
        return mId;
    }

    public Frontend getFrontend() {
        return mFrontend;
    }

    public String getPath() {
        return mPath;
    }
}
