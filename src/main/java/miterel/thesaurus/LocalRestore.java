/*
 * Answers a content request for the local backup file. When started with ACTION_GET_CONTENT it
 * returns a file URI for backup.z and finishes at once. If that file is missing it stays open to
 * show an error message, and the Up button then ends it with RESULT_CANCELED. Any other action is
 * only logged.
 */
package miterel.thesaurus;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.File;

public class LocalRestore extends android.support.v7.app.AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Get intent and action
        Intent intent = getIntent();
        String action = intent.getAction();
        if (Intent.ACTION_GET_CONTENT.equals(action)) {
        	// The path is the external storage root, then ThesaurusBase.dataDir, then
        	// backup/backup.z.
        	File file = new File(Environment.getExternalStorageDirectory(), ThesaurusBase.dataDir+File.separator+"backup"+File.separator+"backup.z");
        	if (file.exists()) {
        		// A fresh Intent carries only the file URI back to the caller as the result.
        		intent = new Intent();
        		intent.setData(Uri.fromFile(file));
            	setResult(RESULT_OK, intent);
            	finish();
        	} else {
            	// No layout resource is used: a padded TextView built in code is the whole screen.
            	TextView tv = new TextView(this);
             	tv.setPadding(8, 8, 8, 8);
             	tv.setTextAppearance(this, android.R.style.TextAppearance_Medium);
             	tv.setText(getString(R.string.msg_cannot_read_backup));
            	setContentView(tv);
            	android.support.v7.app.ActionBar actionBar = getSupportActionBar();
            	if (actionBar!=null) {
            		actionBar.setDisplayHomeAsUpEnabled(true);
            	}
        	}
        } else {
        	Log.d("LocalRestore", "unexpected intent: "+action);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc;
        switch(item.getItemId()) {
        case android.R.id.home:
            // Up cancels, so a caller that asked for the file gets no data when the backup could
            // not be read.
            setResult(RESULT_CANCELED);
            finish();
            rc = true;
            break;
        default:
            rc = super.onOptionsItemSelected(item);
            break;
        }
        return rc;
    }
}
