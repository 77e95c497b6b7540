/*
 * Abstract base for a vendor CAS listener: subclasses supply the prepare, event, release and
 * vendor-name hooks. The notify methods pass commands back through the last CommandCallback set,
 * such as the one CasManager builds. With no callback set, notifications are silently dropped.
 */
package com.zenvarel.jcas;

import android.content.Context;

public abstract class CasProjectListener {
  CommandCallback mCallback;

  public abstract void onPrepare(Context context);

  public abstract void onEvent(CasEvent event);

  public abstract void onRelease();

  public abstract String getCasVendorName();

  public void setCommandCallback(CommandCallback callback) {
    mCallback = callback;
  }

  public void notifySessionCommand(
      String sessionId, int serviceId, int eventId, byte[] data) throws CasException {
    if (mCallback != null) {
      mCallback.onSessionCommand(sessionId, serviceId, eventId, data);
    }
  }

  public void notifyConnectionCommand(int serviceId, int eventId, byte[] data)
      throws CasException {
    if (mCallback != null) {
      mCallback.onConnectionCommand(serviceId, eventId, data);
    }
  }

  public interface CommandCallback {
    void onSessionCommand(String sessionId, int serviceId, int eventId, byte[] data)
        throws CasException;

    void onConnectionCommand(int serviceId, int eventId, byte[] data) throws CasException;
  }
}
