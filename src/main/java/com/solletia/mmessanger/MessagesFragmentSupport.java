/*
 * Shared base for message-list screens: it inflates a list, fills a MessagesListAdapter from the
 * subclass's getMessages(), and keeps it current from local broadcasts received while the fragment
 * is started. A MESSAGE_ADDED broadcast carrying a DEVICE_MESSAGE_ID extra starts a GetMessageTask
 * through executeTask, and its MessageAddedCallback passes the loaded Message to addMessage, which
 * moves to the main thread before touching the adapter. Tasks started through executeTask are
 * collected in one task set that onDestroy asks to cancel. Subclasses supply the message source,
 * item clicks and delete actions through the abstract methods.
 */
package com.solletia.mmessanger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solletia.model.Message;
import com.solletia.model.MessagesListAdapter;
import com.solletia.util.AsyncTaskUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class MessagesFragmentSupport extends Fragment {

    protected ListView messagesList;
    protected MessagesListAdapter messagesListAdapter;
    /**
     * Collects tasks started via executeTask so onDestroy can cancel them together; SmartAsyncTask
     * instances are also handed this set.
     */
    private AsyncTaskUtil.AsyncTaskSet runningTasks = new AsyncTaskUtil.AsyncTaskSet();

    public static final String TAG = "MessageFragSup";
    /**
     * Registered in onStart and unregistered in onStop, so broadcasts are handled only while the
     * fragment is started; intents without an action stop here, and the receiver itself is passed
     * on so onBroadcastReceived can call goAsync on it.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "MessagesFragment: Received broadcast");
            if (intent != null && intent.getAction() != null) {
                onBroadcastReceived(this, intent);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.message_list_layout_inbox,container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i(TAG, "onViewCreated");
        messagesList = view.findViewById(R.id.listViewMessagesInbox);
        // A new adapter is built each time the view is created and filled synchronously from
        // getMessages on the main thread.
        messagesListAdapter = new MessagesListAdapter();
        messagesListAdapter.setRows(getMessages());
        messagesList.setAdapter(messagesListAdapter);
        messagesList.setOnItemClickListener((adapter,itemView,position,id) -> {
            Log.i(TAG, "Messages List Item Clicked");
            onMessagesListItemClicked(adapter,itemView,position,id);
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        // Subclasses widen the filter by overriding addBroadcastActions; the receiver only sees
        // actions added before registration.
        addBroadcastActions(filter);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mMessageReceiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rows are reloaded on every resume so changes made while the fragment was off screen
        // appear; the adapter is null until onViewCreated has run.
        getActivity().runOnUiThread(()->{
            if(messagesListAdapter != null) {
                messagesListAdapter.setRows(getMessages());
                messagesListAdapter.notifyDataSetChanged();
            }
        });
        getActivity().runOnUiThread(()->{
            if(messagesListAdapter != null) {
                messagesListAdapter.notifyDataSetChanged();
            }
        });
        Log.d(TAG, "onResume");

        // The drawer is enabled only when the host activity is a DrawerActivity.
        if (getActivity() instanceof DrawerActivity) {
            ((DrawerActivity)getActivity()).setDrawerEnabled(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Undoes the onStart registration with the same receiver instance.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending message loads are cancelled so their callbacks do not run after the fragment is
        // destroyed.
        runningTasks.cancelAllTasks();
    }

    /**
     * An override should call super to keep MESSAGE_ADDED and USER_IDLE in the filter.
     */
    protected void addBroadcastActions(IntentFilter i_filter){
        i_filter.addAction("com.solletia.MESSAGE_ADDED");
        i_filter.addAction("com.solletia.USER_IDLE");
    }

    protected void onBroadcastReceived(BroadcastReceiver i_receiver, Intent i_intent) {
        String action = i_intent.getAction();
        if(action != null)
        {
            Log.d(TAG, "Broadcast Received: " + action);
            switch (action)
            {
                case "com.solletia.MESSAGE_ADDED":
                    // The message id arrives as a long extra; goAsync hands the task the
                    // broadcast's PendingResult so the receive can be completed after onReceive
                    // returns.
                    if(i_intent.hasExtra("DEVICE_MESSAGE_ID"))
                    {
                        AsyncTaskUtil.GetMessageTask task = new AsyncTaskUtil.GetMessageTask(
                                new MessageAddedCallback(this),
                                i_receiver.goAsync());
                        executeTask(task, i_intent.getLongExtra("DEVICE_MESSAGE_ID",0));
                    }
                    break;
                // Reloads the whole list; this action reaches the receiver only if an override of
                // addBroadcastActions adds it to the filter.
                case "com.solletia.MESSAGE_RESPONDED":
                    if(getActivity() != null && messagesListAdapter != null) {
                        getActivity().runOnUiThread(() -> {
                            messagesListAdapter.setRows(getMessages());
                            messagesListAdapter.notifyDataSetChanged();
                        });
                    }
                    break;
                // Listened for by default but takes no action at this level.
                case "com.solletia.USER_IDLE":
                    break;
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu i_menu) {
        super.onPrepareOptionsMenu(i_menu);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        Log.i(TAG, "On create menu option of messages fragment");
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.messages_list_menu, menu);
        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId())
        {
            // Returning true marks the menu item as consumed so it is not passed on.
            case R.id.action_delete_all:
                deleteAllClicked();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does not switch threads, so callers must already be on the main thread, as
     * GetMessagesTask.onPostExecute is.
     */
    protected void setMessages(List<Message> i_messages){
        if(messagesListAdapter != null) {
            messagesListAdapter.setRows(i_messages);
            messagesListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Callable from a worker thread: off the main looper it reposts itself through runOnUiThread,
     * and that second call takes the main-thread branch; the worker-thread path needs an attached
     * activity.
     */
    public void addMessage(Message i_message){
        Log.i("Msg Frag", "in add inbox");
        if (Looper.myLooper() != Looper.getMainLooper()) {
            getActivity().runOnUiThread(()->{
                Log.i(TAG, "in thread");
                addMessage(i_message);
            });
        } else {
            Log.i(TAG, "already on main");
            if(messagesListAdapter != null) {
                messagesListAdapter.addMessage(i_message);
                messagesListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Only the displayed rows are cleared; the next onResume reloads them from getMessages.
     */
    public void clearMessages(){
        if(messagesListAdapter != null) {
            messagesListAdapter.setRows(new ArrayList<>());
            messagesListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Moves an existing row to wherever adapter.addMessage places new rows, relying on Message
     * equality for contains and remove; a message not already listed is ignored.
     */
    public void setAsAccepted(Message i_message){
        getActivity().runOnUiThread(()->{
            if(messagesListAdapter.getRows().contains(i_message)){
                messagesListAdapter.getRows().remove(i_message);
                messagesListAdapter.addMessage(i_message);
                messagesListAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Holds the fragment weakly so a pending task does not keep a destroyed fragment alive; a
     * result is dropped when the fragment has been collected or has no context.
     */
    private static class MessageAddedCallback implements AsyncTaskUtil.SmartAsyncTask.OnPostExecuteCallback<Message>
    {
        private WeakReference<MessagesFragmentSupport> fragmentRef;
        public MessageAddedCallback(MessagesFragmentSupport fragment)
        {
            setFragment(fragment);
        }
        public void setFragment(MessagesFragmentSupport fragment)
        {
            fragmentRef = new WeakReference<MessagesFragmentSupport>(fragment);
        }
        @Override public void onPostExecute(Message result)
        {
            if(fragmentRef != null)
            {
                MessagesFragmentSupport fragment = fragmentRef.get();
                if(fragment != null && fragment.getContext() != null)
                {
                    fragment.addMessage(result);
                }
            }
        }
    }

    /**
     * Calls the subclass's getMessages on the background thread and applies the list in
     * onPostExecute on the main thread; if the fragment has lost its context the empty list is
     * still applied, clearing its rows.
     */
    protected static class GetMessagesTask extends AsyncTaskUtil.GetMessagesTask
    {
        private WeakReference<MessagesFragmentSupport> fragmentRef;

        public GetMessagesTask(MessagesFragmentSupport fragment)
        {
            fragmentRef = new WeakReference<MessagesFragmentSupport>(fragment);
        }
        @Override protected List<Message> doInBackground(Void ... v)
        {
            if(fragmentRef != null)
            {
                MessagesFragmentSupport fragment = fragmentRef.get();
                if(fragment != null && fragment.getContext() != null)
                {
                    return fragment.getMessages();
                }
            }
            return new ArrayList<>();
        }
        @Override protected void onPostExecute(List<Message> result)
        {
            if(fragmentRef != null)
            {
                MessagesFragmentSupport fragment = fragmentRef.get();
                if(fragment != null)
                {
                    fragment.setMessages(result);
                }
            }
        }
    }

    private void deleteAllClicked() {
    }

    /**
     * getMessages runs on the main thread from onViewCreated, onResume and MESSAGE_RESPONDED, and
     * on a background thread from GetMessagesTask, so implementations must work on both.
     */
    protected abstract ArrayList<Message> getMessages();
    protected abstract void onMessagesListItemClicked(AdapterView<?> adapter, View view, int position, long id);
    protected abstract boolean onMessagesListItemLongClicked(AdapterView<?> adapter, View view, int position, long rowId);
    protected abstract void deleteAllMessages();
    protected abstract void showLongClickDialog(Message message);
    protected abstract void showDeleteDialog(Message i_message );
    public abstract void deleteMessage(Message i_message);
    public abstract void updateMessageWithStatus(long i_DeviceMessageID,int i_status);

    /**
     * Every non-null task goes into runningTasks so it can later be cancelled individually by type
     * or all at once in onDestroy; a null task is ignored.
     */
    protected final <T> void executeTask(AsyncTask<T, ?, ?> i_task, T... i_params)
    {
        if(i_task != null)
        {
            if(i_task instanceof AsyncTaskUtil.SmartAsyncTask)
            {
                ((AsyncTaskUtil.SmartAsyncTask)i_task).setTaskSet(runningTasks);
            }
            runningTasks.executeTask(i_task,i_params);
        }
    }
    /**
     * Delegates to the shared task set, matching tasks by class.
     */
    protected void cancelAllTasksOfType(Class i_type){
        runningTasks.cancelAllTasksOfType(i_type);
    }
}
