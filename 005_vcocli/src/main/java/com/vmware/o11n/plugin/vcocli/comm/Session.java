/*
 * Represents one CLI session: identity fields plus a request queue and a response map that link
 * the RPC side with the consumer of requests. The RPC side calls pushRequest and then getResponse.
 * The consumer calls getNextRequest, handles the request, and calls respondTo with the same
 * request object, which wakes the waiting getResponse. isNew is the only mutable field, and
 * SessionManager clears it on the first lookup.
 */
package com.vmware.o11n.plugin.vcocli.comm;

import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.thrift.TBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Session {
    private final String id;
    private final String name;
    private final String runningUser;
    private final String ipAddress;
    private final Date startDate;
    private boolean isNew;
    private final BlockingQueue<TBase<?, ?>> requests;
    private final BlockingMap<TBase<?, ?>, TBase<?, ?>> responses;
    /**
     * Hours that getNextRequest waits for a request before returning null.
     */
    private final int EXPIRATION_TIME_HOURS = 4;
    private static final Logger log = LoggerFactory.getLogger(Session.class);

    public Session(String id, String name, String runningUser, String ipAddress, Date startDate, Boolean isNew) {
        this.id = id;
        this.name = name;
        this.runningUser = runningUser;
        this.ipAddress = ipAddress;
        this.startDate = startDate;
        this.isNew = isNew;
        // Capacity 20: pushRequest blocks while twenty requests are still unconsumed.
        requests = new ArrayBlockingQueue<TBase<?, ?>>(20);
        responses = new BlockingMap<>();
    }

    public void pushRequest(TBase<?,?> req) throws InterruptedException {
        requests.put(req);
    }

    /**
     * Keyed by the request, so resp reaches whoever waits on an equal request. Calling this before
     * getResponse also works, because BlockingMap keeps the value.
     */
    public void respondTo(TBase<?, ?> resp, TBase<?, ?> req) {
        responses.put(req, resp);
    }

    /** Waits up to EXPIRATION_TIME_HOURS for the next request; returns null on timeout.
     */
    public TBase<?, ?> getNextRequest() throws InterruptedException {
        TBase<?, ?> take = requests.poll(EXPIRATION_TIME_HOURS, TimeUnit.HOURS);
        return take;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Blocks with no time limit until respondTo is called for this request.
     */
    public TBase<?, ?> getResponse(TBase<?, ?> request) throws InterruptedException {
        TBase<?, ?> res = responses.get(request);
        //drop the answered entry from the response map
        responses.remove(request);
        return res;
    }

    /**
     * On interruption this logs and returns null. On timeout the entry is left in place and the
     * TimeoutException propagates.
     */
    public TBase<?, ?> getResponse(TBase<?, ?> request, long timeout, TimeUnit timeUnit) throws TimeoutException {
        TBase<?, ?> res = null;
        try {
            res = responses.get(request, timeout,timeUnit);
            responses.remove(request);
        } catch (InterruptedException e) {
            log.error("Error getting response", e);
        }
        return res;
    }

    public String getRunningUser() {
        return runningUser;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public Date getStartDate() {
        return startDate;
    }

    public boolean isNew() {
        return isNew;
    }

    public  void setNew(boolean isNew) {
        this.isNew = isNew;
    }
}
