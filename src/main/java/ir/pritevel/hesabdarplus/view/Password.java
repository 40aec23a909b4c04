/*
 * Runs a password dialog flow for one of three requests. start records the request and opens an
 * InputBox, and each entered text returns to setResult, which either advances level and opens the
 * next box or checks the input and saves. level counts completed steps: setting asks for the new
 * password then a confirmation, disabling asks for the current one, and changing asks for current,
 * new and confirmation. getLevelName picks each prompt from request and level, and results are
 * stored in SettingHelper under PASS and PASS_ON.
 */
package ir.pritevel.hesabdarplus.view;

import android.content.Context;
import android.content.DialogInterface;

import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.SettingHelper;
import ir.pritevel.hesabdarplus.widget.InputBox;
import ir.pritevel.hesabdarplus.widget.MessageBox;
import ir.pritevel.hesabdarplus.widget.ToastBox;

/**
 * This class helps to enable/disable/set/change password.
 */
public class Password {

	/** Routine identifier for setting password */
	public static final int REQUEST_SET_PASSWORD = 0;
	
	/** Routine identifier for disabling password */
	public static final int REQUEST_DISABLE_PASSWORD = 1;
	
	/** Routine identifier for changing password */
	public static final int REQUEST_CHANGE_PASSWORD = 2;
	
	/**
	 * Step within the current request. It only increases, nothing here resets it, and setRequest
	 * refuses changes once it is above 0.
	 */
	private int level;
	private int request;
	private Context context;
	private ToastBox mToast;
	/**
	 * savedCurrentPassword is read in the constructor only, so a save through this object does not
	 * update it.
	 */
	private String currentPass, newPass, confirmPass, savedCurrentPassword;
	private SettingsFragment settings;
	
	
	/**
	 * Initialize the password object with context and settings namely.
	 * 
	 * @param context The calling context.
	 * @param settings The settings fragment.
	 */
	public Password(Context context, SettingsFragment settings) {
		this.context = context;
		this.settings = settings;
		level = 0;
		getSavedPassword();
	}
	
	/**
	 * Each box is titled by getLevelName for the current step, and its text goes to setResult.
	 * Cancelling does nothing further, which ends the flow.
	 */
	private void showBox() {		
		String name = getLevelName();
		InputBox input = new InputBox(context, 0, name, null, true, new DialogInterface.OnCancelListener() {			
			@Override
			public void onCancel(DialogInterface dialog) {
				
			}
		});
		input.setOnTextSetListener(new InputBox.OnTextSetListener() {			
			@Override
			public void onTextSet(String result) {
				Password.this.setResult(result);
			}
		});
		input.setInputType(4);
		input.show();
	}
	
	private void getSavedPassword() {
		savedCurrentPassword = SettingHelper.getString(context, SettingHelper.PASS, "");		
	}
	
	/**
	 * Cancels any earlier toast so messages do not queue.
	 */
	private void showResult(int resId) {
		if(mToast != null) mToast.cancel();
		mToast = new ToastBox(context, Locale.getString(context, resId), 0);
		mToast.show();
	}
	
