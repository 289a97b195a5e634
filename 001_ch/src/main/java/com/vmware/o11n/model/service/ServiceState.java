/*
 * Maps service lifecycle states to integer codes and back, where toServiceStateType and toCode are
 * inverses for codes 1 to 7.
 */
package com.vmware.o11n.model.service;

public enum ServiceState {

    /**
     * The codes do not follow declaration order, so ordinal() cannot stand in for toCode.
     */
    STARTING(1), STANDINGBY(6), STANDBY(2), RESUMING(3), RUNNING(4), STOPPING(7), SHUTDOWN(5) ;

    private final int code;

    ServiceState(int code) {
        this.code = code;
    }

    public static ServiceState toServiceStateType(int code) {
        switch (code) {
        case 1:
            return STARTING;
        case 2:
            return STANDBY;
        case 3:
            return RESUMING;
        case 4:
            return RUNNING;
        case 5:
            return SHUTDOWN;
        case 6:
            return STANDINGBY;
        case 7:
            return STOPPING;
        default:
            // Any code outside 1 to 7 throws rather than returning null.
            throw new RuntimeException("Unknown service state code: "+code);
        }
    }

    public int toCode() {
        return code;
    }
}
