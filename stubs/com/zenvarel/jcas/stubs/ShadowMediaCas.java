// Stand-in for the device's CAS plugin: android.media.MediaCas and MediaCas.enumeratePlugins,
// holding one plugin (Widevine CAS id 0x4AD4). It never grants a licence by itself; only a test's
// own call to fireEvent may send an arbitrary event such as 2006 (licence ready).
package com.zenvarel.jcas.stubs;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.media.MediaCas;
import android.media.MediaCasException;
import android.os.Handler;
import android.util.Base64;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaCas.class)
public class ShadowMediaCas {
  public static final int CAS_ID = 0x4AD4;

  /** One call that reached the plugin; sessionId is null for plugin-wide calls. */
  public static final class Call {
    public final String name;
    public final int event;
    public final int arg;
    public final byte[] data;
    public final byte[] sessionId;

    Call(String name, int event, int arg, byte[] data, byte[] sessionId) {
      this.name = name;
      this.event = event;
      this.arg = arg;
      this.data = data;
      this.sessionId = sessionId;
    }
  }

  private static final List<Call> sCalls = new CopyOnWriteArrayList<>();
  private static final List<ShadowMediaCas> sOpen = new CopyOnWriteArrayList<>();
  private static volatile boolean sProvisioned;
  private static volatile boolean sLicensed;
  private static int sNextSession;

  @RealObject private MediaCas mReal;
  private MediaCas.EventListener mListener;
  private Handler mHandler;
  private final List<MediaCas.Session> mSessions = new CopyOnWriteArrayList<>();

  /** Forgets plugin state and recorded calls; call between tests. */
  public static void reset() {
    sCalls.clear();
    sOpen.clear();
    sProvisioned = false;
    sLicensed = false;
  }

  /** The calls named name (processEcm, processEmm, setPrivateData, sendEvent, ...) in order. */
  public static List<Call> calls(String name) {
    List<Call> out = new ArrayList<>();
    for (Call c : sCalls) {
      if (c.name.equals(name)) {
        out.add(c);
      }
    }
    return out;
  }

  public static boolean isLicensed() {
    return sLicensed;
  }

  /** Test-only: every open plugin instance sends this event to its listener. */
  public static void fireEvent(int event, int arg, byte[] data) {
    for (ShadowMediaCas cas : sOpen) {
      cas.post(event, arg, data);
    }
  }

  /** Test-only: the open session with this id sends a session event. */
  public static void fireSessionEvent(byte[] sessionId, int event, int arg, byte[] data) {
    for (ShadowMediaCas cas : sOpen) {
      for (MediaCas.Session s : cas.mSessions) {
        if (Arrays.equals(s.getSessionId(), sessionId)) {
          cas.mHandler.post(() -> cas.mListener.onSessionEvent(cas.mReal, s, event, arg, data));
        }
      }
    }
  }

  static void record(String name, int event, int arg, byte[] data, byte[] sessionId) {
    sCalls.add(new Call(name, event, arg, data, sessionId));
  }

  static void forget(MediaCas.Session session) {
    for (ShadowMediaCas cas : sOpen) {
      cas.mSessions.remove(session);
    }
  }

  /**
   * Returns one fixed descriptor, whereas Android lists the CAS plugins installed on the device.
   */
  @Implementation
  protected static MediaCas.PluginDescriptor[] enumeratePlugins() {
    MediaCas.PluginDescriptor d = ReflectionHelpers.callConstructor(MediaCas.PluginDescriptor.class);
    ReflectionHelpers.setField(d, "mCASystemId", CAS_ID);
    ReflectionHelpers.setField(d, "mName", "Widevine CAS stand-in");
    return new MediaCas.PluginDescriptor[] {d};
  }

  @Implementation
  protected void __constructor__(int casSystemId) throws MediaCasException.UnsupportedCasException {
    if (casSystemId != CAS_ID) {
      throw new MediaCasException.UnsupportedCasException("no plugin for " + casSystemId);
    }
    sOpen.add(this);
  }

  /**
   * A null handler is stored as is; Android then uses the current thread's looper, the main looper
   * or an internal thread.
   */
  @Implementation
  protected void setEventListener(MediaCas.EventListener listener, Handler handler) {
    mListener = listener;
    mHandler = handler;
  }

  private void post(int event, int arg, byte[] data) {
    if (event == 2006 || event == 2007) {
      sLicensed = true;
    } else if (event == 2009 || event == -4002) {
      sLicensed = false;
    }
    if (mListener != null) {
      mHandler.post(() -> mListener.onEvent(mReal, event, arg, data));
    }
  }

  /**
   * Android hands the string to the plugin; the stub only records it and posts an event of its own
   * to the listener.
   */
  @Implementation
  protected void provision(String provisionString) {
    record("provision", 0, 0, provisionString == null ? null : provisionString.getBytes(), null);
    if (provisionString == null || provisionString.isEmpty()) {
      if (sProvisioned) {
        post(1002, 0, null);
      } else {
        String nonce = Long.toHexString(System.nanoTime());
        post(1000, 0, ("individualization-request-" + nonce).getBytes());
      }
    } else {
      String pssh = Base64.encodeToString(provisionString.getBytes(), Base64.NO_WRAP);
      post(2000, 0, ("license-request:" + pssh).getBytes());
    }
  }

  @Implementation
  protected void sendEvent(int event, int arg, byte[] data) {
    record("sendEvent", event, arg, data, null);
    if (event == 1001 && data != null && data.length > 0) {
      sProvisioned = true;
      post(1002, 0, null);
    }
  }

  /**
   * Only recorded here; Android passes the EMM to the plugin.
   */
  @Implementation
  protected void processEmm(byte[] data) {
    record("processEmm", 0, 0, data, null);
  }

  @Implementation
  protected void processEmm(byte[] data, int offset, int length) {
    processEmm(Arrays.copyOfRange(data, offset, offset + length));
  }

  @Implementation
  protected void setPrivateData(byte[] data) {
    record("setPrivateData", 0, 0, data, null);
  }

  @Implementation
  protected void refreshEntitlements(int refreshType, byte[] refreshData) {
    record("refreshEntitlements", refreshType, 0, refreshData, null);
  }

  /**
   * The session id is a 4-byte big-endian counter made here, not one issued by a plugin.
   */
  @Implementation
  protected MediaCas.Session openSession() {
    int n;
    synchronized (ShadowMediaCas.class) {
      n = ++sNextSession;
    }
    byte[] id = ByteBuffer.allocate(4).putInt(n).array();
    MediaCas.Session session = ReflectionHelpers.callConstructor(MediaCas.Session.class,
        from(MediaCas.class, mReal), from(byte[].class, id));
    mSessions.add(session);
    post(3000, n, null);
    return session;
  }

  /**
   * Usage and scrambling mode are ignored; Android passes them to the plugin.
   */
  @Implementation
  protected MediaCas.Session openSession(int sessionUsage, int scramblingMode) {
    return openSession();
  }

  @Implementation
  protected void close() {
    sOpen.remove(this);
    mSessions.clear();
  }
}
