/*
 * Stand-in for the dtvfs kernel device and its JNI library libdtvfs-jni (not to be had here):
 * Robolectric shadows of the native members of com.zenvarel.jcas.dtvfs.IOUtils, Frontend, Filter,
 * Media and of Dtvfs's static initializer, over one stand-in streamer (streamer_0) whose frontend
 * info/state/uri/transport, per-PID section broadcast, xattrs and EN50607 outdoor unit are set by
 * the test through the static methods below. Media files are read as real files.
 */
package com.zenvarel.jcas.stubs;

import com.zenvarel.jcas.dtvfs.Frontend;
import com.zenvarel.jcas.dtvfs.Transport;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps every piece of device state in static fields guarded by LOCK, and maps each fd handed out
 * by open or pipe to a Node that the shadows look up by number. Test setters and the write, start
 * and state calls change this state and then call LOCK.notifyAll(), which wakes
 * waitPollNotification so it runs Poll.scan again. That scan gives a filter read-readiness when
 * its queue holds a section, a pipe end when it holds a byte, a frontend an event when it has not
 * read the latest state version, and a frontend or filter an error while the device is absent.
 * Sections reach a filter in two ways: putSections pushes them into filters that are already
 * started, and jniStart pulls in what is currently broadcast on the filter's pid. reset() clears
 * the listener list before making the device absent and interrupting the supervisor, then rebuilds
 * the defaults under LOCK.
 */
public final class DtvfsStandIn {
    public static final String STREAMER = "/mnt/dtvfs/streamers/streamer_0";
    /** Media files are taken as constant-rate streams of this many bytes per second. */
    public static final int MEDIA_BYTES_PER_SECOND = 1880;
    private static final int EAGAIN = -11, EBADF = -9, EINVAL = -22;

    private static final Object LOCK = new Object();
    private static boolean sPresent;
    private static String sName;
    private static int[] sTypes;
    private static int sStatus, sVersion;
    private static boolean sSignal;
    private static String sUri;
    private static Transport sTransport;
    private static int sOduAvailable, sOduInUse;
    private static final Map<Integer, List<byte[]>> sSections = new HashMap<>();
    private static final Map<String, Map<String, byte[]>> sXattrs = new HashMap<>();
    private static final Map<Integer, Node> sFds = new HashMap<>();
    private static final Map<Long, Poll> sPolls = new ConcurrentHashMap<>();
    private static int sNextFd = 3;
    private static final AtomicLong sNextPoll = new AtomicLong(1);

    /** One open file of the device: a frontend, a filter, a pipe end or a media file. */
    private static class Node {
        boolean frontend, filter;
        int seenVersion;                          // frontend: last state version read
        int pid = -1, tableId = -1;               // filter: table filter when tableId >= 0
        byte[] values, masks, modes;
        boolean started;
        ArrayDeque<byte[]> queue = new ArrayDeque<>();
        ArrayDeque<Byte> pipe;                    // pipe: shared by both ends
        RandomAccessFile file;                    // media
        String path;
        long guardBytes;
        String timeShiftPath;
    }

    /** Registered and ready poll bits per fd: 1 read, 2 event (frontend state), 4 error. */
    private static class Poll {
        final Map<Integer, Integer> want = new HashMap<>(), ready = new HashMap<>();

        boolean scan() {
            ready.clear();
            want.forEach((fd, bits) -> {
                Node n = sFds.get(fd);
                int r = n == null ? 0 : ((n.filter ? !n.queue.isEmpty() : n.pipe != null && !n.pipe.isEmpty()) ? 1 : 0)
                        | (n.frontend && n.seenVersion != sVersion ? 2 : 0)
                        | ((n.frontend || n.filter) && !sPresent ? 4 : 0);
                if ((r & bits) != 0)
                    ready.put(fd, r & bits);
            });
            return !ready.isEmpty();
        }
    }

    private DtvfsStandIn() {}

