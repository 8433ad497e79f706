/*
 * Runs one EndAction either on the calling thread or on a fresh thread. Work collects the choice
 * and the action through chained calls, and flow starts it.
 */
package com.aliyun.sdk.lighter.utils;

/**
 * A small work chain: Work.make().runOnNewThread().next(action).flow() runs the action on a new
 * thread (on the calling thread without runOnNewThread).
 */
public class BHAWorkFlow {

    public interface EndAction<T> {
        void end(T t);
    }

    public static class Work {
        private boolean mNewThread;
        private EndAction<?> mEnd;

        public static Work make() {
            return new Work();
        }

        public Work runOnNewThread() {
            mNewThread = true;
            return this;
        }

        public <T> Work next(EndAction<T> action) {
            mEnd = action;
            return this;
        }

        public void flow() {
            // Copied into a local so the Runnable keeps this action even if next is called again
            // before the new thread runs it.
            final EndAction<?> end = mEnd;
            if (end == null) {
                return;
            }
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    // The action is always handed null.
                    end.end(null);
                }
            };
            if (mNewThread) {
                // Each flow with runOnNewThread starts its own thread; no pool is reused.
                new Thread(run, "bha-workflow").start();
            } else {
                run.run();
            }
        }
    }
}
