/*
 * Puts a password check in front of the app's main screen. The entered text is compared with the
 * value stored under SettingHelper.PASS. A match opens MainActivity marked as logged in, and a
 * mismatch clears the field and shows an error message box.
 */
package ir.pritevel.hesabdarplus.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.SettingHelper;
import ir.pritevel.hesabdarplus.Typefaces;
import ir.pritevel.hesabdarplus.Utils;
import ir.pritevel.hesabdarplus.widget.MessageBox;

public class LoginActivity extends Activity {
    private Button btnOK;
    private EditText eTxtPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        TextView txtApplicationName = (TextView) findViewById(R.id.txt_application_name);
        txtApplicationName.setTypeface(Typefaces.get(getBaseContext(), "BYekan"));
        txtApplicationName.setText(Locale.getString(this, R.string.application_name));
        TextView txtApplicationName2 = (TextView) findViewById(R.id.txt_application_name_2);
        txtApplicationName2.setTypeface(Typefaces.get(getBaseContext(), "BYekan"));
        txtApplicationName2.setText("+");

        TextView txtPasswordTitle = (TextView) findViewById(R.id.txt_password_title);
        txtPasswordTitle.setTypeface(Typefaces.get(getBaseContext(), "BYekan"));
        txtPasswordTitle.setText(Locale.getString(this, R.string.password));

        eTxtPassword = (EditText) findViewById(R.id.etxt_password);
        eTxtPassword.setTypeface(Typefaces.get(getBaseContext(), "BYekan"));

        btnOK = (Button) findViewById(R.id.btn_ok);
        btnOK.setTypeface(Typefaces.get(getBaseContext(), "BYekan"));
        btnOK.setText(Locale.getString(this, R.string.login));
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLogin();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void onLogin(){
        // The stored password is read on every attempt, so a changed setting applies without
        // reopening this screen.
        String pass = SettingHelper.getString(this, SettingHelper.PASS, "");
        String enteredPass = eTxtPassword.getText().toString();
        // Only a match leads on; MainActivity receives the IsLogin extra set to true.
        if (Utils.isStringsEqual(enteredPass, pass, true)){
            Intent mainActivity = new Intent(this, MainActivity.class);
            mainActivity.putExtra("IsLogin", true);
            startActivity(mainActivity);
            // Finishing removes the login screen from the back stack, so Back from MainActivity
            // does not return here.
            finish();
        }else{
            // The wrong entry is cleared before the message box appears, so the next attempt
            // starts from an empty field.
            eTxtPassword.setText("");
            MessageBox msg = new MessageBox(this,
                    R.drawable.ic_cancel,
                    Locale.getString(this, R.string.password),
                    Locale.getString(this, R.string.wrong_password),
                    MessageBox.MessageBoxButtons.OK,
                    true,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {

                        }
                    });
            msg.show();
        }
    }
}
