/*
 * Runs one background supervisor thread that watches the frontend of the first streamer under the
 * dtvfs mount, and tells the rest of the package whether dtvfs is up. When that frontend opens, it
 * builds the streamer list and calls onStart on each listener. When poll reports an error on it,
 * it calls onStop and clears the list. While the device is not interactive, and standby filtering
 * is off, it terminates the streamers and reconnects them once the device is interactive again.
 * Callers should call init, with a Context if power handling is wanted, before relying on isAlive
 * or the streamers.
 */
package com.zenvarel.jcas.dtvfs;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.zenvarel.jcas.dtvcommon.configuration.DtvConfig;

import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Dtvfs {
    public static final String TAG = "Dtvfs";

    /*************************************************************************
     * public application constants                                          *
     *************************************************************************/
    // path for streamers
    public static final String ROOT_PATH = "/mnt/dtvfs/";
    // path for live streamers
    public static final String LIVE_PATH = ROOT_PATH + "live/";
    // path for streamers installation
    public static final String INSTALLER_PATH = ROOT_PATH + "installer";

    /*************************************************************************
     * static values                                                         *
     *************************************************************************/
    private static Thread mSupervisorThread = null;
    /**
     * Guards creation of the supervisor thread and every access to mContexts.
     */
    private static final Object mSupervisorLock = new Object();
    /**
     * Written only from the supervisor thread, in notifyAlive and notifyDeath.
     */
    private static boolean mIsAlive;
    /**
     * Copied from DtvConfig each time a supervisor thread starts; later config changes are not
     * seen until a new thread runs.
     */
    private static boolean mFilteringOnStandby;

    /**
     * If no supervisor is running, this also starts one through initIfNeeded.
     */
    public static boolean isAlive() {
        initIfNeeded();
        return mIsAlive;
    }

    /*************************************************************************
     * static initialization                                                 *
     *************************************************************************/
    static {
        // Loaded when the class is initialized, so the native methods called from here can bind to
        // it.
        System.loadLibrary("dtvfs-jni");
    }

    /*************************************************************************
     * monitoring thread life cycle                                          *
     *************************************************************************/
    public interface LifeCycleListener {
        public void onStart();
        public void onStop();
    }
    /**
     * Copy-on-write lets the supervisor thread iterate the listeners while other threads add or
     * remove them.
     */
    private static CopyOnWriteArrayList<LifeCycleListener> mLifeCycleListeners = new CopyOnWriteArrayList<>();
    /**
     * Weak keys mean registering a Context does not keep it reachable; only the keys are ever
     * read, by isPowerOff.
     */
    private static WeakHashMap<Context, String> mContexts = new WeakHashMap<>();

    public static void init() {
        init(null);
    }

    /**
     * Repeated calls only add contexts; the lock ensures at most one supervisor thread is started
     * at a time.
     */
    public static void init(Context context) {
        synchronized(mSupervisorLock) {
            if (context != null)
                mContexts.put(context, Thread.currentThread().getName());
            if (mSupervisorThread == null) {
                mSupervisorThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        monitorDtvfs();
                    }
                }, "DTVFS_Supervisor");
                mSupervisorThread.start();
            }
        }
    }

    public static void addLifeCycleListener(LifeCycleListener listener) {
        mLifeCycleListeners.add(listener);
    }

    public static void removeLifeCycleListener(LifeCycleListener listener) {
        mLifeCycleListeners.remove(listener);
    }

    /**
     * Logs a warning with a stack trace when no supervisor exists yet, then starts one.
     */
    static void initIfNeeded() {
        if (mSupervisorThread == null) {
            Log.w(TAG, "Dtvfs.initIfNeeded: this should not happen if you use the new API", new Exception());
        }
        init();
    }

    public static boolean isFilteringOnStandby() {
        return mFilteringOnStandby;
    }

    /**
     * Takes the PowerManager from the first registered context. With no context registered it
     * returns false, so power-off handling never runs.
     */
    private static boolean isPowerOff() {
        PowerManager powerMgr = null;
        synchronized(mSupervisorLock) {
            for (Context context: mContexts.keySet()) {
                powerMgr = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                break;
            }
        }
        // A non-interactive device, such as one with the screen off, counts as powered off here.
        return powerMgr != null && !powerMgr.isInteractive();
    }

    private static void notifyAlive() {
        Log.i(TAG, "Dtvfs.notifyAlive: dtvfs is alive");
        mIsAlive = true;
        // The streamer list is built before the listeners run, so onStart can already use the
        // streamers.
        Streamer.buildStreamerList();
        for (LifeCycleListener listener: mLifeCycleListeners) {
            listener.onStart();
        }
    }

    private static void notifyDeath() {
        Log.i(TAG, "Dtvfs.notifyDeath: dtvfs is dead");
        // Listeners are called before mIsAlive turns false and before the streamer list is
        // cleared.
        for (LifeCycleListener listener: mLifeCycleListeners) {
            listener.onStop();
        }
        mIsAlive = false;
        Streamer.clearStreamerList();
    }

    private static void monitorDtvfs() {
        int fd = -1;
        // dtvfs counts as alive exactly while this frontend file can be opened and reports no poll
        // error.
        String frontendPath = ROOT_PATH + "/streamers/streamer_0/frontend";
        boolean powerOffNoticed = false;
        // Ensures the existence message is logged once per period of absence, not on every 100 ms
        // retry.
        boolean printNotExistMessage = true;
        mFilteringOnStandby = DtvConfig.get().tuner.filteringOnStandby;

        while (true) {
            /* check if the frontend of the first streamer exists */
            if (fd == -1) {
                if (printNotExistMessage) {
                    Log.i(TAG, String.format("Dtvfs.monitorDtvfs: check if %s exists", frontendPath));
                    printNotExistMessage = false;
                }
                // While the file is missing, this open is retried about every 100 ms through the
                // sleep in the outer else branch.
                fd = IOUtils.open(frontendPath, IOUtils.O_RDONLY);
                if (fd != -1) {
                    notifyAlive();
                }
            }

            if (fd != -1) {
                long pollFds = IOUtils.newPollFds();
                IOUtils.addPollFdForError(pollFds, fd);
                // Waits up to 100 ms. True means the error condition was raised on the frontend,
                // which is handled as dtvfs going away.
                if (IOUtils.waitPollNotification(pollFds, 100)) {
                    if (IOUtils.isPollFdReadyForError(pollFds, fd)) {
                        notifyDeath();
                        IOUtils.close(fd);
                        fd = -1;
                        printNotExistMessage = true;
                        powerOffNoticed = false;
                    }
                }

                else {
                    // Reached only on a poll timeout. With filteringOnStandby set, power state is
                    // ignored and the streamers keep running.
                    if (isPowerOff() && !mFilteringOnStandby) {
                        // powerOffNoticed is always false on entry, so each power-off gets the 3 s
                        // grace. If the device turns interactive within it, the inner loop never
                        // runs and the streamers are left untouched.
                        if (!powerOffNoticed) {
                            Log.i(TAG, "Dtvfs.monitorDtvfs: power off, wait 3s before releasing streamers");
                            try {
                                /* wait 3 seconds before releasing streamers */
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                // An interrupt during the grace wait leaves the supervisor loop
                                // entirely.
                                break;
                            }
                        }
                        // Polls the power state every 100 ms. The streamers are terminated once
                        // per power-off, the first time the frontend is still found open.
                        while (isPowerOff()) {
                            if (IOUtils.isOpen(fd)) {
                                if (!powerOffNoticed) {
                                    powerOffNoticed = true;
                                    Log.i(TAG, "Dtvfs.monitorDtvfs: disconnect streamers");
                                    Streamer.termStreamers();
                                }
                            } else {
                                // The frontend was closed while powered off, so after power
                                // returns it is handled as a death rather than a reconnect.
                                fd = -1;
                            }

                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                // An interrupt here ends only this wait loop, not the supervisor
                                // loop.
                                break;
                            }
                        }
                        // Once interactive again, a closed frontend means dtvfs is gone. Otherwise
                        // the streamers are reconnected only if they were terminated above.
                        if (!IOUtils.isOpen(fd)) {
                            printNotExistMessage = true;
                            fd = -1;
                            powerOffNoticed = false;
                            notifyDeath();
                        } else if (powerOffNoticed) {
                            powerOffNoticed = false;
                            Log.i(TAG, "Dtvfs.monitorDtvfs: reconnect streamers");
                            Streamer.reconnectStreamers();
                        }
                    }
                }

                // Each iteration makes a new poll set and frees it here, so handles do not pile
                // up.
                IOUtils.deletePollFds(pollFds);
            } else {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

        // Runs only after an interrupt. Clearing the thread reference lets a later init start a
        // fresh supervisor.
        IOUtils.close(fd);
        mSupervisorThread = null;
    }
}
