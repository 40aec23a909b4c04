/*
 * Hosts the settings screen and runs its file work in the background through a TaskFragment kept
 * under the tag "Task". onCreate reuses or attaches that fragment, sets the action bar icon and
 * title, and swaps in a SettingsFragment. Callers pass a FileOperation to refresh, which starts
 * the task. onDoingTask acts on op.task and returns the operation, and onPostExecute reports the
 * outcome. A size query can end, on a Yes answer, in a delete operation sent back through refresh.
 */
package ir.pritevel.hesabdarplus.app;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.Storage;
import ir.pritevel.hesabdarplus.content.ActionbarTitle;
import ir.pritevel.hesabdarplus.content.FileInfo;
import ir.pritevel.hesabdarplus.content.FileOperation;
import ir.pritevel.hesabdarplus.view.SettingsFragment;
import ir.pritevel.hesabdarplus.widget.MessageBox;
import ir.pritevel.hesabdarplus.widget.TaskFragment;
import ir.pritevel.hesabdarplus.widget.ToastBox;

public class SettingsActivity extends BaseActivity
		implements TaskFragment.TaskCallbacks
{
	/**
	 * Worker shared by all requests from this screen; it is looked up by tag so an instance
	 * already attached to the fragment manager is reused.
	 */
	TaskFragment dataGetter;
	
	/**
	 * Holds only the latest toast so a new success message cancels the one still showing.
	 */
	private ToastBox mToast;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		FragmentManager fm = getSupportFragmentManager();
        dataGetter = (TaskFragment) fm.findFragmentByTag("Task");
        // If the Fragment is non-null, then it is currently being
        // retained across a configuration change.
        if (dataGetter == null) {
        	dataGetter = new TaskFragment();
        	dataGetter.setCancelable(true);
        	// The tag must match the findFragmentByTag lookup above, or each recreation would
        	// attach another worker.
        	fm.beginTransaction().add(dataGetter, "Task").commit();
        }
        
        getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.ic_action_settings));
        this.setTitle();
        
        showSettings();
	}
	
	private void setTitle(){
		String mainTitle = Locale.getString(this, R.string.settings);
        ActionbarTitle mTitle = new ActionbarTitle();
        mTitle.title1 = mainTitle;
        setTitle(mTitle);
	}
	
	public void refresh(FileOperation op){
        // op becomes the single parameter that onDoingTask reads as params[0].
        dataGetter.start(op);
    }
	
	private void showSettings(){
		SettingsFragment fragment = new SettingsFragment();
		switchContent(fragment);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		
		// Returns true without adding any items of its own.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
			this.finish();
			break;
			
		}
		// Home still reaches the superclass after finish() has been requested.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
    }
	
	private void showError(int titleId, int contentId){
        MessageBox msg = new MessageBox(this, R.drawable.ic_cancel,
        		Locale.getString(this, titleId), Locale.getString(this, contentId),
        		MessageBox.MessageBoxButtons.OK, true, new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {
					
				}
			});
        msg.show();
	}

	@Override
	public void onPreExecute() {
	}

	// Task 1: send data to Dropbox, 7: delete temporary data, 8: get temporary data size
	@Override
	public Object onDoingTask(Object... params) {
		// Precondition: the first parameter must be a FileOperation, or this cast throws.
		FileOperation op = (FileOperation) params[0];
        if (op.task == FileOperation.TASK_UPLOAD_DROPBOX_FILE){
			// uploadFile's return value is stored in op.result; onPostExecute counts only 1 as
			// success.
			op.result = op.dropbox.uploadFile(op.file, op.secondFile, null);
		}
		else if (op.task == FileOperation.TASK_DELETE_FILE){
			Storage.deleteFile(op.realFile);
		}
		else if (op.task == FileOperation.TASK_GET_SIZE){
			long size = Storage.getDirSize(op.realFile);
			// Replaces op.file with a fresh FileInfo carrying just the measured size for
			// onPostExecute.
			op.file = new FileInfo();
			op.file.setSize(size);
		}
		else{
			// Unknown codes return null, which fails the instanceof check in onPostExecute and
			// shows the unknown-request error.
			op = null;
		}
		return op;
	}

	@Override
	public void onProgressUpdate(int percent) {
	}

	@Override
	public void onCancelled() {
	}

	@Override
	public void onPostExecute(Object result) {
		if (!(result instanceof FileOperation)) {
			this.showError(R.string.application_name, R.string.unknown_request);
			return;
		}

		final FileOperation op = (FileOperation) result;

		// Task 7 falls to default, so a finished delete shows nothing.
		switch (op.task) {
		case FileOperation.TASK_UPLOAD_DROPBOX_FILE:
			if (op.result == 1){
				if (mToast != null)
					mToast.cancel();
				
				mToast = new ToastBox(this, Locale.getString(this, R.string.password_saved_to_dropbox), 0);
				mToast.show();
			}
			else{
				showError(R.string.send_data, R.string.send_data_error);
			}
			break;
		case FileOperation.TASK_GET_SIZE:
			// An empty directory gets a plain OK notice with no offer to clear it.
			if (op.file.getSize() == 0)
			{
				String content = Locale.getString(this, R.string.temp_memory_is_empty);
				MessageBox msg = new MessageBox(this, R.drawable.ic_action_info,
						Locale.getString(this, R.string.temp_memory), content,
						MessageBox.MessageBoxButtons.OK, true, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {}
					});
				msg.show();
				
			}
			else{
				// Builds size label, formatted size, a line break, then the clear prompt, e.g.
				// label + "2 MB" + "\n" + question.
				String content = Locale.getString(this, R.string.temp_memory_size) + "" + 
						Storage.formatSize(getApplicationContext(), op.file.getSize()) + "\n" + 
								Locale.getString(this, R.string.temp_memory_clear);
				
				MessageBox msgBox = new MessageBox(SettingsActivity.this, R.drawable.ic_action_info,
						Locale.getString(SettingsActivity.this, R.string.temp_memory), content, MessageBox.MessageBoxButtons.YesNo,
						true, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {}
						});
				msgBox.setOnMessageBoxResultListener(new MessageBox.OnMessageBoxResultListener(){
					@Override
					public void onMessageBoxResult(MessageBox.DialogResult result) {
						if (result == MessageBox.DialogResult.Yes){
							// op is final so this listener can copy realFile; the new task 7
							// deletes the same path that was measured.
							FileOperation operation = new FileOperation();
							operation.realFile = op.realFile;
							operation.task = FileOperation.TASK_DELETE_FILE;
							refresh(operation);
						}
					}
				});
				msgBox.setCritical();
				msgBox.show();
			}
			break;
		default:
			break;
		
		}
	}

	@Override
	public void onTaskInitialization() {
	}
}
