/*
 * Shows per-member message counts for one channel over a date range. onCreate fills both date
 * fields, clears the shared ChatClient.speechList and binds it to the adapter, registers itself as
 * the static speechListener, then requests the counts. The search button repeats the request with
 * whatever the fields hold. Answers arrive through onSpeechListLoaded, which refreshes the rows on
 * the UI thread, and onDestroy clears the listener.
 */
package tw.com.solroro.groupnet;

import app.core.ChatClient;
import app.core.LayoutIds;
import app.core.TitleCountAdapter;
import app.core.ViewIds;
import core.StringIds;

import listener.OnSpeechChangedListener;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import tw.com.solroro.groupnet.Common.ListDividerDecoration;

/**
 * Member report of a channel (extra "cid"): how many messages each member sent between two dates,
 * the last 30 days at first. Rows are ChatClient.speechList, which getNumberOfSpeeches fills.
 */
public class SearchSpeechesActivity extends AppCompatActivity implements OnSpeechChangedListener {
	public int cid = 0;
	public EditText startDateInput, endDateInput;
	public TitleCountAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activitySearchSpeeches);
		setTitle(StringIds.member_report);
		cid = getIntent().getIntExtra("cid", 0);

		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
		Calendar calendar = Calendar.getInstance();
		startDateInput = (EditText) findViewById(ViewIds.speechesStartDate);
		endDateInput = (EditText) findViewById(ViewIds.speechesEndDate);
		// The end date is written before the calendar moves back, so it shows today; the start
		// field then shows the date 30 days earlier, both as yyyy/MM/dd.
		endDateInput.setText(format.format(calendar.getTime()));
		calendar.add(Calendar.DAY_OF_YEAR, -30);
		startDateInput.setText(format.format(calendar.getTime()));

		RecyclerView list = (RecyclerView) findViewById(ViewIds.speechesList);
		// The list lives on ChatClient.instance, so clearing it drops counts left over from an
		// earlier report before the adapter first draws.
		ChatClient.instance.speechList.clear();
		adapter = new TitleCountAdapter(this, ChatClient.instance.speechList);
		list.addItemDecoration(new ListDividerDecoration(this));
		list.setAdapter(adapter);
		list.setLayoutManager(new LinearLayoutManager(this));

		findViewById(ViewIds.speechesSearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestSpeeches();
			}
		});
		ChatClient.speechListener = this;
		requestSpeeches();
	}

	public void requestSpeeches() {
		// The field texts are sent exactly as typed; nothing here checks them against the
		// yyyy/MM/dd form.
		ChatClient.instance.requestNumberOfSpeeches(cid, startDateInput.getText().toString(), endDateInput.getText().toString());
	}

	@Override
	public void onSpeechListLoaded(int loadedCid) {
		// An answer for a different channel leaves this screen's list untouched.
		if (loadedCid != cid) return;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ChatClient.speechListener = null;
	}
}
