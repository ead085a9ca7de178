/*
 * Runs each NanoHTTPD client handler on a bounded thread pool: exec submits the handler, closed
 * withdraws it if it is still waiting, and closeAll leaves every connection open.
 * ThreadPoolExecutor fills the three core threads first, queues up to 20 handlers, and adds
 * threads up to five only when that queue is full. Threads beyond the core three stop after one
 * idle second.
 */
package com.torvizo.wkcast.http.server

import fi.iki.elonen.NanoHTTPD.AsyncRunner
import fi.iki.elonen.NanoHTTPD.ClientHandler
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class CastThreadPoolExecutor : AsyncRunner {

    companion object {
        private const val CORE_POOL_SIZE = 3
        private const val MAXIMUM_POOL_SIZE = 5
        private const val KEEP_ALIVE = 1L
    }

    private val threadFactory = PoolThreadFactory()

    private val queue: BlockingQueue<Runnable> = LinkedBlockingQueue(20)

    /**
     * A handler is dropped once 5 threads are busy and 20 handlers are queued; its connection is closed.
     */
    private val executor: ThreadPoolExecutor = ThreadPoolExecutor(
        CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS,
        queue, threadFactory, RejectedExecutionHandler { handler, _ -> (handler as ClientHandler).close() }
    )

    override fun closed(clientHandler: ClientHandler) {
        // remove only takes out a handler still waiting in the queue; a handler that is already
        // running keeps running.
        executor.remove(clientHandler)
    }

    override fun exec(code: ClientHandler) {
        executor.execute(code)
    }

    override fun closeAll() {
        // 不主动关闭任何连接
    }

    /**
     * Thread names come from a counter that starts at 1, so the first thread is "CastThreadPool
     * #1".
     */
    class PoolThreadFactory : ThreadFactory {
        private val threadCount = AtomicInteger(1)

        override fun newThread(r: Runnable): Thread {
            return Thread(r, "CastThreadPool #" + threadCount.getAndIncrement())
        }
    }

}