    /**
     * Ends a running Dtvfs supervisor (the device goes away, then its thread is interrupted),
     * drops listeners, files, sections, xattrs and the installer file, and brings the device back
     * with its default frontend: idle, no signal, no uri, no transport.
     */
    public static void reset() throws InterruptedException {
        Class<?> dtvfs = com.zenvarel.jcas.dtvfs.Dtvfs.class;
        ReflectionHelpers.<List<?>>getStaticField(dtvfs, "mLifeCycleListeners").clear();
        Thread supervisor = ReflectionHelpers.getStaticField(dtvfs, "mSupervisorThread");
        setPresent(false);
        if (supervisor != null) {
            supervisor.interrupt();
            supervisor.join(5000);
        }
        synchronized (LOCK) {
            for (Node n : sFds.values())
                closeQuietly(n);
            sFds.clear();
            sSections.clear();
            sXattrs.clear();
            sName = "dtvfs-stand-in";
            sTypes = new int[] {Transport.TYPE_TERRESTRIAL, Transport.TYPE_CABLE, Transport.TYPE_TERRESTRIAL_2};
            sStatus = Frontend.STATE_IDLE;
            sSignal = false;
            sUri = "";
            sTransport = null;
            sOduAvailable = 0;
            sOduInUse = 0;
        }
        new File("/mnt/dtvfs/installer").delete();
        setPresent(true);
    }

    /** The device appears (its streamer_0 directory exists) or goes away (poll errors). */
    public static void setPresent(boolean present) {
        if (present)
            new File(STREAMER).mkdirs();
        synchronized (LOCK) {
            sPresent = present;
            LOCK.notifyAll();
        }
    }

    public static void setInfo(String name, int... types) {
        synchronized (LOCK) {
            sName = name;
            sTypes = types.clone();
        }
    }

    /** A state change wakes the frontend's poll event. */
    public static void setFrontend(int status, boolean signal, String uri) {
        synchronized (LOCK) {
            sStatus = status;
            sSignal = signal;
            sUri = uri;
            sVersion++;
            LOCK.notifyAll();
        }
    }

    /** The transport the frontend streams, with its signal measurements. */
    public static void setTransport(Transport transport) {
        synchronized (LOCK) {
            sTransport = transport;
        }
    }

    /** Replaces what is broadcast on pid; started filters receive each matching section once. */
    public static void putSections(int pid, byte[]... sections) {
        synchronized (LOCK) {
            sSections.put(pid, new ArrayList<>(List.of(sections)));
            for (Node n : sFds.values())
                if (n.filter && n.started && n.pid == pid)
                    deliver(n, sections);
            LOCK.notifyAll();
        }
    }

    /** The outdoor unit's user bands, bit k for band k: available and in use. */
    public static void setOdu(int available, int inUse) {
        synchronized (LOCK) {
            sOduAvailable = available;
            sOduInUse = inUse;
        }
    }

    public static String getXattr(String path, String name) {
        byte[] v = ShadowIOUtils.getxattr(path, name);
        return v == null ? null : new String(v, StandardCharsets.UTF_8);
    }

    public static String getTimeShiftPath(String mediaPath) {
        synchronized (LOCK) {
            for (Node n : sFds.values())
                if (n.file != null && n.path.equals(mediaPath))
                    return n.timeShiftPath;
            return null;
        }
    }

    private static void deliver(Node filter, byte[][] sections) {
        for (byte[] s : sections)
            if (matches(filter, s))
                filter.queue.add(s.clone());
    }

    /**
     * Table filter: table_id equal. Section filter: the Tuner stand-in's rule (ShadowFilter.matches),
     * filter byte i being raw section byte i.
     */
    private static boolean matches(Node f, byte[] s) {
        if (f.tableId >= 0)
            return s.length > 0 && (s[0] & 0xff) == f.tableId;
        if (f.values == null)
            return true;
        com.zenvarel.jcas.sipsi.mpeg.SectionFilter filter =
                new com.zenvarel.jcas.sipsi.mpeg.SectionFilter(f.values.length);
        filter.codes = f.values;
        filter.masks = f.masks;
        if (f.modes != null)
            filter.modes = f.modes;
        return com.zenvarel.jcas.stubs.ShadowFilter.matches(filter, s);
    }

    private static Node node(int fd) {
        return sFds.get(fd);
    }

    private static int add(Node n) {
        sFds.put(sNextFd, n);
        return sNextFd++;
    }

    private static void closeQuietly(Node n) {
        try {
            if (n.file != null)
                n.file.close();
        } catch (IOException e) {
            // already gone
        }
    }

    /** EN50607 answer: 0x74 then the 32-band mask, band 0 in the low bit of the last byte. */
    private static byte[] oduAnswer(byte[] value) {
        try {
            JSONObject json = new JSONObject(new String(value, StandardCharsets.UTF_8));
            if (!"en50607".equals(json.optString("command")))
                return value;
            String hex = new String(Base64.getDecoder().decode(json.getString("data")), StandardCharsets.UTF_8);
            int command = Integer.parseInt(hex.substring(0, 2), 16);
            if (command != 0x7a && command != 0x7c)
                return null;
            int mask = command == 0x7a ? sOduAvailable : sOduInUse;
            String reply = String.format("74%08x", mask) + '\0';
            json.put("data", Base64.getEncoder().encodeToString(reply.getBytes(StandardCharsets.UTF_8)));
            return json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            return value;
        }
    }

