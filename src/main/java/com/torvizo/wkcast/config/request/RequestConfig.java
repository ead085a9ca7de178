/*
 * Provides a shared Executor that runs each task on the thread pool of HttpClient's OkHttpClient
 * dispatcher, the same threads that carry its enqueued calls.
 */
package com.torvizo.wkcast.config.request;

import com.torvizo.wkcast.config.HttpClient;

import java.util.concurrent.Executor;

public class RequestConfig {

    /** Runs requests on the HTTP client's own worker threads. */
    public static class DefaultExecutor implements Executor {
        private static final DefaultExecutor instance = new DefaultExecutor();

        public static DefaultExecutor getInstance() {
            return instance;
        }

        @Override
        public void execute(Runnable command) {
            HttpClient.client.dispatcher().executorService().execute(command);
        }
    }
}
