// Stand-in for a session of the device's CAS plugin (android.media.MediaCas.Session): records
// what reaches it in ShadowMediaCas's call list.
package com.zenvarel.jcas.stubs;

import android.media.MediaCas;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaCas.Session.class)
public class ShadowMediaCasSession {
  @RealObject private MediaCas.Session mReal;

  @Implementation
  protected byte[] getSessionId() {
    return ReflectionHelpers.getField(mReal, "mSessionId");
  }

  /**
   * Only recorded, with this session's id; Android hands the ECM to the plugin.
   */
  @Implementation
  protected void processEcm(byte[] data) {
    ShadowMediaCas.record("processEcm", 0, 0, data, getSessionId());
  }

  @Implementation
  protected void processEcm(byte[] data, int offset, int length) {
    byte[] ecm = new byte[length];
    System.arraycopy(data, offset, ecm, 0, length);
    processEcm(ecm);
  }

  @Implementation
  protected void setPrivateData(byte[] data) {
    ShadowMediaCas.record("setPrivateData", 0, 0, data, getSessionId());
  }

  @Implementation
  protected void sendSessionEvent(int event, int arg, byte[] data) {
    ShadowMediaCas.record("sendSessionEvent", event, arg, data, getSessionId());
  }

  @Implementation
  protected void close() {
    ShadowMediaCas.forget(mReal);
  }
}