    @Implements(className = "com.zenvarel.jcas.dtvfs.Dtvfs", isInAndroidSdk = false)
    public static class ShadowDtvfs {
        /** Dtvfs's static fields, without loading libdtvfs-jni. */
        @Implementation
        protected static void __staticInitializer__() {
            Class<?> c = com.zenvarel.jcas.dtvfs.Dtvfs.class;
            ReflectionHelpers.setStaticField(c, "mSupervisorLock", new Object());
            ReflectionHelpers.setStaticField(c, "mLifeCycleListeners", new CopyOnWriteArrayList<>());
            ReflectionHelpers.setStaticField(c, "mContexts", new WeakHashMap<>());
        }
    }

    @Implements(className = "com.zenvarel.jcas.dtvfs.IOUtils", isInAndroidSdk = false)
    public static class ShadowIOUtils {
        @Implementation
        protected static int[] pipe() {
            synchronized (LOCK) {
                Node r = new Node(), w = new Node();
                r.pipe = w.pipe = new ArrayDeque<>();
                return new int[] {add(r), add(w)};
            }
        }

        /** Streamer nodes exist while the device is present; any other path is a real file. */
        @Implementation
        protected static int open(String path, int flags) {
            path = path.replaceAll("/+", "/");
            synchronized (LOCK) {
                Node n = new Node();
                if (path.startsWith("/mnt/dtvfs/streamers/")) {
                    if (!sPresent || !path.startsWith(STREAMER + "/"))
                        return -1;
                    n.frontend = path.endsWith("/frontend");
                    n.filter = path.endsWith("/filter");
                    if (!n.frontend && !n.filter)
                        return -1;
                    n.seenVersion = sVersion;
                } else {
                    try {
                        if (!new File(path).isFile())
                            return -1;
                        n.file = new RandomAccessFile(path, "r");
                        n.path = path;
                    } catch (IOException e) {
                        return -1;
                    }
                }
                return add(n);
            }
        }

        @Implementation
        protected static void close(int fd) {
            synchronized (LOCK) {
                Node n = sFds.remove(fd);
                if (n != null)
                    closeQuietly(n);
            }
        }

        @Implementation
        protected static boolean isOpen(int fd) {
            synchronized (LOCK) {
                return sFds.containsKey(fd);
            }
        }

        /** A filter gives one queued section per call, or EAGAIN; a media file reads on. */
        @Implementation
        protected static int read(int fd, byte[] buffer, int offset, int count) {
            synchronized (LOCK) {
                Node n = node(fd);
                if (n == null)
                    return EBADF;
                if (n.file != null) {
                    try {
                        return Math.max(0, n.file.read(buffer, offset, count));
                    } catch (IOException e) {
                        return EINVAL;
                    }
                }
                byte[] s = n.queue.poll();
                if (s == null)
                    return EAGAIN;
                int len = Math.min(count, s.length);
                System.arraycopy(s, 0, buffer, offset, len);
                return len;
            }
        }

        @Implementation
        protected static byte readByte(int fd) {
            synchronized (LOCK) {
                Node n = node(fd);
                Byte b = n == null || n.pipe == null ? null : n.pipe.poll();
                return b == null ? 0 : b;
            }
        }

        @Implementation
        protected static int writeByte(int fd, byte value) {
            synchronized (LOCK) {
                Node n = node(fd);
                if (n == null || n.pipe == null)
                    return EBADF;
                n.pipe.add(value);
                LOCK.notifyAll();
                return 1;
            }
        }

        @Implementation
        protected static long seek(int fd, int whence, long whereTo) {
            synchronized (LOCK) {
                Node n = node(fd);
                if (n == null || n.file == null)
                    return EBADF;
                try {
                    long base = whence == 0 ? 0 : whence == 1 ? n.file.getFilePointer() : n.file.length();
                    if (base + whereTo < 0)
                        return EINVAL;
                    n.file.seek(base + whereTo);
                    return base + whereTo;
                } catch (IOException e) {
                    return EINVAL;
                }
            }
        }

