/*
 * Wraps a streamer's frontend file. Tuning and status queries go through native calls on an open
 * descriptor. Filtering, transport checks and raw commands go through extended attributes set on
 * the frontend path. Transports are serialized to JSON with Installer and Util before being
 * written. sendCommand and checkCommand form a write-then-read pair on the same attribute, which
 * EN50607 uses for ODU requests and replies.
 */
package com.zenvarel.jcas.dtvfs;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Frontend {
    private Streamer mStreamer;
    private String mUri;

    private String mName; //name
    private int[] mSupportedTypes; //type
    private String[] mSupportedTypesStr;
    private int mFd;

    /**
     * Filled in by jniGetState; status takes one of the STATE_ values below.
     */
    public static class State {
        public int status;
        public boolean signal;

        public void clear() {
            this.status = STATE_IDLE;
            this.signal = false;
        }
    }

    public static final int STATE_IDLE = 0;
    public static final int STATE_STREAMING = 1;
    public static final int STATE_FILTERING = 2;

    /**
     * The same attribute carries both directions: sendCommand writes a request to it, and
     * checkCommand reads the reply back.
     */
    private static final String DTV_XATTR_STREAMER_COMMAND = "user.streamer.command";
    private static final String DTV_XATTR_START_FILTERING = "user.streamer.start_filtering";
    private static final String DTV_XATTR_CHECK_TRANSPORT = "user.streamer.check_transport";

    public Frontend(Streamer streamer) {
        mFd = -1;
        mStreamer = streamer;
        mUri = "";
    }

    /**
     * The info query runs right after opening, using the new descriptor.
     */
    public void open() {
        mFd = IOUtils.open(mStreamer.getPath() + "/frontend", IOUtils.O_RDONLY);
        jniGetInfo(mFd);
    }

    /**
     * The URI is also reset, so a closed frontend reports an empty URI.
     */
    public void close() {
        IOUtils.close(mFd);
        mFd = -1;
        mUri = "";
    }

    public boolean isOpen() {
        return IOUtils.isOpen(mFd);
    }

    public int getFd() {
        return mFd;
    }

    /**
     * Serializes the transport parameters to JSON and writes them to the start_filtering
     * attribute. If the JSON cannot be built, it returns false without writing anything.
     */
    public boolean startFiltering(Transport transport) {
        JSONObject cmd = new JSONObject();
        try {
            Installer.addTransportParametersToJson(cmd, transport);
            String value = Util.jsonToString(cmd);
            return IOUtils.setxattr(mStreamer.getPath() + "/frontend", DTV_XATTR_START_FILTERING, value.getBytes(), 0);
        } catch (JSONException e) {
            Log.w("Dtvfs", String.format("Frontend.startFiltering: can't create json for transport:%s", transport));
            return false;
        }
    }

    public boolean checkTransport(Transport transport) {
        JSONObject cmd = new JSONObject();
        try {
            Installer.addTransportParametersToJson(cmd, transport);
            String value = Util.jsonToString(cmd);
            return IOUtils.setxattr(mStreamer.getPath() + "/frontend", DTV_XATTR_CHECK_TRANSPORT, value.getBytes(), 0);
        } catch (JSONException e) {
            Log.w("Dtvfs", String.format("Frontend.checkTransport: can't create json for transport:%s", transport));
            return false;
        }
    }

    /**
     * A null command returns false, which covers the null that EN50607.toJson returns on failure.
     */
    public boolean sendCommand(JSONObject command) {
        if (command == null)
            return false;
        return IOUtils.setxattr(mStreamer.getPath() + "/frontend", DTV_XATTR_STREAMER_COMMAND, Util.jsonToString(command).getBytes(), 0);
    }

    /**
     * Returns null if the attribute cannot be read. Text that is not valid JSON also gives null,
     * because the parse error is ignored.
     */
    public JSONObject checkCommand() {
        JSONObject json = null;
        byte[] value = IOUtils.getxattr(mStreamer.getPath() + "/frontend", DTV_XATTR_STREAMER_COMMAND);

        if (value == null)
            return null;

        try {
            json = new JSONObject(new String(value));
        } catch (JSONException e) {
        }

        return json;
    }

    /**
     * This and the two getters below hand mFd to native code, so they need open to have run first.
     */
    public boolean getSignalQuality(Transport expectedTuning) {
        return jniGetSignalQuality(mFd, expectedTuning);
    }

    public void getState(State state) {
        jniGetState(mFd, state);
    }

    public void getEffectiveTransportParameters(Transport parameters) {
        jniGetEffectiveTransportParameters(mFd, parameters);
    }

    public int[] getSupportedTypes() {
        return mSupportedTypes;
    }

    public String[] getSupportedTypesStr() {
        return mSupportedTypesStr;
    }

    public String getName() {
        return mName;
    }

    public String getUri() {
        return mUri;
    }

    native boolean jniGetSignalQuality(int fd, Transport transport);

    native void jniGetState(int fd, State state);

    native void jniGetEffectiveTransportParameters(int fd, Transport transport);

    native void jniGetInfo(int fd);
}
