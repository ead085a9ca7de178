package com.torvizo.wkcast.config.request;

/** Callback type of RequestDispatcher.execute; its callers pass none (fire-and-forget). */
public interface ResponseCallback {
}
