/*
 * Lists the messages passed in the arguments under "Messages" and opens the transactions behind a
 * tapped message. A tap marks that message's check as seen in the database, lowers the stored
 * message counter when a row changed, and starts TransactionsActivity with a Report holding the
 * check's transaction id.
 */
package ir.pritevel.hesabdarplus.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;

import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.SettingHelper;
import ir.pritevel.hesabdarplus.app.TransactionsActivity;
import ir.pritevel.hesabdarplus.content.Check;
import ir.pritevel.hesabdarplus.content.Messages;
import ir.pritevel.hesabdarplus.content.Report;
import ir.pritevel.hesabdarplus.database.ORMCheck;
import ir.pritevel.hesabdarplus.internal.view.MessagesListAdapter;

import java.util.ArrayList;

public class MessagesFragment extends SherlockFragment {

	/**
	 * Read from the arguments in onCreateView and replaced by an empty Messages in refresh when
	 * null.
	 */
	private Messages messages;
	private MessagesListAdapter adapter;
	private ListView list;
	private View finalView;

	public MessagesFragment() {
		super();
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		messages = (Messages) getArguments().getSerializable("Messages");

		// Reuses the files layout; only its list with id R.id.list is used.
		finalView = inflater.inflate(R.layout.files_fragment, null);
		list = (ListView) finalView.findViewById(R.id.list);
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				onMessagesItemClick(arg2);
			}
		});

		refresh();

		return finalView;
	}

	private void onMessagesItemClick(int position) {
		Check c = new Check();
		c.setId(messages.messages.get(position).check.getId());
		// setSeenState returns a count that is used just below to decide whether the counter
		// changes.
		long count = new ORMCheck(getActivity().getApplicationContext(), null, c)
				.setSeenState(true);
		// The stored counter goes down by one only when a row was actually updated, so tapping an
		// already-seen message does not lower it.
		if (messages.messages.size() > 0 && count > 0) {
			// Floors the counter at zero, so a stored 0 gives max(-1, 0) = 0 and a stored 3 gives
			// 2.
			int mainCount = Math.max(SettingHelper.getInt(getActivity(), SettingHelper.MESSAGE_COUNTER, 0) - 1, 0);
			SettingHelper.putInt(getActivity(),
					SettingHelper.MESSAGE_COUNTER,
					mainCount);
		}
		Report report = new Report();
		report.ids = new ArrayList<Long>();
		report.ids.add(messages.messages.get(position).check.getTransactionId());
		// The Report carries a single transaction id, so the opened screen is given exactly the
		// tapped message's transaction.
		report.type = -1;

		Intent intent = new Intent(getActivity(), TransactionsActivity.class);
		intent.putExtra("Report", report);
		startActivity(intent);
	}

	/**
	 * Public so the host can rebuild the list; it replaces the adapter with a new one over the
	 * current messages.
	 */
	public void refresh() {
		if (messages == null) {
			messages = new Messages();
		}
		adapter = new MessagesListAdapter(getActivity(), messages);
		list.setAdapter(adapter);
	}
}