	/**
	 * A wrong or mismatched entry shows this message and opens no further box, so the flow stops
	 * there.
	 */
	private void showError(int resId) {
		MessageBox msg = new MessageBox(context, R.drawable.ic_cancel, Locale.getString(context, R.string.pass), Locale.getString(context, resId), MessageBox.MessageBoxButtons.OK, true, new DialogInterface.OnCancelListener() {			
			@Override
			public void onCancel(DialogInterface dialog) {
				
			}
		});
		msg.show();
	}
	
	
	/**
	 * Set and change store newPass and turn PASS_ON on; disable clears PASS and turns it off. Only
	 * set and disable refresh the settings fragment.
	 */
	private void save() {
		switch (request) {
			case REQUEST_SET_PASSWORD:
				SettingHelper.putString(context, SettingHelper.PASS, newPass);
				SettingHelper.putBoolean(context, SettingHelper.PASS_ON, true);
				if(settings != null) settings.refresh();
			break;
		
			case REQUEST_DISABLE_PASSWORD:
				SettingHelper.putString(context, SettingHelper.PASS, "");
				SettingHelper.putBoolean(context, SettingHelper.PASS_ON, false);
				if(settings != null) settings.refresh();
			break;
	
			case REQUEST_CHANGE_PASSWORD:
				SettingHelper.putString(context, SettingHelper.PASS, newPass);
				SettingHelper.putBoolean(context, SettingHelper.PASS_ON, true);
			break;
		}
	}
	
	
	/**
	 * Example for a change: at level 0, input equal to the saved password moves to level 1 and
	 * asks for the new one. Level 1 stores it and asks for confirmation, and at level 2 matching
	 * entries are saved and reported.
	 */
	private void setResult(String result) {
		switch (request) {
			case REQUEST_SET_PASSWORD:
				if(level == 0) {
					newPass = result;
					level++;
					showBox();
				} else if(level == 1) {
					confirmPass = result;
					if(newPass.equals(confirmPass)) {
						save(); showResult(R.string.password_set);
					} else showError(R.string.not_same_passwords);
				
				}
			break;
		
			case REQUEST_DISABLE_PASSWORD:
				if (level == 0) {
					currentPass = result;
					if(currentPass.equals(savedCurrentPassword))
					{
						save(); showResult(R.string.password_disabled);
					} else showError(R.string.wrong_password);
					
				}
			break;
	
			case REQUEST_CHANGE_PASSWORD:
				if (level == 0) {
					currentPass = result;
					if(currentPass.equals(savedCurrentPassword))
					{
						level++;
						showBox();
					} else showError(R.string.wrong_password);
					
				} else if(level == 1) {
					newPass = result;
					level++;
					showBox();
				} else if(level == 2) {
					confirmPass = result;
					if(newPass.equals(confirmPass)) {
						save(); showResult(R.string.password_changed);
					} else showError(R.string.not_same_passwords);
				
				}
			break;
		}
	}
	
	
	/**
	 * Returns null through the default branch for any request and level pair not handled above.
	 * Setting gives new_pass at level 0 and confirm_pass at level 1.
	 */
	private String getLevelName() {
		String name = null;
		switch (request) {
		case REQUEST_SET_PASSWORD:
			if(level == 0) {
				name = Locale.getString(context, R.string.new_pass);
				break;
			}
			if(level == 1) {
				name = Locale.getString(context, R.string.confirm_pass);
				break;
			}
			// unmatched levels fall through to the next request's names
	
		case REQUEST_DISABLE_PASSWORD:
			if (level == 0) {
				name = Locale.getString(context, R.string.current_pass);
				break;
			}

		case REQUEST_CHANGE_PASSWORD:
			if (level == 0) {
				name = Locale.getString(context, R.string.current_pass);
				break;
			}
			if(level == 1) {
				name = Locale.getString(context, R.string.new_pass);
				break;
			}
			if(level == 2) {
				name = Locale.getString(context, R.string.confirm_pass);
				break;
			}

		default:
			name = null;
		break;
	}
		return name;
	}

	/**
	 * Get the current request of setting/disabling/changing password.
	 * 
	 * @return The current request of setting/disabling/changing password.
	 */
	public int getRequest() {
		return request;
	}

	/**
	 * A routine identifier setter for enabling/disabling/changing password procedures. The procedure can be set once.
	 * 
	 * @param request {@link #REQUEST_SET_PASSWORD}, {@link #REQUEST_DISABLE_PASSWORD}, {@link #REQUEST_CHANGE_PASSWORD}
	 */
	public void setRequest(int request) {
		// Prevents switching requests once a flow has moved past its first step.
		if (level != 0)
			throw new IllegalStateException();
		this.request = request;
	}
	
	
	/**
	 * Start the process of enabling/disabling/changing password.
	 * 
	 * @param request The request constant that specifies the routine identifier. 
	 * 
	 * @see #setRequest(int)
	 */
	public void start(int request) {
		// Assigns request directly, without the level check that setRequest makes.
		this.request = request;
		showBox();
	}

}
