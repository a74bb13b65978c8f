package tw.com.solroro.groupnet;

import app.core.ChatClient;

import model.ContactInfo;

import android.os.Bundle;

/**
 * The notes of one conversation, where notes are written and sent: NoteListActivity, started with
 * "cid" + "name" for a group, or "account" + "name" for a person. A person's notes are those of
 * the chat with that friend; an account that is no friend's (the user's own) gets every note.
 */
public class SendNotes extends NoteListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String account = getIntent().getStringExtra("account");
		if (account != null && !getIntent().hasExtra("cid")) {
			for (ContactInfo friend : ChatClient.instance.friendList) {
				if (account.equals(friend.account)) {
					getIntent().putExtra("cid", friend.cid);
				}
			}
		}
		super.onCreate(savedInstanceState);
	}
}