        // A poll handle is used by the one thread that made it; only its scan reads device state.
        @Implementation
        protected static long newPollFds() {
            long ptr = sNextPoll.getAndIncrement();
            sPolls.put(ptr, new Poll());
            return ptr;
        }

        @Implementation
        protected static void deletePollFds(long pollPtr) {
            sPolls.remove(pollPtr);
        }

        @Implementation
        protected static void resetPollFds(long pollPtr) {
            sPolls.put(pollPtr, new Poll());
        }

        @Implementation
        protected static void addPollFdForRead(long pollPtr, int fd) {
            sPolls.get(pollPtr).want.merge(fd, 1, (x, y) -> x | y);
        }

        @Implementation
        protected static void addPollFdForEvent(long pollPtr, int fd) {
            sPolls.get(pollPtr).want.merge(fd, 2, (x, y) -> x | y);
        }

        @Implementation
        protected static void addPollFdForError(long pollPtr, int fd) {
            sPolls.get(pollPtr).want.merge(fd, 4, (x, y) -> x | y);
        }

        @Implementation
        protected static boolean isPollFdReadyForRead(long pollPtr, int fd) {
            return (sPolls.get(pollPtr).ready.getOrDefault(fd, 0) & 1) != 0;
        }

        @Implementation
        protected static boolean isPollFdReadyForEvent(long pollPtr, int fd) {
            return (sPolls.get(pollPtr).ready.getOrDefault(fd, 0) & 2) != 0;
        }

        @Implementation
        protected static boolean isPollFdReadyForError(long pollPtr, int fd) {
            return (sPolls.get(pollPtr).ready.getOrDefault(fd, 0) & 4) != 0;
        }

        /** Waits up to timeout ms (-1: forever, 0: not at all) for a registered fd to be ready. */
        @Implementation
        protected static boolean waitPollNotification(long pollPtr, int timeout) {
            synchronized (LOCK) {
                Poll p = sPolls.get(pollPtr);
                long deadline = System.currentTimeMillis() + timeout;
                while (!p.scan()) {
                    long left = deadline - System.currentTimeMillis();
                    if (timeout == 0 || (timeout > 0 && left <= 0))
                        return false;
                    try {
                        LOCK.wait(timeout < 0 ? 0 : left);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return p.scan();
                    }
                }
                return true;
            }
        }

        /** Values are kept per path; a command to the streamer gets the outdoor unit's answer. */
        @Implementation
        protected static boolean setxattr(String path, String name, byte[] value, int flags) {
            synchronized (LOCK) {
                byte[] v = name.equals("user.streamer.command") ? oduAnswer(value) : value.clone();
                Map<String, byte[]> attrs = sXattrs.computeIfAbsent(path.replaceAll("/+", "/"), k -> new HashMap<>());
                if (v == null)
                    attrs.remove(name);
                else
                    attrs.put(name, v);
                return true;
            }
        }

        @Implementation
        protected static byte[] getxattr(String path, String name) {
            synchronized (LOCK) {
                byte[] v = sXattrs.getOrDefault(path.replaceAll("/+", "/"), Map.of()).get(name);
                return v == null ? null : v.clone();
            }
        }
    }

    @Implements(value = Frontend.class, isInAndroidSdk = false)
    public static class ShadowFrontend {
        @RealObject
        private Frontend mReal;

        private static Node frontend(int fd) {
            Node n = node(fd);
            return n != null && n.frontend ? n : null;
        }

        @Implementation
        protected void jniGetInfo(int fd) {
            synchronized (LOCK) {
                boolean open = frontend(fd) != null;
                ReflectionHelpers.setField(mReal, "mName", open ? sName : null);
                ReflectionHelpers.setField(mReal, "mSupportedTypes", open ? sTypes.clone() : new int[0]);
                ReflectionHelpers.setField(mReal, "mSupportedTypesStr", new String[0]);
            }
        }

        /** Fills the state and the frontend's uri, and marks the state change as seen. */
        @Implementation
        protected void jniGetState(int fd, Frontend.State state) {
            synchronized (LOCK) {
                Node n = frontend(fd);
                if (n == null) {
                    state.clear();
                    return;
                }
                state.status = sStatus;
                state.signal = sSignal;
                n.seenVersion = sVersion;
                ReflectionHelpers.setField(mReal, "mUri", sUri);
            }
        }

        @Implementation
        protected void jniGetEffectiveTransportParameters(int fd, Transport transport) {
            synchronized (LOCK) {
                if (frontend(fd) == null || sTransport == null)
                    return;
                ReflectionHelpers.setField(transport, "mType", sTransport.getType());
                transport.setFrequency(sTransport.getFrequency());
                transport.setIpAddress(sTransport.getIpAddress());
                transport.setIpPort(sTransport.getIpPort());
            }
        }

