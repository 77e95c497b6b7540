/*
 * Reads demultiplexed sections from a streamer's filter device into a list of byte arrays. A
 * caller opens the filter, configures it with a table or section filter, starts it, and then calls
 * readContent to pull data. Sections are then consumed with popSection or peekSection, or all at
 * once with getTable. With useCache, callers can hand consumed arrays back through
 * addBufferToCache so readContent reuses them instead of allocating.
 */
package com.zenvarel.jcas.dtvfs;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;

public class Filter {
    private Streamer mStreamer;
    private int mFd;
    private boolean mStarted;
    /**
     * Each entry holds the bytes returned by one read call on the filter fd.
     */
    private ArrayList<byte[]> mSections;
    /**
     * Created only when useCache is true; otherwise it stays null and is never touched, because
     * mUseCache is false.
     */
    private ArrayDeque<byte[]> mCachedBuffers;
    private boolean mUseCache;
    /**
     * Scratch space for each read. Reads are capped at 4096 bytes.
     */
    private byte[] mWorkBuffer;

    private static final int MAX_BUFFERS_IN_CACHE = 64;
    private static final int AVERAGE_NUMBER_OF_BUFFERS_IN_CACHE = 16;

    public Filter(Streamer streamer) {
        this(streamer, false);
    }

    public Filter(Streamer streamer, boolean useCache) {
        mStreamer = streamer;
        mFd = -1;
        mSections = new ArrayList<>();
        if (useCache) {
            mCachedBuffers = new ArrayDeque<>(AVERAGE_NUMBER_OF_BUFFERS_IN_CACHE);
            mUseCache = useCache;
        }
        mWorkBuffer = new byte[4096];
    }

    int getFd() {
        return mFd;
    }

    public void open() {
        // open must come before set, start and readContent, because they all pass mFd to native
        // code.
        mFd = IOUtils.open(mStreamer.getPath() + "/filter", IOUtils.O_RDONLY);
    }

    public void close() {
        IOUtils.close(mFd);
        mFd = -1;
        mStarted = false;
    }

    public void set(TableFilter filter) {
        jniSetTableFilter(mFd, filter.pid,
                                filter.tableId,
                                filter.isKeepAlive,
                                filter.isRepeat,
                                filter.isCheckCrc);
    }

    public void set(SectionFilter filter) {
        jniSetSectionFilter(mFd, filter.pid,
                                filter.values,
                                filter.masks,
                                filter.modes,
                                filter.isKeepAlive,
                                filter.isRepeat,
                                filter.isCheckCrc);
    }

    /**
     * Drops the sections, and trims the cache back to 16 buffers. For example, 20 cached buffers
     * become 16, with the ones removed taken from the head, where addBufferToCache inserts.
     */
    public void clearContent() {
        mSections.clear();
        if (mUseCache) {
            while (mCachedBuffers.size() > AVERAGE_NUMBER_OF_BUFFERS_IN_CACHE)
                mCachedBuffers.removeFirst();
        }
    }

    public void start() {
        jniStart(mFd);
        mStarted = true;
    }

    public void stop() {
        jniStop(mFd);
        mStarted = false;
    }

    public boolean isStarted() {
        return mStarted;
    }

    public boolean isUpdated() {
        return !mSections.isEmpty();
    }

    /**
     * Returns the live list itself, so later reads, pops and clears show through to the caller.
     */
    public ArrayList<byte[]> getTable() {
        return mSections;
    }

    public byte[] peekSection() {
        if (mSections.isEmpty())
            return null;
        return mSections.get(0);
    }

    public byte[] popSection() {
        if (mSections.isEmpty())
            return null;
        return mSections.remove(0);
    }

    /**
     * Accepts at most 64 buffers; extra buffers are dropped with a warning. It does nothing when
     * the filter was built without a cache.
     */
    public void addBufferToCache(byte[] buffer) {
        if (!mUseCache)
            return;

        if (mCachedBuffers.size() < MAX_BUFFERS_IN_CACHE)
            mCachedBuffers.addFirst(buffer);
        else
            Log.w("Dtvfs", "too many elements in cache");
    }

    /**
     * Reads until a read returns 0 or less, or until 256 sections are held. Calling it again
     * continues from there.
     */
    public void readContent() {
        int bytesRead;
        do {
            bytesRead = IOUtils.read(mFd, mWorkBuffer, 0, mWorkBuffer.length);
            if (bytesRead > 0) {
                byte[] buffer;
                if (mUseCache) {
                    buffer = mCachedBuffers.pollFirst();
                    // A reused buffer keeps its own length, and a new one is 4096 bytes, so with
                    // the cache an array's length does not equal the number of bytes read.
                    if (buffer == null)
                        buffer = new byte[4096];
                } else {
                    // Without the cache, each section array is exactly as long as the data read.
                    buffer = new byte[bytesRead];
                }
                System.arraycopy(mWorkBuffer, 0, buffer, 0, bytesRead);
                mSections.add(buffer);
            }
        } while (bytesRead > 0 && mSections.size() < 256);
    }

    private native void jniSetTableFilter(int fd, int pid, int tableId, boolean isKeepAlive,
                    boolean isRepeat, boolean isCheckCrc);

    private native void jniSetSectionFilter(int fd, int pid, byte[] values, byte[] masks,
                    byte[] modes, boolean isKeepAlive, boolean isRepeat, boolean isCheckCrc);

    private native void jniStart(int fd);

    private native void jniStop(int fd);
}
