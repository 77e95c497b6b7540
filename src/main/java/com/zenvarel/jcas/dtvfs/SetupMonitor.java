/*
 * Waits until a set of section filters has received content, while also watching an optional
 * frontend for state events. start() polls a control pipe, the frontend fd and every filter fd not
 * yet updated, and reads content from the filters that are ready. It ends on success, timeout, a
 * stop byte on the pipe or a frontend change. init() must create the pipe before start() and
 * stop(), and term() closes it. Frontend status and signal are cached in mFrontendState, and
 * mFrontendStateChanged stays set until a getter reads them.
 */
package com.zenvarel.jcas.dtvfs;

import java.util.ArrayList;

/**
 * @hide
 */
public class SetupMonitor {

    /**
     * The only byte that start() treats as a stop request; any other byte read from the pipe is
     * consumed and ignored.
     */
    private static final byte CMD_STOP = 1;

    private Frontend mFrontend;
    private Frontend.State mFrontendState;
    /**
     * Set when a poll or the pre-start comparison sees a frontend change; cleared only by
     * getFrontendState and getFrontendSignal.
     */
    private boolean mFrontendStateChanged;
    private final ArrayList<FilterEntry> mEntries = new ArrayList<>();
    private int mControlSenderFd;
    private int mControlReceiverFd = -1;

    /**
     * Pairs a filter with whether start() must wait for it; non-mandatory filters are still read
     * but never hold up success.
     */
    private static class FilterEntry {
        Filter filter;
        boolean mandatory;
        FilterEntry(Filter filter, boolean mandatory) {
            this.filter = filter;
            this.mandatory = mandatory;
        }
    }

    public SetupMonitor() {
        mControlSenderFd = -1;
        mFrontendState = new Frontend.State();
    }
    public void init() {
        // fds[0] is the read end polled by start() and fds[1] is the write end used by stop(), so
        // stop() can wake a blocked start().
        int[] fds = IOUtils.pipe();
        mControlReceiverFd = fds[0];
        mControlSenderFd = fds[1];
    }

    public void term() {
        IOUtils.close(mControlReceiverFd);
        IOUtils.close(mControlSenderFd);
        mControlReceiverFd = -1;
        mControlSenderFd = -1;
    }

    public void clearFilters() {
        mEntries.clear();
    }

    public void addFilter(Filter filter, boolean mandatory) {
        mEntries.add(new FilterEntry(filter, mandatory));
    }

    public void removeFilter(Filter filter) {
        // Matches by identity and removes only the first entry; breaking right after the removal
        // avoids the ConcurrentModificationException the for-each iterator would throw on its next
        // step.
        for (FilterEntry e : mEntries) {
            if (e.filter == filter) {
                mEntries.remove(e);
                break;
            }
        }
    }

    public void setFrontend(Frontend frontendToWatch) {
        mFrontend = frontendToWatch;
        if (mFrontend != null) {
            mFrontend.getState(mFrontendState);
        }
    }

    public int getFrontendState() {
        // Reading acts as an acknowledgement: the changed flag is cleared, so
        // hasFrontendStateChanged then reports only newer events.
        mFrontendStateChanged = false;
        return mFrontendState.status;
    }

    public boolean getFrontendSignal() {
        mFrontendStateChanged = false;
        return mFrontendState.signal;
    }

    //check if frontend state changes
    public boolean hasFrontendStateChanged() {
        if (mFrontendStateChanged) {
            return true;
        }

        if (mFrontend == null) {
            return false;
        }

        // A zero-timeout poll makes this a non-blocking check, and the poll set is freed on every
        // path past the null check.
        long pollFds = IOUtils.newPollFds();
        IOUtils.addPollFdForEvent(pollFds, mFrontend.getFd());

        if (IOUtils.waitPollNotification(pollFds, 0)) {
            if (IOUtils.isPollFdReadyForEvent(pollFds, mFrontend.getFd())) {
                mFrontendStateChanged = true;
                mFrontend.getState(mFrontendState);
            }
        }

        IOUtils.deletePollFds(pollFds);

        return mFrontendStateChanged;
    }

