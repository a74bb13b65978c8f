/*
 * Android backup agent: onBackup and onRestore pass their arguments unchanged to
 * BackupAgentHelper, and onCreate adds no backup helpers of its own.
 */
package tw.com.solroro.groupnet;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public class E2EEBackupAgent extends BackupAgentHelper{

	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
			ParcelFileDescriptor newState) throws IOException {
		super.onBackup(oldState, data, newState);
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode,
			ParcelFileDescriptor newState) throws IOException {
		super.onRestore(data, appVersionCode, newState);
	}

	@Override
	public void onCreate() {
	}
}
