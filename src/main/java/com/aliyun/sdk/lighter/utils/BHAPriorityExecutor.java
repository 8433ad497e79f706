/*
 * Thread pool that wraps tasks in a comparable future, so an ordering work queue given to the
 * constructor can sort them. Both newTaskFor overrides are reached through submit and invokeAll,
 * and each keeps the original Runnable or Callable. compareTo hands ordering to that wrapped
 * object when both tasks share a class that implements Comparable. In every other case it reports
 * the two tasks as equal.
 */
package com.aliyun.sdk.lighter.utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BHAPriorityExecutor extends ThreadPoolExecutor {

    public BHAPriorityExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);

    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
        return new ComparableFutureTask<>(runnable, value);
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
        return new ComparableFutureTask<>(callable);
    }

    class ComparableFutureTask<V> extends FutureTask<V> implements Comparable<ComparableFutureTask<V>> {

        /**
         * Keeps the wrapped Runnable or Callable so compareTo can reach its ordering.
         */
        private Object task;

        public ComparableFutureTask(Callable<V> callable) {
            super(callable);
            task = callable;
        }

        public ComparableFutureTask(Runnable runnable, V result) {
            super(runnable, result);
            task = runnable;
        }

        @Override
        public int compareTo(ComparableFutureTask<V> other) {
            if (this == other) {
                return 0;
            }
            if (other == null) {
                // A non-null task sorts ahead of a null one.
                return -1;
            }
            // Requiring the same class means the raw compareTo only ever receives its own type.
            // For example, two tasks of class A are ordered by A.compareTo, while a task of class
            // A compared with one of class B falls through and returns 0.
            if (task != null && other.task != null && task.getClass().equals(other.task.getClass())) {
                if (task instanceof Comparable) {
                    return ((Comparable) task).compareTo(other.task);
                }
            }
            return 0;
        }
    }

}
