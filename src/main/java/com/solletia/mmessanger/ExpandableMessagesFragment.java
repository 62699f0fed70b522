/*
 * Shows inbox messages whose task is completed or cancelled in an expandable list, loaded from the
 * database when the view is created. Broadcasts drive the updates. A downloaded image re-runs the
 * watermark task. A responded message is fetched by device or server id and added through a weakly
 * held callback. Playback start and finish reload the whole list through GetMessagesTask. Deletion
 * removes a message's audio and image files and its database row, then changes the adapter rows on
 * the UI thread. addMessage and setMessages do nothing while the adapter is still null.
 */
package com.solletia.mmessanger;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.solletia.model.ExpandableMessagesListAdapter;
import com.solletia.model.Message;
import com.solletia.model.Status;
import com.solletia.util.AsyncTaskUtil;
import com.solletia.util.DbUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Also listens for clicks; only the live alerts button id is handled, and it swaps this fragment
 * out of the content frame.
 */
public class ExpandableMessagesFragment extends MessagesFragmentSupport implements View.OnClickListener {
	public static final String TAG = "ExpandableMessageFrag";
	protected ExpandableMessagesListAdapter acceptedMessagesListAdapter;
	protected ExpandableListView acceptedList;
	private ImageView customerLogoImgView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the menu callbacks below, which drop the delete-all item and consume the
		// home item, would not be called.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		return inflater.inflate(R.layout.accepted_messages_list_layout,container,false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i(TAG, "onViewCreated");

		acceptedList = view.findViewById(R.id.listViewExpandableMessages);

