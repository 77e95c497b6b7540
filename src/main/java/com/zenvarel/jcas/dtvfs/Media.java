/*
 * Wraps one dtvfs media path as a raw file descriptor that is opened read-only, either blocking or
 * non-blocking, through IOUtils and read in byte chunks. Positions go through two routes:
 * IOUtils.seek for byte offsets, and the native jniGetPosition for start, end and byte/second
 * conversions. jniGetPosition takes a whence code, a unit code and a parameter. The time-shift
 * path, guard time and section distance are pushed to the same descriptor through other native
 * calls, so open() or openNonBlocking() must succeed before any of them. close() releases the
 * descriptor and drops any cached ParcelFileDescriptor.
 */
package com.zenvarel.jcas.dtvfs;

import android.os.ParcelFileDescriptor;

import java.io.IOException;

/**
 * @hide
 * Media is a ts(transport stream) or es(clear stream)
 *   that can be read from dtvfs
 */
public class Media {
    /**
     * data returned by dtvfs is not ready for getting
     */
    public static int ERRNO_EAGAIN = -11;
    /**
     * no data available
     */
    public static int ERRNO_ENODATA = -61;

    /**
     * Whence codes passed to both IOUtils.seek and jniGetPosition.
     */
    private static final int DTV_START_POSITION = 0;
    private static final int DTV_CURRENT_POSITION = 1;
    private static final int DTV_END_POSITION = 2;
    /**
     * Unit codes telling jniGetPosition whether to answer in bytes or in seconds.
     */
    private static final int POSITION_IN_BYTES = 1;
    private static final int POSITION_IN_SECONDS = 2;
    /**
     * Whence codes for jniSetGuardTime; only DTV_TIME_FROM_END is ever passed, by
     * setGuardTimeInSeconds.
     */
    private static final int DTV_TIME_FROM_BEGIN = 0;
    private static final int DTV_TIME_FROM_END = 1;
    private static final int DTV_TIME_AT = 2;

    private String mPath;
    /**
     * -1 while closed; otherwise the value returned by IOUtils.open, which is negative when the
     * open failed.
     */
    private int mFd;
    private ParcelFileDescriptor mParcelFd;

    public Media(String path) {
        mPath = path;
        mFd = -1;
        mParcelFd = null;
    }

    public ParcelFileDescriptor getParcelFD() {
        // The wrapper is built lazily, once per open descriptor; on IOException the stack trace is
        // printed and null is returned.
        if (mFd > 0 && mParcelFd == null) {
            try {
                mParcelFd = ParcelFileDescriptor.fromFd(mFd);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return mParcelFd;
    }

    public boolean isOpen() {
        return IOUtils.isOpen(mFd);
    }

    public boolean open() {
        // Closing first keeps a repeat call from leaving the previous descriptor open, and the
        // cached parcel wrapper is reset so getParcelFD builds one for the new fd.
        close();
        // read-only
        mFd = IOUtils.open(mPath, IOUtils.O_RDONLY);
        mParcelFd = null;
        return mFd >= 0;
    }

    public boolean openNonBlocking() {
        close();
        // read-only, non-blocking
        mFd = IOUtils.open(mPath, IOUtils.O_RDONLY | IOUtils.O_NONBLOCK);
        mParcelFd = null;
        return mFd >= 0;
    }

    public int read(byte[] buf, int byteOffset, int byteCount) {
        return IOUtils.read(mFd, buf, byteOffset, byteCount);
    }

    public long getPositionInBytes() {
        return IOUtils.seek(mFd, DTV_CURRENT_POSITION, 0);
    }

    public long getPositionInSeconds() {
        // Reads the current byte offset, then asks the native side to convert that byte count into
        // seconds.
        return getPositionInSeconds(getPositionInBytes());
    }

    public long getStartPositionInBytes() {
        // The int literal 0xFFFFFFFF widens to -1L here, the same parameter used by all four
        // start/end queries.
        return jniGetPosition(mFd, DTV_START_POSITION, POSITION_IN_BYTES, 0xFFFFFFFF);
    }

    public long getStartPositionInSeconds() {
        return jniGetPosition(mFd, DTV_START_POSITION, POSITION_IN_SECONDS, 0xFFFFFFFF);
    }

    public long getEndPositionInBytes() {
        return jniGetPosition(mFd, DTV_END_POSITION, POSITION_IN_BYTES, 0xFFFFFFFF);
    }

    public long getEndPositionInSeconds() {
        return jniGetPosition(mFd, DTV_END_POSITION, POSITION_IN_SECONDS, 0xFFFFFFFF);
    }

    public long getPositionInBytes(long seconds) {
        return jniGetPosition(mFd, DTV_CURRENT_POSITION, POSITION_IN_BYTES, seconds);
    }

    public long getPositionInSeconds(long bytes) {
        return jniGetPosition(mFd, DTV_CURRENT_POSITION, POSITION_IN_SECONDS, bytes);
    }

    public long setPositionInBytes(long bytes) {
        return IOUtils.seek(mFd, DTV_START_POSITION, bytes);
    }

    public long setPositionInSeconds(long seconds) {
        // Converts seconds to a byte offset natively, then seeks to that offset counted from the
        // start and returns IOUtils.seek's result.
        long bytes = jniGetPosition(mFd, DTV_CURRENT_POSITION, POSITION_IN_BYTES, seconds);
        return IOUtils.seek(mFd, DTV_START_POSITION, bytes);
    }

    public void setTimeShiftPath(String path) {
        jniSetTimeShiftPath(mFd, path);
    }

    public long setGuardTimeInSeconds(int seconds) {
        // The guard time is sent negated and relative to the end: 30 seconds becomes offset -30
        // with DTV_TIME_FROM_END.
        return jniSetGuardTime(mFd, DTV_TIME_FROM_END, -seconds);
    }

    public void setPositionsSectionDistance(int distanceInSeconds) {
        jniSetPositionsSectionDistance(mFd, distanceInSeconds);
    }

    public void close() {
        // mFd is reset to -1 so that isOpen and later calls see the media as closed.
        IOUtils.close(mFd);
        mFd = -1;
        {
            try {
                if (mParcelFd != null) {
                    mParcelFd.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mParcelFd = null;
    }

    native long jniGetPosition(int fd, int whence, int unit, long param);
    native long jniSetGuardTime(int fd, int whence, int offset);
    native void jniSetTimeShiftPath(int fd, String path);
    native void jniSetPositionsSectionDistance(int fd, int interval);
}
