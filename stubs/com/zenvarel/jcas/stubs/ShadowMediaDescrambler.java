// Stand-in for the device's descrambler (android.media.MediaDescrambler): without a licence from
// the CAS plugin stand-in it cannot descramble and throws MediaCasStateException.
package com.zenvarel.jcas.stubs;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.media.MediaCas;
import android.media.MediaCasException;
import android.media.MediaCasStateException;
import android.media.MediaCodec;
import android.media.MediaDescrambler;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaDescrambler.class)
public class ShadowMediaDescrambler {
  private MediaCas.Session mSession;

  @Implementation
  protected static void __staticInitializer__() {}

  @Implementation
  protected void __constructor__(int casSystemId) throws MediaCasException.UnsupportedCasException {
    if (casSystemId != ShadowMediaCas.CAS_ID) {
      throw new MediaCasException.UnsupportedCasException("no descrambler for " + casSystemId);
    }
  }

  @Implementation
  protected void setMediaCasSession(MediaCas.Session session) {
    mSession = session;
  }

  public MediaCas.Session getSession() {
    return mSession;
  }

  /**
   * Copies src to dst unchanged and ignores cryptoInfo, whereas Android descrambles the subsamples
   * it describes through the plugin.
   */
  @Implementation
  protected int descramble(ByteBuffer src, ByteBuffer dst, MediaCodec.CryptoInfo cryptoInfo) {
    if (mSession == null || !ShadowMediaCas.isLicensed()) {
      throw ReflectionHelpers.callConstructor(MediaCasStateException.class, from(int.class, 4),
          from(String.class, "no licence"), from(String.class, null));
    }
    int n = src.remaining();
    dst.put(src);
    return n;
  }

  @Implementation
  protected void close() {
    mSession = null;
  }
}
