/*
 * Reports how an operation ended: onSuccess with no result, or onFailure with the exception that
 * stopped it.
 */
package com.welvoro.remotesalestouch;

/**
 * A callback with separate success and failure paths. Failure carries the exception.
 */
public interface FinishCallback {
    void onSuccess();
    void onFailure(Exception e);
}
