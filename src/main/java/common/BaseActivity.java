package common;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;

import miterel.thesaurus.R;

/**
 * Backs up the activity's data to a local file and a shareable copy, and restores it from a file
 * the user picks. The subclass turns its data into text and back.
 */
public abstract class BaseActivity extends android.support.v7.app.AppCompatActivity {
	/** The last backup or restore failure, shown with the debug info. */
	public static String debugInfo;
	/** The chosen backup, kept while the read permission is asked for. */
	protected Uri pendingUri;
	/**
	 * Kept from restoreData because the picked file comes back in a later callback that has no
	 * colour argument.
	 */
	private int messageColor;

	public abstract String dataDirName();

	public abstract String encodeBackup() throws JSONException;

	public abstract boolean decodeBackup(String data) throws JSONException;

	/**
	 * Writes the backup to the local file that LocalRestore hands back and, the same bytes, to the
	 * cache file that ThesFileProvider serves, then offers that file to share.
	 */
	public void backupData(int textColor, String fileName) {
		try {
			byte[] data = encodeBackup().getBytes("UTF-8");
			// Local copy. With dataDirName "a/b" it lands at <external
			// storage>/a/b/backup/backup.z.
			write(new File(Environment.getExternalStorageDirectory(), dataDirName() + File.separator + "backup" + File.separator + "backup.z"), data);
			// This cache copy is what the content URI below serves, so fileName must equal the
			// URI's last segment.
			write(new File(new File(getCacheDir(), "backup"), fileName), data);
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType(getString(R.string.backup_mimetype));
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + getPackageName() + ".fileprovider/" + fileName));
			// Lets the receiving app open the URI without its own permission.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser(intent, getString(R.string.menu_share_label)));
		} catch (Exception e) {
			debugInfo = "backup: " + e;
			showMessage(textColor, getString(R.string.msg_cannot_write_backup));
		}
	}

	/** Asks for a backup file; the answer comes back to onActivityResult with requestCode. */
	public void restoreData(int textColor, int requestCode) {
		messageColor = textColor;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType(getString(R.string.backup_mimetype));
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		try {
			startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			showMessage(textColor, getString(R.string.msg_cannot_read_backup));
		}
	}

	/** Reads the backup at uri and hands its text to decodeBackup. */
	public void restoreBackup(Uri uri) {
		try (InputStream in = getContentResolver().openInputStream(uri)) {
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Collects all bytes first and decodes once, so a UTF-8 character split across two
			// reads stays intact.
			for (int n; (n = in.read(buf)) != -1;) {
				text.write(buf, 0, n);
			}
			// True means restored. False means the text was read but belongs to another app.
			if (decodeBackup(text.toString("UTF-8"))) {
				return;
			}
			debugInfo = "restore: not a backup of this app";
		} catch (Exception e) {
			debugInfo = "restore: " + e;
		}
		// Reached on a false decode and on any exception.
		showMessage(messageColor, getString(R.string.msg_cannot_read_backup));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// 3 is the read-permission request made for pendingUri. Other codes go to the superclass.
		if (requestCode == 3) {
			// An empty result, as from a cancelled request, counts as refused.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				restoreBackup(pendingUri);
			} else {
				debugInfo = "restore: permission refused";
				showMessage(messageColor, getString(R.string.msg_cannot_read_backup));
			}
			// Cleared whether or not the restore ran.
			pendingUri = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private static void write(File file, byte[] data) throws IOException {
		// The mkdirs result is ignored. A folder that could not be made shows up as the
		// FileOutputStream exception.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
	}

	private void showMessage(int textColor, String message) {
		TextView view = new TextView(this);
		// Padding is in pixels, not dp.
		view.setPadding(32, 32, 32, 32);
		view.setTextColor(textColor);
		view.setText(message);
		new AlertDialog.Builder(this).setView(view).setPositiveButton(android.R.string.ok, null).show();
	}
}