        @Implementation
        protected boolean jniGetSignalQuality(int fd, Transport transport) {
            synchronized (LOCK) {
                if (frontend(fd) == null || sTransport == null)
                    return false;
                transport.setSignalStrength(sTransport.getSignalStrength());
                transport.setSignalNoiseRatio(sTransport.getSignalNoiseRatio());
                transport.setBitErrorRate(sTransport.getBitErrorRate());
                transport.setPreBitErrorRate(sTransport.getPreBitErrorRate());
                transport.setPostBitErrorRate(sTransport.getPostBitErrorRate());
                ReflectionHelpers.setField(transport, "mTuned", sSignal);
                return true;
            }
        }
    }

    @Implements(className = "com.zenvarel.jcas.dtvfs.Filter", isInAndroidSdk = false)
    public static class ShadowFilter {
        private static Node filter(int fd) {
            Node n = node(fd);
            return n != null && n.filter ? n : null;
        }

        @Implementation
        protected void jniSetTableFilter(int fd, int pid, int tableId, boolean isKeepAlive,
                boolean isRepeat, boolean isCheckCrc) {
            synchronized (LOCK) {
                Node n = filter(fd);
                if (n != null) {
                    n.pid = pid;
                    n.tableId = tableId;
                    n.values = null;
                }
            }
        }

        @Implementation
        protected void jniSetSectionFilter(int fd, int pid, byte[] values, byte[] masks, byte[] modes,
                boolean isKeepAlive, boolean isRepeat, boolean isCheckCrc) {
            synchronized (LOCK) {
                Node n = filter(fd);
                if (n != null) {
                    n.pid = pid;
                    n.tableId = -1;
                    n.values = values.clone();
                    n.masks = masks.clone();
                    n.modes = modes == null ? null : modes.clone();
                }
            }
        }

        /** Starting queues each matching section now on the filter's PID. */
        @Implementation
        protected void jniStart(int fd) {
            synchronized (LOCK) {
                Node n = filter(fd);
                if (n != null) {
                    n.started = true;
                    deliver(n, sSections.getOrDefault(n.pid, List.of()).toArray(new byte[0][]));
                    LOCK.notifyAll();
                }
            }
        }

        @Implementation
        protected void jniStop(int fd) {
            synchronized (LOCK) {
                Node n = filter(fd);
                if (n != null) {
                    n.started = false;
                    n.queue.clear();
                }
            }
        }
    }

    /** Positions over a real file at MEDIA_BYTES_PER_SECOND. */
    @Implements(className = "com.zenvarel.jcas.dtvfs.Media", isInAndroidSdk = false)
    public static class ShadowMedia {
        private static final int START = 0, END = 2, BYTES = 1;

        @Implementation
        protected long jniGetPosition(int fd, int whence, int unit, long param) {
            synchronized (LOCK) {
                Node n = node(fd);
                if (n == null || n.file == null)
                    return EBADF;
                long length;
                try {
                    length = n.file.length();
                } catch (IOException e) {
                    return EINVAL;
                }
                long bytes = whence == START ? 0 : whence == END ? length
                        : unit == BYTES ? Math.min(length, param * MEDIA_BYTES_PER_SECOND) : param;
                return unit == BYTES ? bytes : bytes / MEDIA_BYTES_PER_SECOND;
            }
        }

        /** whence 0: from the start, 1: from the end, 2: at; gives the guard position in bytes. */
        @Implementation
        protected long jniSetGuardTime(int fd, int whence, int offset) {
            synchronized (LOCK) {
                Node n = node(fd);
                if (n == null || n.file == null)
                    return EBADF;
                try {
                    long base = whence == 1 ? n.file.length() : 0;
                    n.guardBytes = Math.max(0, base + (long) offset * MEDIA_BYTES_PER_SECOND);
                    return n.guardBytes;
                } catch (IOException e) {
                    return EINVAL;
                }
            }
        }

        @Implementation
        protected void jniSetTimeShiftPath(int fd, String path) {
            synchronized (LOCK) {
                Node n = node(fd);
                if (n != null)
                    n.timeShiftPath = path;
            }
        }

        @Implementation
        protected void jniSetPositionsSectionDistance(int fd, int interval) {
            // The stand-in keeps no position index, so the distance has no effect.
        }
    }
}
