/*
 * Shows messages in several lists and keeps those lists in step as other code pushes in new
 * messages, status changes, deletions and recalls through its public methods. The lists are an
 * inbox, an outbox, a cloud list and an expandable list of responded messages, filled from DbUtil
 * and from ServiceSMAP. Outside code reaches the current instance through a static reference that
 * the constructor sets and onDestroy clears. The inbox adapter is made in onViewCreated, the
 * outbox and cloud adapters only when their tab is selected, and the accepted adapter on the first
 * switch to that list, which is why most methods null-check the ones that may not exist yet. Row
 * changes are posted to the UI thread with runOnUiThread, and two buttons switch between the live
 * and accepted lists, with isLiveActiveTab recording which one is shown.
 */
package com.solletia.mmessanger;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.solletia.mmessanger.bubbles.BubblesActivity;
import com.solletia.model.CurrentUser;
import com.solletia.model.ExpandableMessagesListAdapter;
import com.solletia.model.Message;
import com.solletia.model.MessagesListAdapter;
import com.solletia.model.Team;
import com.solletia.model.User;
import com.solletia.service.tcp.Parameter;
import com.solletia.service.tcp.TCPConnectionManager;
import com.solletia.util.DbUtil;

import java.io.File;
import java.util.ArrayList;

public class MessagesFragment extends Fragment
		implements TabHost.OnTabChangeListener, View.OnClickListener {

	public static final String TAG = "MessageFrag";

	private View rootView;
	private TabHost myTabHost;
	/**
	 * Holds the most recently constructed instance until onDestroy sets it to null, so
	 * getMessagesFragment can return null and callers must check; the AsyncTask callbacks below
	 * also test it before touching views.
	 */
	private static MessagesFragment messagesFragment;
	/**
	 * Set from outside through setWatermarkBackground and applied to the logo view in
	 * onViewCreated and again on every reload of the live list, so a value set after the view
	 * exists shows on the next setLiveActiveTab.
	 */
	private Drawable watermarkBackground;
	private ProgressBar bar;
	/**
	 * True while the live list is the one shown and false while the accepted list is; onClick,
	 * reloadMessages and updateLiveAcceptedButtonColors all read it, and both loaders set it
	 * before their background read starts.
	 */
	private boolean isLiveActiveTab = true;

	// TABS
	final int INBOX_TAB = 0;
	final int OUTBOX_TAB = 1;
	final int CLOUD_TAB = 2;

	final int CONV_MESSAGES_TAB = 0;
	final int CONV_CLOUD_TAB = 1;

	ListView inboxList;
	ListView outboxList;
	ListView cloudList;

	/**
	 * Looked up only on the first switch to the accepted list, not in onViewCreated, so it stays
	 * null until then and setLiveActiveTab checks it before changing visibility.
	 */
	ExpandableListView acceptedList;
	private ImageView customerLogoImgView;

	/**
	 * Only the inbox adapter is created in onViewCreated; the outbox and cloud adapters are null
	 * until their tab is first selected in onTabChanged, and each later selection replaces them
	 * with fresh ones.
	 */
	MessagesListAdapter inboxListAdapter;
	MessagesListAdapter outboxListAdapter;
	MessagesListAdapter cloudListAdapter;

	ExpandableMessagesListAdapter acceptedMessagesListAdapter;

	/**
	 * Positions of the entries in the long-click dialog's item array, compared against the index
	 * its click listener receives.
	 */
	private static final int DELETE = 0;
	private static final int ADD_TO_CLOUD = 1;

	/**
	 * Registers this instance as the one getMessagesFragment returns; a later construction
	 * replaces it.
	 */
	public MessagesFragment() {
		messagesFragment = this;
	}

	public static MessagesFragment getMessagesFragment() {
		return messagesFragment;
	}

	/**
	 * Paints every tab with the unselected colour first and then repaints only the current tab, so
	 * after each call exactly one tab shows the selected colour. The current tab index is used
	 * directly as a child index of the tab widget.
	 */
	public static void setTabColor(TabHost tabhost) {

		for (int i = 0; i < tabhost.getTabWidget().getChildCount(); i++) {
			tabhost.getTabWidget().getChildAt(i)
					.setBackgroundColor(Color.parseColor("#FF99FF")); // unselected
        }
		tabhost.getTabWidget().getChildAt(tabhost.getCurrentTab())
				.setBackgroundColor(Color.parseColor("#FFFFFF")); // selected
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call onCreateOptionsMenu, onPrepareOptionsMenu and onOptionsItemSelected
		// are not invoked for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment's container adds the returned view itself.
		rootView = inflater.inflate(R.layout.live_alert_list_layout, container, false);
		rootView.findViewById(R.id.live_alerts_button).setOnClickListener(this);
		Button acceptedButton = rootView.findViewById(R.id.accepted_alerts_button);
		// The config flag only changes the label of the second button; setAcceptedActiveTab loads
		// the same responded messages in either mode.
		if(DbUtil.getDbUtil().getBoolConfig("simpleMode")){
			acceptedButton.setText(AppContext.getInstance().getResources().getString(R.string.archive));
		}else{
			acceptedButton.setText(AppContext.getInstance().getResources().getString(R.string.accepted));
		}
		acceptedButton.setOnClickListener(this);

		return rootView;
	}

	@Override
	public void onViewCreated(View root, Bundle savedInstanceState){
		super.onViewCreated(root, savedInstanceState);
		Log.i(TAG, "onViewCreated");

		inboxList =  root.findViewById(R.id.listViewMessagesInbox);
		inboxListAdapter = new MessagesListAdapter();
		// In demo mode the inbox adapter exists but gets no rows and is not attached to the list
		// here, so no database read happens for it at this point.
		if(!SettingsFragment.demoMode) {
			inboxListAdapter.setRows(DbUtil.getDbUtil().getActiveMessages(true));
			inboxList.setAdapter(inboxListAdapter);
			inboxList.setOnItemClickListener((parent, view, position, id) -> {
                Log.i(TAG, "We got a click click");
                if (view.getId() == R.id.messageRowId) {

                    Message rMess = (Message) parent.getItemAtPosition(position);

                    // Only inbox rows (value 0) that have not been responded to react to a click:
                    // the row becomes the active message and setMessagesVisibility is called with
                    // false. Clicks on outbox or answered rows do nothing.
                    if (rMess.getInboxOutboxCloud() == 0) {
                        if (!rMess.hasResponded()) {
                            if (TabActivity.getTabActivity() != null) {
                                TabActivity.getTabActivity().setActiveMessage(rMess, true);
                                TabActivity.getTabActivity().setMessagesVisibility(false);
                            }
                        }
                    }
                }
			});
		}

		customerLogoImgView = root.findViewById(R.id.customer_logo);
		customerLogoImgView.setImageDrawable(watermarkBackground);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Stops any audio the service is playing, then reads the item under the touch; returning true
	 * marks the long click as consumed so no normal click follows.
	 */
	private boolean onInboxItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (ServiceSMAP.getService() != null)  ServiceSMAP.getService().stopPlayingAudio(true, true);

		Object itemObject = parent.getItemAtPosition(position);

		if (itemObject instanceof Message) {
			Message m = (Message) itemObject;
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rows may have changed while the fragment was paused, so every existing adapter is
		// refreshed on the UI thread; only the inbox adapter is used without a null check, since
		// onViewCreated creates it before the first resume.
		getActivity().runOnUiThread(() -> {
            inboxListAdapter.notifyDataSetChanged();

            if (outboxListAdapter != null) outboxListAdapter.notifyDataSetChanged();
            if (cloudListAdapter != null) cloudListAdapter.notifyDataSetChanged();
            if (acceptedMessagesListAdapter != null) acceptedMessagesListAdapter.notifyDataSetChanged();
        });
	}



	@Override
	public void onDestroy() {
		super.onDestroy();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        messagesFragment = null;
	}

	@Override
	public void onTabChanged(String tabId) {
		// Playing audio stops on every tab switch. The tab ids compared below must match those the
		// tab host was built with; any other id falls through every branch.
		if (ServiceSMAP.getService() != null)  ServiceSMAP.getService().stopPlayingAudio(true, true);

        Log.i(TAG, "OnTabChange " + tabId);

		// Inbox
		if (tabId.equals("tab_inbox")) {
		}
		// Outbox
		else if (tabId.equals("tab_outbox")) {
			// Each switch to the outbox tab builds a new adapter from the database, so the list is
			// reloaded rather than kept from the previous visit, and messages added while the tab
			// was closed appear here.
			outboxList =  getView().findViewById(R.id.listViewMessagesOutbox);
			// Setup outboxlist
			outboxListAdapter = new MessagesListAdapter();
			outboxListAdapter.setRows(DbUtil.getDbUtil().getOutboxMessages());

			outboxList.setAdapter(outboxListAdapter);
			outboxList.setOnItemClickListener((parent, view, position, id) -> {
                Log.i(TAG, "We got a click click");
                if (view.getId() == R.id.messageRowId) {

                    Message rMess = (Message) parent.getItemAtPosition(position);
                    Intent compIntent = new Intent(MessagesFragment.this.getActivity(), InboxOutboxMessageActivity.class);
                    compIntent.putExtra("message", rMess);
                    startActivity(compIntent);
                }
            });
		}
		// Cloud
		else if (tabId.equals("tab_cloud")) {
			// Cloud rows come only from the service, so without it the cloud list and its adapter
			// are left as they were.
			if (ServiceSMAP.getService() == null) return;
			cloudList =  getView().findViewById(R.id.listViewMessagesCloud);
			cloudListAdapter = new MessagesListAdapter();
			cloudListAdapter.setRows(ServiceSMAP.getService().getCloudMessages());
			cloudList.setAdapter(cloudListAdapter);
			// View Message
			cloudList.setOnItemClickListener((parent, view, position, id) -> {
                Log.i(TAG, "We got a click click");
                if (view.getId() == R.id.messageRowId) {

                    Message rMess = (Message) parent.getItemAtPosition(position);
                    Intent compIntent = new Intent(MessagesFragment.this.getActivity(), InboxOutboxMessageActivity.class);
                    compIntent.putExtra("message", rMess);
                    startActivity(compIntent);
                }

            });
			// A long click on a cloud row opens the delete dialog; cloud messages have value 2, so
			// the dialog deletes just that message rather than a conversation.
			cloudList.setOnItemLongClickListener((parent, view, position, id) -> {
                Object itemObject = parent.getItemAtPosition(position);

                if (itemObject instanceof Message) {
                    Message m = (Message) itemObject;
                    showDeleteDialog(m);
                }
                return true;
            });
		}

	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// The delete-all entry from the inflated menu is removed each time the menu is prepared,
		// so this fragment does not show it.
		menu.removeItem(R.id.action_delete_all);

	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		Log.i(TAG, "On create menu option of contacts fragment");

		inflater.inflate(R.menu.messages_list_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
            // The up arrow clears the active message and calls setMessagesVisibility with false
            // when the tab activity exists; the click is consumed either way.
            case android.R.id.home: {
                if(TabActivity.getTabActivity()!=null){
                    TabActivity.getTabActivity().setActiveMessage(null, true);
                    TabActivity.getTabActivity().setMessagesVisibility(false);
                }
                return true;
            }
            case R.id.action_delete_all: {
                deleteAllClicked();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
	}

	/**
	 * In conversation layout the inbox list holds one row per conversation in both directions, and
	 * this method drops the first old row of the new message's conversation before adding it. For
	 * example, a new inbox message from user A removes an inbox row sent by A, or a direct outbox
	 * row (type 0 or 3) sent to A; a new team outbox message (type 1 or 2) removes an outbox row
	 * for the same team.
	 */
	public void addInboxMessage(Message m) {
		// Remove old on same tread
		if (SettingsFragment.CONVERSATION_LAYOUT) {
			// The rows are changed below, so a call from a background thread runs again on the UI thread.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				getActivity().runOnUiThread(() -> addInboxMessage(m));
				return;
			}
			// The loop walks a copy while removing from the live row list, which avoids changing
			// the list being iterated.
			ArrayList<Message> tempList = new ArrayList<>(inboxListAdapter.getRows());
			boolean matchFound = false;

			for (Message rm : tempList) {
				// Leaves the loop after the first removal, so at most one old row is dropped per
				// call.
				if (matchFound) break;
				// Got one
				if (m.getInboxOutboxCloud() == 0) {
					Log.i(TAG, "new message is inbox");
					// and last one
					if (rm.getInboxOutboxCloud() == 0) {
						if (rm.getSender().equals(m.getSender())) {
							Log.i(TAG, "inbox new and old is inbox");
							inboxListAdapter.getRows().remove(rm);
							matchFound = true;
						}
					}
					else {
						Log.i(TAG, "topMessage on the list is outbox but the new message is inbox");
						if (rm.getMessageType() == 0 || rm.getMessageType() == 3) {
							if (rm.getSendee().equals(m.getSender())) {
								inboxListAdapter.getRows().remove(rm);
								matchFound = true;
							}
						}
						else Log.i(TAG, "It's a team message");
					}
				}
				else {
					Log.i(TAG, "AAA new message is outbox");
					if (rm.getInboxOutboxCloud() == 0) {
						if (rm.getSender().equals(m.getSendee())) {
							Log.i(TAG, "AAA match 1");
							inboxListAdapter.getRows().remove(rm);
							matchFound = true;
						}
					}
					else {
						// The type of the new message chooses the test: a team message compares
						// teams, a direct one compares sendees and only against old direct rows
						// (type 0 or 3).
						if (m.getMessageType() == 1 || m.getMessageType() == 2) {
							if (m.getTeamToSend().equals(rm.getTeamToSend())) {
								Log.i(TAG, "AAA match 2");
								inboxListAdapter.getRows().remove(rm);
								matchFound = true;
							}
						}
						else if (rm.getMessageType() == 0 || rm.getMessageType() == 3) {
							if (rm.getSendee().equals(m.getSendee())) {
								Log.i(TAG, "AAA match 3 " + m.getSendee().getFirstName() + " " + rm.getSendee().getFirstName());
								inboxListAdapter.getRows().remove(rm);
								matchFound = true;
							}
						}
					}
				}
			}
		}

		Log.i("Msg Frag", "in add inbox");
		// In conversation layout this point is reached only on the main thread because of the
		// re-post above; otherwise a call from a background thread posts the add.
		boolean uithread = Looper.myLooper() == Looper.getMainLooper();

		if (!uithread) getActivity().runOnUiThread(() -> {
            Log.i(TAG, "in thread");
            inboxListAdapter.addMessage(m);
            inboxListAdapter.notifyDataSetChanged();
        });
		else {
			Log.i(TAG, "already on main");
            inboxListAdapter.addMessage(m);
            inboxListAdapter.notifyDataSetChanged();
        }
	}

	/**
	 * The add is always posted to the UI thread. If the outbox tab has never been opened there is
	 * no adapter and the message is not added there, but the tab reloads from the database when
	 * opened.
	 */
	public void addOutboxMessage(final Message outboxMessage) {
		if (outboxListAdapter != null) {
			Log.i(TAG, "Outbox messages is not null");
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					outboxListAdapter.addMessage(outboxMessage);
					outboxListAdapter.notifyDataSetChanged();
					Log.i(TAG, "GUI is running so we adding message ....");
				}
			});
		} else {
			Log.d(TAG, "Outbox list adapter is NULL");
		}
		if (SettingsFragment.CONVERSATION_LAYOUT) {
			Log.i(TAG, "in add outbox to conv");
			// In conversation layout outgoing messages also go to the inbox list, where they
			// replace the previous row of their conversation.
			addInboxMessage(outboxMessage);
		}
	}

	/**
	 * Rows are found with a probe Message that carries only the device id, passed to contains and
	 * indexOf, so Message.equals decides which row matches. Both the outbox and inbox lists are
	 * searched, because either can hold the message.
	 */
	public void updateMessageWithStatus(long id, int status) {
		// The message is for outbox or for inbox - team msg replies
		Log.d(TAG, "updateMessageWithStatus");
		// OUTBOX

		if (outboxListAdapter != null) {
			Message proxy = new Message();
			proxy.setDeviceMessageID(id);

			getActivity().runOnUiThread(() -> {
                if (outboxListAdapter.getRows().contains(proxy)) {
                    Message mm = outboxListAdapter.getRows().get(outboxListAdapter.getRows().indexOf(proxy));
                    mm.setACKstatus(status);
                    outboxListAdapter.notifyDataSetChanged();
                }
            });
		}
		if (inboxListAdapter != null) {
			Message proxy = new Message();
			proxy.setDeviceMessageID(id);

			getActivity().runOnUiThread(() -> {
                if (inboxListAdapter.getRows().contains(proxy)) {
                    Message mm = inboxListAdapter.getRows().get(inboxListAdapter.getRows().indexOf(proxy));
                    mm.setACKstatus(status);
                    inboxListAdapter.notifyDataSetChanged();
                }
            });
		}

		// In conversation layout the inbox is searched once more: this pass also marks the row
		// read when the status is the read status, and refreshes the list only for type 3
		// messages.
		if (SettingsFragment.CONVERSATION_LAYOUT) {

			if (inboxListAdapter != null) {
				Message proxy = new Message();
				proxy.setDeviceMessageID(id);
				// Only exceptions thrown while posting are caught here; the Runnable runs later on
				// the UI thread, outside this try.
				try {
					getActivity().runOnUiThread(() -> {
                        if (inboxListAdapter != null) {
                            if (inboxListAdapter.getRows().contains(proxy)) {
                                Message mm = inboxListAdapter.getRows().get(inboxListAdapter.getRows().indexOf(proxy));
                                mm.setACKstatus(status);
                                // The read status also marks the row read, besides setting its status.
                                if (status == Parameter.MSG_ACK_STATUS_MESSAGE_READ) {
                                    mm.setRead(true, false, false);
                                }
                                if (mm.getMessageType() == 3) inboxListAdapter.notifyDataSetChanged();
                            }
                        }
                    });
				} catch (Exception e) {
					Log.e(TAG, "updateMessageStatus " + e.getMessage());
				}
			}
		}
	}



	/**
	 * Moves an existing row by removing it and adding it again through addMessage, so it takes the
	 * place addMessage gives a new row; a message not in the list is ignored.
	 */
	public void setAsAccepted(Message m) {
		getActivity().runOnUiThread(() -> {
            if (inboxListAdapter.getRows().contains(m)) {
                inboxListAdapter.getRows().remove(m);
                inboxListAdapter.addMessage(m);
                inboxListAdapter.notifyDataSetChanged();
            }
        });
	}

	/**
	 * Messages with value 0 or 1 are deleted from the database together with their audio and image
	 * files before the list changes. Cloud messages (value 2) go through the service instead, and
	 * only the cloud list is updated.
	 */
	public void deleteMessage(Message m) {
		Log.d(TAG, "deleteMessage");

		// 2 = cloud message
		if (m.getInboxOutboxCloud() != 2) {
			DbUtil.getDbUtil().deleteMessage(m.getDeviceMessageID());
			if (m.getAudioPath() != null) {
					new File(m.getAudioPath()).delete();
			}
			if (m.getImagePath() != null){
					new File(m.getImagePath()).delete();
			}

			getActivity().runOnUiThread(() -> {
                if (SettingsFragment.CONVERSATION_LAYOUT) {
                    if (inboxListAdapter.getRows().contains(m)) {
                        // Rather than removing the single row, the whole inbox is reloaded from
                        // the database, and the bubbles view, when open, is asked to rebuild its
                        // items.
                        inboxListAdapter.setRows(DbUtil.getDbUtil().getActiveMessages(true));
                        inboxListAdapter.notifyDataSetChanged();
                    }
                    if(BubblesActivity.bubblesActivity != null){
                    	BubblesActivity.bubblesActivity.addItems(false);
					}
                } else {
                    if (m.getInboxOutboxCloud() == 0) {
                        inboxListAdapter.getRows().remove(m);
                        inboxListAdapter.notifyDataSetChanged();
                    } else if (m.getInboxOutboxCloud() == 1) {
                        outboxListAdapter.getRows().remove(m);
                        outboxListAdapter.notifyDataSetChanged();
                    }
                }
            });
		} else {
			ServiceSMAP.getService().deleteCloudMessage(m);
			getActivity().runOnUiThread(() -> {
                cloudListAdapter.getRows().remove(m);
                cloudListAdapter.notifyDataSetChanged();
            });
		}
	}

	/**
	 * Picks the other party the same way addInboxMessage groups rows: the sender for inbox
	 * messages, the team for team messages (type 1 or 2) and the sendee otherwise. Every stored
	 * message found for that id is deleted along with its files, then the row m is dropped from
	 * the inbox list. It does nothing for cloud messages or outside conversation layout.
	 */
	public void deleteConversation(Message m) {
		if (m.getInboxOutboxCloud() != 2) {
			if (SettingsFragment.CONVERSATION_LAYOUT) {

				ArrayList<Message> deleteMsgList;
				User u = null;
				Team t = null;

				// find messages for this conversation
				if (m.getInboxOutboxCloud() == 0) {
					u = m.getSender();
				}
				else if (m.getMessageType() == 1 || m.getMessageType() == 2) // Team message
				{
					t = m.getTeamToSend();
				} else {
					u = m.getSendee();
				}
				// Exactly one of u and t is set above; a team id goes to the same lookup that
				// takes a user id.
				if (u != null) {
					deleteMsgList = DbUtil.getDbUtil().getMessagesForUserId(u.getUserID(), CurrentUser.getCurrentInstance().getUserID());
				}
				else {
					deleteMsgList = DbUtil.getDbUtil().getMessagesForUserId(t.getId(), CurrentUser.getCurrentInstance().getUserID());
				}

				for (Message msg : deleteMsgList) {
					DbUtil.getDbUtil().deleteMessage(msg.getDeviceMessageID());
					if (msg.getAudioPath() != null) {
						new File(msg.getAudioPath()).delete();
					}
					if (msg.getImagePath() != null) {
						new File(msg.getImagePath()).delete();
					}
				}
				getActivity().runOnUiThread(() -> {
                    inboxListAdapter.getRows().remove(m);
                    inboxListAdapter.notifyDataSetChanged();
                });
			}
		}
	}

	/**
	 * which picks the list: 0 inbox, 1 outbox, 2 cloud. It does nothing in conversation layout.
	 * For inbox and outbox the files are deleted first, then the rows are cleared on the UI thread
	 * and the database rows removed; cloud messages are removed by sending one delete request per
	 * message over TCP, with no database step.
	 */
	private void deleteAllMessages(int which){
		if (!SettingsFragment.CONVERSATION_LAYOUT) {
			switch (which) {
				case 0: {
					for (Message mm : inboxListAdapter.getRows()) {
						if (mm.getAudioPath() != null) {
							new File(mm.getAudioPath()).delete();
						}
						if (mm.getImagePath() != null) {
							new File(mm.getImagePath()).delete();
						}
					}
					getActivity().runOnUiThread(() -> {
                        inboxListAdapter.getRows().clear();
                        inboxListAdapter.notifyDataSetChanged();
                    });
					DbUtil.getDbUtil().deleteAllMessages(0);
					break;
				}
				case 1: {
					for (Message mm : outboxListAdapter.getRows()) {
						if (mm.getAudioPath() != null) {
							new File(mm.getAudioPath()).delete();
						}
						if (mm.getImagePath() != null) {
							new File(mm.getImagePath()).delete();
						}
					}
					getActivity().runOnUiThread(() -> {
                        outboxListAdapter.getRows().clear();
                        outboxListAdapter.notifyDataSetChanged();
                    });
					DbUtil.getDbUtil().deleteAllMessages(1);
					break;
				}
				case 2: {
					for (Message mm : cloudListAdapter.getRows()) {
						TCPConnectionManager.getTcpManager().sendMsg_deleteCloud(mm.getCloudMessageID());
					}
					getActivity().runOnUiThread(() -> {
                        cloudListAdapter.getRows().clear();
                        cloudListAdapter.notifyDataSetChanged();
                    });
					break;
				}
			}
		}
	}

	/**
	 * The message is dropped if the cloud tab has not been opened yet; that tab loads its rows
	 * from the service when selected.
	 */
	public void addCloudMessage(final Message msg) {
		if (cloudListAdapter != null) {
			getActivity().runOnUiThread(() -> {
                cloudListAdapter.addMessage(msg);
                cloudListAdapter.notifyDataSetChanged();
            });
		}
	}

	private void showLongClickDialog(final Message m) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.choose_actions);

		builder.setItems(R.array.long_click_message_array, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DELETE) {
					showDeleteDialog(m);
				}
				else if (which ==  ADD_TO_CLOUD) {
					// A message already in the service's cloud list, as judged by Message.equals,
					// is not added again and a toast is shown instead.
					if(ServiceSMAP.getService().getCloudMessages().contains(m)) MainActivity.getInstance().showToast(R.string.message_already_in_cloud);
					else ServiceSMAP.getService().addMessageToCloud(m);
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, (dialog, id) -> dialog.dismiss());

		builder.show();
	}

	private void showDeleteDialog(final Message m) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// In conversation layout, for a message that is not a cloud message, the dialog asks about
		// deleting a whole conversation, as Yes then does.
		builder.setTitle(SettingsFragment.CONVERSATION_LAYOUT && m.getInboxOutboxCloud() != 2 ? R.string.delete_conv_title : R.string.delete_message_dialog_title);
		builder.setMessage(SettingsFragment.CONVERSATION_LAYOUT && m.getInboxOutboxCloud() != 2 ? getActivity().getString(R.string.delete_messages_conv_dialog_message) :
				getActivity().getString(R.string.delete_message_dialog_message))
				.setCancelable(false)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, int id) {
						// Delete message from DB
						if (SettingsFragment.CONVERSATION_LAYOUT && m.getInboxOutboxCloud() != 2) {
							Log.i(TAG, "AAA entered delete conversaion ");
							deleteConversation(m);
						}
						else deleteMessage(m);

						// The deletion above runs on the calling thread, including database and
						// file work, before the dialog closes and the tab badge is refreshed to
						// the new counts.
						dialog.cancel();

						if(TabActivity.getTabActivity()!=null) TabActivity.getTabActivity().updateTabBadge();
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, int id) {
						Log.i(TAG, "No clicked");
						dialog.cancel();
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Empties every existing adapter in memory only; nothing is deleted from the database, so a
	 * later reloadMessages or tab switch brings the rows back.
	 */
	public void clearMessages() {
		if (inboxListAdapter != null) {
			inboxListAdapter.setRows(new ArrayList<>());
			inboxListAdapter.notifyDataSetChanged();
		}
		if (outboxListAdapter != null) {
			outboxListAdapter.setRows(new ArrayList<>());
			outboxListAdapter.notifyDataSetChanged();
		}
		if (cloudListAdapter != null) {
			cloudListAdapter.setRows(new ArrayList<>());
			cloudListAdapter.notifyDataSetChanged();
		}
		if(acceptedMessagesListAdapter != null){
			acceptedMessagesListAdapter.setRows(new ArrayList<>());
			acceptedMessagesListAdapter.notifyDataSetChanged();
		}
	}

	private void deleteAllClicked() {
	}

	public ProgressBar getProgressBar() {
		return bar;
	}

	@Override
	public void onClick(View v) {
		// A click on the button of the list already shown does nothing, so a list is loaded only
		// on an actual switch. Switching to live passes false, which leaves the tab activity's
		// message visibility unchanged.
		if(v.getId() == R.id.live_alerts_button) {
			if(!isLiveActiveTab){
				setLiveActiveTab(false);
			}
		}
		if(v.getId() == R.id.accepted_alerts_button) {
			if(isLiveActiveTab){
				setAcceptedActiveTab();
			}
		}
	}

	public void setLiveActiveTab(final boolean makeTabVisible){
		Log.d(TAG, "setLiveActiveTab");
		isLiveActiveTab = true;
		// The database read runs on the thread pool; onPostExecute runs on the main thread and
		// returns early if the tab activity or this fragment is gone or no longer added, so no
		// view is touched after destruction.
		new AsyncTask<Void, Void, ArrayList<Message>>(){

			@Override
			protected ArrayList<Message> doInBackground(Void... voids) {
				return DbUtil.getDbUtil().getActiveMessages(true);
			}

			@Override
			protected void onPostExecute(ArrayList<Message> messages) {
				if(TabActivity.getTabActivity() == null || messagesFragment == null || !messagesFragment.isAdded()) return;

				customerLogoImgView.setImageDrawable(watermarkBackground);

				updateLiveAcceptedButtonColors();
				inboxListAdapter.setRows(messages);
				inboxListAdapter.notifyDataSetChanged();
				// acceptedList is null until the accepted list has been shown once; until then
				// there is nothing to hide.
				if(acceptedList != null){
					inboxList.setVisibility(View.VISIBLE);
					acceptedList.setVisibility(View.INVISIBLE);
				}
				if(makeTabVisible){
					if(TabActivity.getTabActivity() != null) TabActivity.getTabActivity().setMessagesVisibility(true);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void setAcceptedActiveTab(){
		Log.d(TAG, "setAcceptedActiveTab");
		isLiveActiveTab = false;
		new AsyncTask<Void, Void, ArrayList<Message>>(){

			@Override
			protected ArrayList<Message> doInBackground(Void... voids) {
				return DbUtil.getDbUtil().getRespondedMessages();
			}

			@Override
			protected void onPostExecute(ArrayList<Message> messages) {
				if(TabActivity.getTabActivity() == null || messagesFragment == null || !messagesFragment.isAdded()) return;

				updateLiveAcceptedButtonColors();
				if(acceptedList == null) {
					acceptedList = getView().findViewById(R.id.listViewAcceptedMessages);
					// Places the group indicator near the right edge: with a width of 1000 px, val
					// is 30, so the indicator spans 880 to 970. The width is read once, on first
					// show; if the list has not been laid out yet getWidth is 0 and both bounds
					// are 0.
					int val = (int) (acceptedList.getWidth() * 0.03);
					acceptedList.setIndicatorBoundsRelative(acceptedList.getWidth() - val*4, acceptedList.getWidth() - val);
				}

				// The adapter is created and attached once; later loads only replace its rows and
				// notify.
				if(acceptedMessagesListAdapter == null){
					acceptedMessagesListAdapter = new ExpandableMessagesListAdapter();
					acceptedMessagesListAdapter.setRows(messages);
					acceptedList.setAdapter(acceptedMessagesListAdapter);
				} else {
					acceptedMessagesListAdapter.setRows(messages);
					acceptedMessagesListAdapter.notifyDataSetChanged();
				}
				acceptedList.setVisibility(View.VISIBLE);
				inboxList.setVisibility(View.INVISIBLE);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * The colours follow isLiveActiveTab, so it must be set before this runs, as both loaders do
	 * before starting their tasks.
	 */
	private void updateLiveAcceptedButtonColors(){
		Button liveButton = rootView.findViewById(R.id.live_alerts_button);
		Button acceptedButton = rootView.findViewById(R.id.accepted_alerts_button);
		if(isLiveActiveTab){
			liveButton.setBackgroundColor(ContextCompat.getColor(AppContext.getAppContext(), R.color.selected_button_bg));
			liveButton.setTextColor(ContextCompat.getColor(AppContext.getAppContext(), R.color.selected_button_text));
			acceptedButton.setBackgroundColor(ContextCompat.getColor(AppContext.getAppContext(), R.color.not_selected_button_bg));
			acceptedButton.setTextColor(ContextCompat.getColor(AppContext.getAppContext(), R.color.not_selected_button_text));
		}else{
			liveButton.setBackgroundColor(ContextCompat.getColor(AppContext.getAppContext(), R.color.not_selected_button_bg));
			liveButton.setTextColor(ContextCompat.getColor(AppContext.getAppContext(), R.color.not_selected_button_text));
			acceptedButton.setBackgroundColor(ContextCompat.getColor(AppContext.getAppContext(), R.color.selected_button_bg));
			acceptedButton.setTextColor(ContextCompat.getColor(AppContext.getAppContext(), R.color.selected_button_text));
		}
	}

	/**
	 * Reloads whichever list isLiveActiveTab names, without changing which list is shown or the
	 * tab visibility.
	 */
	public void reloadMessages(){
		if(isLiveActiveTab){
			setLiveActiveTab(false);
		}else{
			setAcceptedActiveTab();
		}
	}

	public void setWatermarkBackground(Drawable watermarkBackground) {
		this.watermarkBackground = watermarkBackground;
	}

	/**
	 * Handles the first inbox row whose server id equals the given id after a cast to int. An
	 * unread row is treated as recalled: its database row, files and list row are deleted and the
	 * shops badge refreshed. A read row stays and gets the recalled status.
	 */
	public void updateMessageWithLiveBoardStatus(long toDeleteMessageID, String recallStatus) {
		Log.d(TAG, "in updating with recall");
		if(inboxListAdapter != null) {
			for (Message message : inboxListAdapter.getRows()) {
				if (message.getServerMessageID() == (int) toDeleteMessageID) {
					getActivity().runOnUiThread(() -> {
						// if the message is not read, we treat it like it's recalled and delete the message
						if (message.isRead() == false) {
							DbUtil.getDbUtil().deleteMessage(message.getDeviceMessageID());
							if (message.getAudioPath() != null) {
								new File(message.getAudioPath()).delete();
							}
							if (message.getImagePath() != null) {
								new File(message.getImagePath()).delete();
							}
							inboxListAdapter.getRows().remove(message);
							inboxListAdapter.notifyDataSetChanged();
							if(ShopsActivity.getShopsActivity() != null){
								ShopsActivity.getShopsActivity().updateTabBadge();
							}
						} else {
							Log.d(TAG, "updating with recall");
							DbUtil.getDbUtil().updateMessageWithStatus(message.getDeviceMessageID(), Parameter.MSG_ACK_STATUS_RECALLED);
							// The database is updated first, then the rows in memory, with the
							// same status.
							updateMessageWithStatus(message.getDeviceMessageID(), Parameter.MSG_ACK_STATUS_RECALLED);
						}
					});
					// Leaving the loop right after posting matters: on the main thread the posted
					// code runs at once and removes from the list being iterated, and breaking
					// before the next iteration avoids continuing over the changed list; it also
					// limits handling to one row.
					break;
				}
			}
		}
	}
}