    public boolean start(int timeoutInMs) {

        boolean allMandatoryUpdated = false;
        boolean timedOut = false;

        //start all filters if not yet
        for (FilterEntry e : mEntries) {
            if (!e.filter.isStarted()) {
                e.filter.start();
            }
        }

        if (mFrontend != null) {
            //get frontend state as following
            Frontend.State frontendState = new Frontend.State();
            mFrontend.getState(frontendState);
            // Compares a fresh reading with the cached one; any difference sets the flag, which
            // makes the loop below exit at once and start() return false.
            mFrontendStateChanged = (frontendState.signal != mFrontendState.signal
                        || frontendState.status != mFrontendState.status);

            mFrontendState.status = frontendState.status;
            mFrontendState.signal = frontendState.signal;
        }

        long startTime = System.nanoTime();
        // Always zero at entry, so the first poll gets the whole timeout; with timeoutInMs 0 the
        // loop never runs and false is returned.
        int timePassed = (int)((startTime - startTime) / 1000000);
        long pollFds = IOUtils.newPollFds();
        // A timeout of -1 means waiting without limit, and -1 is passed on to the poll as well.
        while (timePassed < timeoutInMs || timeoutInMs == -1) {
            if (allMandatoryUpdated) {
                break;
            }

            if (mFrontendStateChanged) {
                break;
            }

            //collect all fds to be select
            IOUtils.resetPollFds(pollFds);
            IOUtils.addPollFdForRead(pollFds, mControlReceiverFd);

            if (mFrontend != null) {
                IOUtils.addPollFdForEvent(pollFds, mFrontend.getFd());
            }

            for (FilterEntry e : mEntries) {
                Filter f = e.filter;
                if (!f.isUpdated()) {
                    IOUtils.addPollFdForRead(pollFds, f.getFd());
                }
            }

            int pollTimeoutInMs;
            if (timeoutInMs >= 0) {
                // Remaining budget: with 500 ms requested and 120 ms already gone, this poll waits
                // at most 380 ms.
                pollTimeoutInMs = timeoutInMs - timePassed;
            } else {
                pollTimeoutInMs = -1;
            }

            // A false return from the poll counts as a timeout and ends the wait with false.
            if (IOUtils.waitPollNotification(pollFds, pollTimeoutInMs) == false) {
                timedOut = true;
                break;
            }

            if (IOUtils.isPollFdReadyForRead(pollFds, mControlReceiverFd)) {
                byte command = IOUtils.readByte(mControlReceiverFd);
                if (command == CMD_STOP) {
                    break;
                }
            }

            if (mFrontend != null) {
                if (IOUtils.isPollFdReadyForEvent(pollFds, mFrontend.getFd())) {
                    mFrontendStateChanged = true;
                    mFrontend.getState(mFrontendState);
                    break;
                }
            }

            // Assume done, then clear the flag if any mandatory filter still lacks content; with
            // no mandatory filters, any wake-up that reaches here ends the loop with true.
            allMandatoryUpdated = true;
            for (FilterEntry e : mEntries) {
                Filter f = e.filter;

                if (IOUtils.isPollFdReadyForRead(pollFds, f.getFd())) {
                    f.readContent();
                }

                if (!f.isUpdated()) {
                    if (e.mandatory) {
                        allMandatoryUpdated = false;
                    }
                }
            }

            timePassed = (int)((System.nanoTime() - startTime) / 1000000);
        }

        IOUtils.deletePollFds(pollFds);
        // True only when the loop ended because every mandatory filter was updated; stop, a
        // frontend change and timeout all yield false.
        return allMandatoryUpdated && !timedOut;
    }

    public void stop() {
        // Writes to the pipe so that a start() blocked in poll wakes up, reads CMD_STOP and
        // returns.
        IOUtils.writeByte(mControlSenderFd, CMD_STOP);
    }
}
