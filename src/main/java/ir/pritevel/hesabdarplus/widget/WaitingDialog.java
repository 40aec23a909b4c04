/*
 * Progress dialog that starts with a spinner and switches to a 0 to 100 bar once a value is
 * reported, with a message below it. Its message, value and mode live in a ValueHolder that
 * TaskFragment reads with getValues and hands to a fresh dialog with setValues, so the display
 * carries over when the dialog is rebuilt. Normal cancelling is turned off; when a cancel listener
 * is set, the back key calls it instead.
 */
package ir.pritevel.hesabdarplus.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import ir.pritevel.hesabdarplus.R;

public class WaitingDialog extends DialogFragment {
	ProgressBar indeterProgress;
	ProgressBar progress;
	Context context;
	TextView txtMsg;
	private DialogInterface.OnCancelListener onCancelListener = null;
	ValueHolder values;

	public WaitingDialog() {
		// Retained so that the instance and its values outlive configuration changes.
		setRetainInstance(true);
		values = new ValueHolder();
	}
	
	public void setCancelListener(DialogInterface.OnCancelListener l){
		onCancelListener = l;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		getDialog().getWindow().setBackgroundDrawableResource(R.drawable.chart_popup_shape);
		// Blocks cancelling by back press or outside touch, so the key listener below is the only
		// way to cancel.
		setCancelable(false);
		if(onCancelListener != null){
			getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			    @Override
			    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			        // Check if this was the back key being pressed
			        if(keyCode==KeyEvent.KEYCODE_BACK)
			        {
			            onCancelListener.onCancel(dialog);
			            // Consuming the key keeps it from reaching the dialog's default handling.
			            return true;
			        }
			        return false;
			    }
			});
		}
		View finalView = inflater.inflate(R.layout.waiting_dialog, null);
		txtMsg = (TextView) finalView.findViewById(R.id.text);
		txtMsg.setText(values.msg);
		indeterProgress = (ProgressBar) finalView.findViewById(R.id.progress);
		progress = (ProgressBar) finalView.findViewById(R.id.progress2);
		
		setVisibility();
		
        return finalView;
    }
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Resets state so a later reuse of this instance starts from the defaults; a dialog that
		// is only rebuilt with its activity keeps its state.
		if (isRemoving())
			values = new ValueHolder();
	}
	
	private void setVisibility(){
		if(values.isIndeterminate){
			indeterProgress.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
		}else{
			indeterProgress.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
			setProgress(values.progressValue);
		}
	}
	
	/**
	 * The first call leaves indeterminate mode and shows its value.
	 */
	public void setProgress(int value){
		// For example, a fresh dialog given 40 flips to determinate mode. setVisibility then hides
		// the spinner and calls back here, now taking the else branch to set max 100 and progress
		// 40.
		values.progressValue = value;
		if(values.isIndeterminate){
			values.isIndeterminate = false;
			setVisibility();
		}else{
			progress.setMax(100);
			progress.setProgress(values.progressValue);
		}
	}
	
	public void setText(String value){
		values.msg = value;
		txtMsg.setText(values.msg);
	}
	
	public void setValues(ValueHolder values){
		// Null gives the defaults, as for the first dialog of a task.
		this.values = (values == null) ? new ValueHolder() : values;
	}
	
	public ValueHolder getValues(){
		return values;
	}
	
	class ValueHolder{
		/**
		 * The defaults are an indeterminate spinner, a value of 0 and a generic message.
		 */
		public String msg = "Processing...";
		public int progressValue = 0;
		public boolean isIndeterminate = true;
	}
}
