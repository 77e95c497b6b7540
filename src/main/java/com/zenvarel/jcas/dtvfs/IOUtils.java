/*
 * Declares the native file, poll and extended-attribute calls used by the package, with constants
 * for open flags, seek origins and error codes. Poll sets are native handles passed around as long
 * values; callers create one, add descriptors, wait on it, test each descriptor, and then delete
 * it.
 */
package com.zenvarel.jcas.dtvfs;

class IOUtils {
    static final int O_RDONLY = 0;
    static final int O_WRONLY = 1;
    static final int O_RDWR = 2;
    /**
     * 2048 is 0x800, the Linux value of O_NONBLOCK.
     */
    static final int O_NONBLOCK = 2048;

    static final int SEEK_SET = 0;
    static final int SEEK_CUR = 1;
    static final int SEEK_END = 2;

    /**
     * Negated errno values, EAGAIN (11) and ENODATA (61) on Linux.
     */
    static final int ERRNO_EAGAIN = -11;
    static final int ERRNO_ENODATA = -61;

    static native int[] pipe();

    static native int open(String path, int flags);
    static native void close(int fd);
    static native boolean isOpen(int fd);
    static native int read(int fd, byte[] buffer, int offset, int count);
    static native byte readByte(int fd);
    static native int writeByte(int fd, byte value);
    static native long seek(int fd, int whence, long whereTo);

    /**
     * The returned handle must be released with deletePollFds; Dtvfs does this once per loop pass.
     */
    static native long newPollFds();
    static native void deletePollFds(long pollPtr);
    static native void resetPollFds(long pollPtr);
    static native void addPollFdForRead(long pollPtr, int fd);
    static native void addPollFdForEvent(long pollPtr, int fd);
    static native void addPollFdForError(long pollPtr, int fd);
    static native boolean isPollFdReadyForRead(long pollPtr, int fd);
    static native boolean isPollFdReadyForEvent(long pollPtr, int fd);
    static native boolean isPollFdReadyForError(long pollPtr, int fd);
    /**
     * The timeout is in milliseconds in Dtvfs's use, and false means no descriptor became ready
     * within it.
     */
    static native boolean waitPollNotification(long pollPtr, int timeout);

    static native boolean setxattr(String path, String name, byte[] value, int flags);
    static native byte[] getxattr(String path, String name);
}