		// Wait for the ListView to complete layout before making adjustments to its indicator
		acceptedList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Remove the current observer for future calls
				acceptedList.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				// Compute new indicator bounds
				int width = (int) (acceptedList.getWidth() * 0.03);
				// The indicator is placed near the end of the row, scaled to the list width. For a
				// 1000px wide list, width is 30, so the bounds run from 880 to 970: 90px wide,
				// ending 30px before the edge.
				acceptedList.setIndicatorBoundsRelative(acceptedList.getWidth()-(width * 4),acceptedList.getWidth()-width);
			}
		});

		acceptedMessagesListAdapter = new ExpandableMessagesListAdapter();
		// Rows are loaded synchronously from the database before the adapter is attached, so the
		// list shows its data on first layout.
		acceptedMessagesListAdapter.setRows(getMessages());
		acceptedList.setAdapter(acceptedMessagesListAdapter);

		customerLogoImgView = view.findViewById(R.id.customer_logo);
		// Any earlier watermark task is cancelled first, so a stale one does not finish after the
		// new one and overwrite the logo view.
		cancelAllTasksOfType(AsyncTaskUtil.SetWatermarkBackgroundTask.class);
		executeTask(new AsyncTaskUtil.SetWatermarkBackgroundTask(customerLogoImgView));
	}

	@Override
	public void onResume() {
		super.onResume();
		if (acceptedMessagesListAdapter != null) {
			acceptedMessagesListAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void addBroadcastActions(IntentFilter intentFilter) {
		// The superclass registers its own actions first; the four below are added to the same
		// filter.
		super.addBroadcastActions(intentFilter);
		intentFilter.addAction("com.solletia.IMAGE_DOWNLOADED");
		intentFilter.addAction("com.solletia.MESSAGE_RESPONDED");
		intentFilter.addAction("com.solletia.MESSAGE_PLAYING_STARTED");
		intentFilter.addAction("com.solletia.MESSAGE_PLAYING_FINISHED");
	}

	@Override
	protected void onBroadcastReceived(BroadcastReceiver broadcastReceiver, Intent intent) {
		super.onBroadcastReceived(broadcastReceiver,intent);
		Log.d(TAG, "onBroadcastReceived");

		String action = intent.getAction();
		if (action != null) {
			switch (action) {

				case "com.solletia.IMAGE_DOWNLOADED":
					String imageName = intent.getStringExtra("ImageName");
					cancelAllTasksOfType(AsyncTaskUtil.SetWatermarkBackgroundTask.class);
					// goAsync keeps the broadcast result pending after onReceive returns, and the
					// task is given it. The downloaded image name is passed as the task argument.
					executeTask(new AsyncTaskUtil.SetWatermarkBackgroundTask(customerLogoImgView, broadcastReceiver.goAsync()), imageName);
					break;

				case "com.solletia.MESSAGE_RESPONDED": {
					AsyncTaskUtil.GetMessageTask getMessageTask = new AsyncTaskUtil.GetMessageTask(new MessageRespondedCallback(this),broadcastReceiver.goAsync());
					// id stays null when neither extra is present, and then no task runs. The
					// device id wins when both are present. The server id also switches the task
					// to server-id lookup.
					Long id = null;
					if (intent.hasExtra("DEVICE_MESSAGE_ID")) {
						id = intent.getLongExtra("DEVICE_MESSAGE_ID", 0);
					} else if (intent.hasExtra("SERVER_MESSAGE_ID")) {
						id = intent.getLongExtra("SERVER_MESSAGE_ID", 0);
						getMessageTask.setUsingServerMessageID(true);
					}
					if (id != null) {
						executeTask(getMessageTask, id);
					}
				}
				break;

				case "com.solletia.MESSAGE_PLAYING_STARTED":
					if (intent.hasExtra("DEVICE_MESSAGE_ID")) {
						long messageId = intent.getLongExtra("DEVICE_MESSAGE_ID", 0);
						// A missing or non-positive id is ignored. Otherwise the whole list is
						// reloaded rather than one row being updated.
						if(messageId > 0)  {
							executeTask(new GetMessagesTask(this));
						}
					}
					break;

				case "com.solletia.MESSAGE_PLAYING_FINISHED":
					// Unlike playback start, finishing reloads the list without checking for a
					// message id.
					executeTask(new GetMessagesTask(this));
                    break;
			}
		}
	}

	@Override
	protected void onMessagesListItemClicked(AdapterView<?> parent, View view, int position, long id) {

	}

	@Override
	protected boolean onMessagesListItemLongClicked(AdapterView<?> parent, View view, int position, long id) {
		return false;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Delete-all is hidden in this list, whatever the superclass put in the menu.
		menu.removeItem(R.id.action_delete_all);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Home is consumed with no action; every other item goes to the superclass.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        return true;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.live_alerts_button) {
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			// The fragment tag is the string form of a resource id, so an existing inbox fragment
			// is reused. firstRun is cleared only when a new one has to be created.
			Fragment fragment = fragmentManager.findFragmentByTag(String.valueOf(R.id.messagesFragment));
			if (fragment == null) {
				fragment = new InboxMessagesFragment();
				((InboxMessagesFragment) fragment).firstRun = false;
			}
			fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, String.valueOf(R.id.messagesFragment)).commit();
		}
	}

	/**
	 * Holds the fragment weakly, so a pending lookup task does not keep a destroyed fragment in
	 * memory.
	 */
	private static class MessageRespondedCallback implements AsyncTaskUtil.SmartAsyncTask.OnPostExecuteCallback<Message> {
		private WeakReference<ExpandableMessagesFragment> fragmentRef;

		public MessageRespondedCallback(ExpandableMessagesFragment fragment) {
			setFragment(fragment);
		}

		public void setFragment(ExpandableMessagesFragment fragment) {
			fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		public void onPostExecute(Message message) {
			Log.d(TAG, "onPostExecute");
			if (fragmentRef != null) {
				ExpandableMessagesFragment fragment = fragmentRef.get();
				if (fragment != null) {
					// A null context means the fragment is detached, so the result is dropped
					// instead of touching the adapter.
					if (fragment.getContext() != null) {
						fragment.addMessage(message);
					}
				}
			}
		}
	}

	@Override
	protected void deleteAllMessages() {
		// Files are deleted for the rows currently in the adapter, not for a fresh database query.
		// Then the rows are cleared on the UI thread and the database is emptied from the calling
		// thread.
		List<Message> messages = acceptedMessagesListAdapter.getRows();

		for (Message message : messages) {
			// Delete message additional files if there are any...
			if (message.getAudioPath() != null) {
				//noinspection ResultOfMethodCallIgnored
				new File(message.getAudioPath()).delete();
			}

			// Delete message additional files if there are any...
			if (message.getImagePath() != null) {
				//noinspection ResultOfMethodCallIgnored
				new File(message.getImagePath()).delete();
			}
		}

		// Posted to the UI thread because this may be called from a background thread, and adapter
		// changes must happen on the main thread.
		getActivity().runOnUiThread(() -> {
            acceptedMessagesListAdapter.getRows().clear();
            acceptedMessagesListAdapter.notifyDataSetChanged();
        });

		DbUtil.getDbUtil().deleteAllMessages(0);
	}


	@Override
	protected ArrayList<Message> getMessages() {
		// Feeds both the initial adapter rows and, through the superclass contract, any reloads.
		return DbUtil.getDbUtil().getRespondedMessages();
	}

	@Override
	protected void showLongClickDialog(Message message) {
	}

	@Override
	protected void showDeleteDialog(Message message) {
	}

	@Override
	protected void setMessages(List<Message> messages) {
		// A null adapter means the view is not created yet, and the update is dropped rather than
		// queued.
		if (acceptedMessagesListAdapter != null) {
			acceptedMessagesListAdapter.setRows(messages);
			acceptedMessagesListAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void addMessage(Message message) {
		Log.d(TAG, "addMessage");
		// Null messages and messages with a non-zero InboxOutboxCloud value are ignored.
		if (message != null && message.getInboxOutboxCloud() == 0) {
			// Only inbox messages whose task status is 2 or 4 belong in this list
			boolean doneMessage = (message.getTask() != null) && ((message.getTask().getStatus() == Status.StatusInt.COMPLETED) || (message.getTask().getStatus() == Status.StatusInt.CANCELLED));

			// A matching message is appended without checking whether it is already in the rows.
			if (doneMessage && acceptedMessagesListAdapter != null) {
				acceptedMessagesListAdapter.addMessage(message);
				acceptedMessagesListAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void deleteMessage(Message message) {
		// The database row is removed by device message id before the files are deleted. The
		// adapter row is removed afterwards on the UI thread.
		DbUtil.getDbUtil().deleteMessage(message.getDeviceMessageID());
		// Delete message additional files if there are any...
		if (message.getAudioPath() != null) {
			//noinspection ResultOfMethodCallIgnored
			new File(message.getAudioPath()).delete();
		}

		// Delete message additional files if there are any...
		if (message.getImagePath() != null) {
			//noinspection ResultOfMethodCallIgnored
			new File(message.getImagePath()).delete();
		}


		getActivity().runOnUiThread(() -> {
            // remove matches the row through Message.equals, so the instance passed in must
            // compare equal to the one held by the adapter.
            acceptedMessagesListAdapter.getRows().remove(message);
            acceptedMessagesListAdapter.notifyDataSetChanged();
        });
	}

	@Override
	public void updateMessageWithStatus(long deviceMessageId, int status) {
	}
}
