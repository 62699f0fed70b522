/*
 * Runs database and image loads on AsyncTask's thread pool and tracks them per screen. A screen
 * creates an AsyncTaskSet, starts tasks through executeTask and calls cancelAllTasks when it goes
 * away. A SmartAsyncTask removes itself from its set when it finishes or is cancelled, and
 * finishes any pending broadcast result. The concrete tasks read through DbUtil in doInBackground
 * and deliver their results on the UI thread in onPostExecute.
 */
package com.solletia.util;

import android.content.BroadcastReceiver;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.solletia.mmessanger.AppContext;
import com.solletia.model.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Background work of the screens: each screen keeps its running tasks in an AsyncTaskSet, so it
 * can cancel them when it goes away.
 */
public class AsyncTaskUtil {

    public static class AsyncTaskSet {
        /**
         * Guarded by its own monitor, because tasks leave it from their completion callbacks while
         * screens add and cancel.
         */
        private final Set<AsyncTask<?, ?, ?>> tasks = new HashSet<>();

        /**
         * Runs the task on the thread pool and keeps it until it finishes.
         */
        @SafeVarargs
        public final <T> void executeTask(AsyncTask<T, ?, ?> task, T... params) {
            // A SmartAsyncTask is rebound to this set even if it was built with another set or
            // none, so done() removes it from the set that actually holds it.
            if (task instanceof SmartAsyncTask) {
                ((SmartAsyncTask<?, ?, ?>) task).setTaskSet(this);
            }
            // The task is added before it executes, so its own removal, which runs when it
            // finishes, always comes after the add.
            synchronized (tasks) {
                tasks.add(task);
            }
            // THREAD_POOL_EXECUTOR runs tasks in parallel instead of on AsyncTask's default serial
            // executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }

        void remove(AsyncTask<?, ?, ?> task) {
            synchronized (tasks) {
                tasks.remove(task);
            }
        }

        public void cancelAllTasks() {
            // AsyncTask.class matches every task in the set.
            cancelAllTasksOfType(AsyncTask.class);
        }

        public void cancelAllTasksOfType(Class type) {
            synchronized (tasks) {
                // The loop iterates over a copy, so removing from tasks inside it doesn't break
                // the iteration.
                for (AsyncTask<?, ?, ?> task : new ArrayList<>(tasks)) {
                    if (type.isInstance(task)) {
                        // cancel(true) also interrupts a running doInBackground. The task's
                        // onCancelled later calls remove again, which finds nothing and changes
                        // nothing.
                        task.cancel(true);
                        tasks.remove(task);
                    }
                }
            }
        }
    }

    /**
     * A task that hands its result to a callback, leaves its set when done, and finishes the
     * broadcast it was started from (a goAsync() result, or null).
     */
    public abstract static class SmartAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

        public interface OnPostExecuteCallback<Result> {
            void onPostExecute(Result result);
        }

        /**
         * May be null; the result then only reaches a subclass's own onPostExecute.
         */
        private final OnPostExecuteCallback<Result> callback;
        private AsyncTaskSet taskSet;
        /**
         * The goAsync() result of the broadcast that started this task. Finishing it ends that
         * broadcast.
         */
        private final BroadcastReceiver.PendingResult pendingResult;

        public SmartAsyncTask(OnPostExecuteCallback<Result> callback, AsyncTaskSet taskSet, BroadcastReceiver.PendingResult pendingResult) {
            this.callback = callback;
            this.taskSet = taskSet;
            this.pendingResult = pendingResult;
        }

        public void setTaskSet(AsyncTaskSet taskSet) {
            this.taskSet = taskSet;
        }

        @Override
        protected void onPostExecute(Result result) {
            // done() runs before the callback, so the task leaves its set and the broadcast is
            // finished even if the callback throws.
            done();
            if (callback != null) {
                callback.onPostExecute(result);
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task never calls the callback, but it still leaves its set and finishes
            // the broadcast.
            done();
        }

        private void done() {
            if (taskSet != null) {
                taskSet.remove(this);
            }
            if (pendingResult != null) {
                // AsyncTask calls only one of onPostExecute and onCancelled, so the pending result
                // is finished once.
                pendingResult.finish();
            }
        }
    }

    /**
     * Loads one message by its device id, or by its server id when told.
     */
    public static class GetMessageTask extends SmartAsyncTask<Long, Void, Message> {
        /**
         * false by default, which means the id is a device message id.
         */
        private boolean usingServerMessageID;

        public GetMessageTask(OnPostExecuteCallback<Message> callback, BroadcastReceiver.PendingResult pendingResult) {
            super(callback, null, pendingResult);
        }

        public GetMessageTask(OnPostExecuteCallback<Message> callback, AsyncTaskSet taskSet) {
            super(callback, taskSet, null);
        }

        public void setUsingServerMessageID(boolean usingServerMessageID) {
            this.usingServerMessageID = usingServerMessageID;
        }

        @Override
        protected Message doInBackground(Long... ids) {
            // Expects at least one id; only ids[0] is used. The result is null when no message
            // matches.
            return usingServerMessageID ? DbUtil.getDbUtil().getMessageByServerID(ids[0]) : DbUtil.getDbUtil().getMessage(ids[0]);
        }
    }

    /**
     * Loads the active messages; screens override it to load their own list.
     */
    public static class GetMessagesTask extends SmartAsyncTask<Void, Void, List<Message>> {
        public GetMessagesTask() {
            super(null, null, null);
        }

        @Override
        protected List<Message> doInBackground(Void... voids) {
            // Active inbox tasks, newest first.
            return DbUtil.getDbUtil().getActiveMessages(true);
        }
    }

    /**
     * Loads the customer logo (the customerLogo config, or the image named by the parameter) as
     * the watermark behind a screen.
     */
    public static class SetWatermarkBackgroundTask extends SmartAsyncTask<String, Void, Drawable> {
        /**
         * A weak reference, so a view whose screen has gone can be collected while the load runs.
         * It is empty when the task was built with a callback.
         */
        private final WeakReference<ImageView> imageViewRef;

        public SetWatermarkBackgroundTask(ImageView imageView) {
            this(imageView, null, null);
        }

        public SetWatermarkBackgroundTask(ImageView imageView, BroadcastReceiver.PendingResult pendingResult) {
            this(imageView, null, pendingResult);
        }

        public SetWatermarkBackgroundTask(ImageView imageView, AsyncTaskSet taskSet, BroadcastReceiver.PendingResult pendingResult) {
            super(null, taskSet, pendingResult);
            imageViewRef = new WeakReference<>(imageView);
        }

        public SetWatermarkBackgroundTask(OnPostExecuteCallback<Drawable> callback, AsyncTaskSet taskSet, BroadcastReceiver.PendingResult pendingResult) {
            super(callback, taskSet, pendingResult);
            imageViewRef = new WeakReference<>(null);
        }

        @Override
        protected Drawable doInBackground(String... names) {
            // A missing or null parameter falls back to the customerLogo config, which reads as ""
            // when unset.
            String name = names.length > 0 && names[0] != null ? names[0] : DbUtil.getDbUtil().getStringConfig("customerLogo");
            return Util.getDrawableByName(AppContext.getAppContext(), name);
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            // The view may already be gone; the drawable still reaches the callback through super.
            ImageView imageView = imageViewRef.get();
            if (imageView != null) {
                imageView.setImageDrawable(drawable);
            }
            // super runs done() and then the callback.
            super.onPostExecute(drawable);
        }
    }
}
