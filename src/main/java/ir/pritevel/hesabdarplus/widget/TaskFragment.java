package ir.pritevel.hesabdarplus.widget;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

/**
 * Retained headless fragment that runs one AsyncTask at a time and keeps a WaitingDialog shown
 * while it runs, reporting every step through the attached Activity's TaskCallbacks.
 */
public class TaskFragment extends Fragment {
	private static final String TAG = TaskFragment.class.getSimpleName();
	
    private TaskCallbacks mCallbacks;
    
    /**
     * Callbacks through which the background task reports its
     * progress and results to the parent Activity.
     */
    public interface TaskCallbacks {
        void onPreExecute();
        void onProgressUpdate(int percent);
        void onCancelled();
        void onPostExecute(Object obj);
        void onTaskInitialization();
        Object onDoingTask(Object... objects);
    }
    
 
    /**
     * This Fragment manages a single background task and retains 
     * itself across configuration changes.
     */    
    private Task mTask;
    private boolean mRunning = false;
    
    private WaitingDialog waitDialog;
    private WaitingDialog.ValueHolder values;
    private boolean cancelable = false;
    /**
     * Hold a reference to the parent Activity so we can report the
     * task's current progress and results. The Android framework 
     * will pass us a reference to the newly created Activity after 
     * each configuration change.
     */
    @Override
    public void onAttach(Activity activity) {
    	Log.i(TAG, "onAttach(Activity)");
        super.onAttach(activity);
 
        if (!(activity instanceof TaskCallbacks)) {
            throw new IllegalStateException("Activity must implement the TaskCallbacks interface.");
        }
        // Hold a reference to the parent Activity so we can report back the task's 
        // current progress and results.
        mCallbacks = (TaskCallbacks) activity;
        // After a configuration change the retained task is still running but the old dialog
        // belonged to the old Activity, so a fresh one is shown for the new Activity.
        if(mRunning){
        	Log.i(TAG, "onAttach(showDialog)");
        	showWaitingDialog();
        }
       
    }
    
    /**
     * This method will only be called once when the retained
     * Fragment is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.i(TAG, "onCreate(Bundle)");
        super.onCreate(savedInstanceState); 
        // Retain this fragment across configuration changes.
        setRetainInstance(true);
    }
    
    @Override
    public void onDestroy() {
    	Log.i(TAG, "onDestroy()");
        super.onDestroy();
        // Stops the task when the fragment is really destroyed; since the instance is retained,
        // this does not happen on a rotation.
        cancel();
    }
    
    private void showWaitingDialog(){
    	Log.i("Alex Sample", "showWaitingDialog");
    	// The dialog is added with a fixed tag so a later call can find and replace it instead of
    	// stacking a second one.
    	FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("WaitingDialog");
        if (prev != null) {
            ft.remove(prev);
        }
        // Carries message and progress from the previous dialog into the new one, so a rebuilt
        // dialog shows the same state instead of "Processing..." at 0.
        if(waitDialog != null){
        	values = waitDialog.getValues();
        }
        waitDialog = new WaitingDialog();
        waitDialog.setValues(values);
        
        // Only cancelable tasks get a listener; without it WaitingDialog installs no back-key
        // handler and cannot be closed by the user.
        if(cancelable){
        	waitDialog.setCancelListener(new DialogInterface.OnCancelListener() {
        		@Override
        		public void onCancel(DialogInterface dialog) {
        			Log.i("Alex Sample", "TaskFragment_cancel");
        			cancel();
        		}
        	});
        }
        // State loss is allowed because this can run while the Activity is between instances,
        // where a plain commit would throw.
        ft.add(waitDialog, "WaitingDialog").commitAllowingStateLoss();
    }
    
    private void hideWaitingDialog(){
    	FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("WaitingDialog");
        if (prev != null) {
            ft.remove(prev).commitAllowingStateLoss();
        }
    }
    
      /**
     * Start the background task.
     */
    public void start(Object... object) {
        // A second call while running is ignored, and its arguments are dropped.
        if (!mRunning) {
        	mTask = new Task();
            mTask.execute(object);
            mRunning = true;
        }
    }
    
    /**
     * Cancel the background task.
     */
    public void cancel() {
        if (mRunning) {
        	Log.i("Alex Sample", "cancel");
            // Passing false lets doInBackground finish its current work; its result is then
            // delivered to onCancelled instead of onPostExecute.
            mTask.cancel(false);
            mTask = null;
            mRunning = false;
        }
    }
    
    /**
     * Returns the current state of the background task.
     */
    public boolean isRunning() {
        return mRunning;
    }
    
    public void setCancelable(boolean flag){
    	this.cancelable = flag;
    }
    
    /**
     * Intended to be called from inside onDoingTask; mTask is null before start and after cancel,
     * when the progress is dropped.
     */
    public void publishProgress(int value){
    	if (mTask != null)
    		mTask.publish(value);
    }
    
    /**
     * Note that we do not call the callback method within onCreate()
     * because this is where Fragment-to-Activity communication should
     * take place, and the Activity may not be ready yet.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	Log.i(TAG, "onActivityCreated(Bundle)");
        super.onActivityCreated(savedInstanceState);
        // Runs after each attach, including after configuration changes, so the Activity can
        // rebind to the running task.
        mCallbacks.onTaskInitialization();
    }
    
    @Override
    public void onStart() {
    	Log.i(TAG, "onStart()");
        super.onStart();
    }
    
    @Override
    public void onResume() {
    	Log.i(TAG, "onResume()");
        super.onResume();
    }
    
    @Override
    public void onPause() {
    	Log.i(TAG, "onPause()");
        super.onPause();
    }
    
    @Override
    public void onStop() {
    	Log.i(TAG, "onStop()");
        super.onStop();
    }
    
    /**
     * This AsyncTask manages the UI-related "side effects" of running a task. 
     */
    private class Task extends AsyncTask<Object, Integer, Object> {
    	@Override
        protected void onPreExecute() {
            mCallbacks.onPreExecute();
            mRunning = true;
            // A new task's dialog starts from the defaults, not from the last task's.
            waitDialog = null;
            values = null;
            showWaitingDialog();
        }
        
    	@Override
        protected Object doInBackground(Object... ignore) {
    		// Runs on the background thread, so onDoingTask must not touch views.
    		return mCallbacks.onDoingTask(ignore);
        }
    	
    	public void publish(int value){
    		publishProgress(value);
    	}
    	
        @Override
        protected void onProgressUpdate(Integer... percent) {
        	// Every update sets the percent bar and a text such as "42 %"; the first call only
        	// switches the dialog out of indeterminate mode.
        	waitDialog.setProgress(percent[0]);
        	waitDialog.setText(String.valueOf(percent[0]) + " %");
            mCallbacks.onProgressUpdate(percent[0]);
        }
        
        @Override
        protected void onCancelled() {
        	mCallbacks.onCancelled();
            // A task started since this one was cancelled, or a fragment already gone with its
            // activity, keeps its state and dialog.
            if (mTask == null && isAdded()) {
                mRunning = false;
                hideWaitingDialog();
            }
        }
        
        @Override
        protected void onPostExecute(Object ignore) {
        	mCallbacks.onPostExecute(ignore);
            mRunning = false;
            hideWaitingDialog();
        }
    }
}
