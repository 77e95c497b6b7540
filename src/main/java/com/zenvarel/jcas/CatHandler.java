/*
 * Holds the latest CAT pushed for a CAS connection and forwards it once the connection is ready.
 * pushCat keeps a table only if its version is new and in range. injectIfNeeded sends that table
 * and records its version, and flush forgets both.
 */
package com.zenvarel.jcas;

import com.zenvarel.jcas.dtvcommon.log.DtvLogger;
import com.zenvarel.jcas.sipsi.mpeg.Cat;

public class CatHandler {
    private final CasConnection mCasConnection;
    private final DtvLogger mDtvLog;
    private Cat mCat;

    /**
     * -1 means nothing has been sent yet, so any version from 0 to 31 passes.
     */
    private int mPushedVersionNumber = -1;

    public CatHandler(CasConnection casConnection) {
        mCasConnection = casConnection;
        mDtvLog = mCasConnection.getDtvLog();
    }

    public void pushCat(Cat cat) {
        mDtvLog.i("pushCat version: " + cat.versionNumber);
        if (isValidVersion(cat.versionNumber)) {
            mCat = cat;
        } else {
            mDtvLog.w("invalid  cat: previous version: 0x%x, current version: 0x%x",
                mPushedVersionNumber, cat.versionNumber);
            // An invalid push also discards any pending table not yet injected.
            mCat = null;
        }
    }

    public Cat getCat() {
        return mCat;
    }

    public void injectIfNeeded() {
        if (mCat == null || mCasConnection == null || !mCasConnection.isReady()) {
            return;
        }

        try {
            mDtvLog.i("update cat - version: %d", mCat.versionNumber);
            mCasConnection.updateCat(mCat);
        } catch (CasException e) {
            mDtvLog.w("can't update ca section: " + e.getMessage());
        } finally {
            // Runs even when updateCat fails, so that version is not sent again until the version
            // changes or flush is called.
            mPushedVersionNumber = mCat.versionNumber;
            mCat = null;
        }
    }

    private boolean isValidVersion(int version) {
        // Example: after version 3 is sent, pushing 3 is rejected and 4 is kept. 32 and -1 are
        // always rejected, matching the 5-bit section version field.
        return version >= 0 && version < 32 && version != mPushedVersionNumber;
    }

    public void flush() {
        mCat = null;
        mPushedVersionNumber = -1;
    }
}
