/*
 * Wraps a failed API call as an optional ApiStatus plus an optional exception; toString reports a
 * non-OK status first, then the exception, then a fixed message.
 */
package com.pribelio.videoslideshow.musicvideomaker.api;

import com.pribelio.videoslideshow.musicvideomaker.task.ApiClient.ApiStatus;

public final class ApiError {

    public final Exception exception;
    private final ApiStatus status;

    public ApiError(ApiStatus status, Exception exception) {
        this.status = status;
        this.exception = exception;
    }

    @Override
    public final String toString() {
        // Priority: Status > Exception
        if ((status != null) && (status != ApiStatus.OK)) {
            return "mStatus is not OK: " + status.toString();
        }
        if (exception != null) {
            return exception.toString();
        }
        // Also reached when the status is OK and there is no exception.
        return "Both mStatus and mException are null";
    }
}
