/*
 * Hosts one data-entry form for a transaction, check, account, person or report, chosen by the
 * FormType and FormMode intent extras. The form description is built once, handed to a
 * FormFragment in its arguments, and kept in the saved state so a recreated activity restores it
 * instead of rebuilding it. The accept menu item reads the fragment's bundle, validates it for the
 * form type, and passes it to a TaskFragment whose callbacks run onDoingTask to write the record
 * and onPostExecute to return the bundle to the caller and close. Cancel and the home button close
 * without setting a result.
 */
package ir.pritevel.hesabdarplus.app;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.Typefaces;
import ir.pritevel.hesabdarplus.content.Account;
import ir.pritevel.hesabdarplus.content.ActionbarTitle;
import ir.pritevel.hesabdarplus.content.Check;
import ir.pritevel.hesabdarplus.content.Form;
import ir.pritevel.hesabdarplus.content.FormBuilder;
import ir.pritevel.hesabdarplus.content.Person;
import ir.pritevel.hesabdarplus.content.Report;
import ir.pritevel.hesabdarplus.content.Transaction;
import ir.pritevel.hesabdarplus.database.Database;
import ir.pritevel.hesabdarplus.database.ORMAccount;
import ir.pritevel.hesabdarplus.database.ORMCheck;
import ir.pritevel.hesabdarplus.database.ORMPerson;
import ir.pritevel.hesabdarplus.database.ORMReport;
import ir.pritevel.hesabdarplus.database.ORMTransaction;
import ir.pritevel.hesabdarplus.view.FormFragment;
import ir.pritevel.hesabdarplus.widget.TaskFragment;
import ir.pritevel.hesabdarplus.widget.ToastBox;

public class FormActivity extends BaseActivity implements TaskFragment.TaskCallbacks{
    /**
     * Found again by its "Task" tag when the activity is recreated; the arguments given to its
     * start call arrive in onDoingTask as obj[0] to obj[3].
     */
    TaskFragment dataSetter;
    /**
     * Holds the form type, mode, icon and title; it is stored with putSerializable in
     * onSaveInstanceState and read back in onCreate, so it must stay Serializable.
     */
    Form form;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            // Without these extras the form falls back to type 12, a transaction in the type table
            // below, in insert mode 0.
            int formType = getIntent().getIntExtra("FormType", 12);
            int formMode = getIntent().getIntExtra("FormMode", 0);
            form = new FormBuilder().makeForm(this, formType, formMode, getIntent());

            FormFragment formFragment = new FormFragment();

            // The fragment receives every intent extra plus the Form itself under the key "Form".
            Bundle args = getIntent().getExtras();
            args.putSerializable("Form", form);

            formFragment.setArguments(args);
            setFragment(formFragment);
        } else {
            // On recreation only the form is reloaded here; this branch builds no new fragment.
            form = (Form) savedInstanceState.getSerializable("Form");
        }

        super.onCreate(savedInstanceState);

        // Find Data setter fragment (dataSetter) from
        // FragmentManager.
        FragmentManager fm = getSupportFragmentManager();
        // Looking the fragment up first means a recreated activity reuses the existing
        // TaskFragment instead of adding a second one under the same tag.
        dataSetter = (TaskFragment) fm.findFragmentByTag("Task");

        // If fragment (dataSetter) is null, it is created and added.
        if (dataSetter == null) {
            dataSetter = new TaskFragment();
            fm.beginTransaction().add(dataSetter, "Task").commit();
        }

        // Set Activity ActionBar Icon
        getSupportActionBar().setIcon(getResources().getDrawable(form.getIconRes()));

        // Use custom font for action bar title
        setTypefaceForActionBar(Typefaces.get(getApplicationContext(), "BYekan"));

        // Set Activity ActionBar Title
        ActionbarTitle mTitle = new ActionbarTitle();
        mTitle.titleSizeRes = R.dimen.action_bar_title_text_size_medium;
        mTitle.title1 = form.getTitle();
        setTitle(mTitle);
    }

    @Override
    public void onTaskInitialization() {

    }

    @Override
    public void onPreExecute() {

    }

    @Override
    public Object onDoingTask(Object... obj) {
        // Arguments come in the order the accept handler passes them to dataSetter.start: context,
        // form type, mode, form bundle. Any other order would fail these casts.
        Context context = (Context) obj[0];
        int type = (Integer) obj[1];
        int mode = (Integer) obj[2];
        Bundle bundle = (Bundle) obj[3];

        // Form types: 5 and 12 transaction, 6 check, 7 account, 8 person, 11 report.
        // Modes: 0 insert, 1 update.
        switch (type) {
            // The transaction and its checks are written inside one SQLite transaction, so a
            // failure in either rolls both back.
            case 5:
            case 12:
                Transaction t = Transaction.getFromForm(bundle);
                Database dbHelper = Database.getInstance(context);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.beginTransaction();
                // Stays 0 for a mode other than 0 or 1. The checks are then not relinked, but they
                // are still passed to doTheChange.
                long savedTransId = 0;
                Exception failure = null;
                try {
                    ORMTransaction ormTransaction = new ORMTransaction(null, db, t);
                    if (mode == 0) {
                        savedTransId = ormTransaction.insert();
                    } else if (mode == 1) {
                        ormTransaction.update();
                        savedTransId = t.id;
                    }
                    if (t.checks != null) {
                        // Example: an insert that returns id 42 stamps every check with
                        // transaction id 42 and the transaction's type. An update uses t.id
                        // instead.
                        if (savedTransId > 0){
                            int count = t.checks.getCount();
                            for (int i = 0; i < count; i++) {
                                t.checks.get(i).setTransactionId(savedTransId);
                                t.checks.get(i).setTransactionType(t.type);
                            }
                        }
                        // ORMCheck is built on the same db handle, so its writes join the open
                        // transaction.
                        ORMCheck ormCheck = new ORMCheck(null, db, new Check());
                        ormCheck.doTheChange(t.checks);
                    }
                    // Reached only if every write above succeeded; without this call
                    // endTransaction rolls everything back.
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    // Rolled back; onPostExecute reports it and keeps the form open.
                    failure = e;
                } finally {
                    db.endTransaction();
                }
                dbHelper.close();
                // Returns the caught exception, or null when the save succeeded.
                return failure;
            case 6:
                Check c = Check.getFromForm(bundle);
                // A check is written only when isSave() is true. Otherwise nothing is stored, yet
                // the form still closes as if it had been saved.
                if (c.isSave()) {
                    ORMCheck ormCheck = new ORMCheck(context, null, c);
                    if (mode == 0) {
                        ormCheck.insert();
                    } else if (mode == 1) {
                        ormCheck.update();
                    }
                }
                break;
            // The remaining types call their ORM with a context and no shared database and have no
            // catch here, so onPostExecute only ever sees null from them.
            case 7:
                Account acc = Account.getFromForm(bundle);
                ORMAccount ormAccount = new ORMAccount(context, null, acc);
                if (mode == 0) {
                    ormAccount.insert();
                } else if (mode == 1) {
                    ormAccount.update();
                }
                break;
            case 8:
                Person per = Person.getFromForm(bundle);
                ORMPerson ormPerson = new ORMPerson(context, null, per);
                if (mode == 0) {
                    ormPerson.insert();
                } else if (mode == 1) {
                    ormPerson.update();
                }
                break;
            case 11:
                Report report = Report.getFromForm(bundle);
                ORMReport ormReport = new ORMReport(context, null, report);
                if (mode == 0) {
                    ormReport.insert();
                } else if (mode == 1) {
                    ormReport.update();
                }
                break;
        }

        return null;
    }

    @Override
    public void onProgressUpdate(int percent) {

    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onPostExecute(Object result) {
        // A non-null result can only be the exception caught in the transaction branch. The form
        // stays open so the user can try again.
        if (result != null) {
            new ToastBox(this, Locale.getString(this, R.string.error), 0).show();
            return;
        }
        // The bundle is read from the fragment again rather than reused from the accept handler.
        FormFragment formFragment = (FormFragment) getSupportFragmentManager().findFragmentByTag("CurrentFragment");
        Intent data = new Intent();
        data.putExtra("Bundle", formFragment.getFormBundle());
        // Callers get the saved form bundle under "Bundle" with RESULT_OK.
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Create action bar's cancel and accept items
        String mOK = Locale.getString(this, R.string.ok);
        String mCancel = Locale.getString(this, R.string.cancel);
        // Cancel finishes without calling setResult, so the caller receives RESULT_CANCELED.
        menu.add(mCancel).setIcon(R.drawable.ic_action_cancel).
                setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        FormActivity.this.finish();
                        return false;
                    }
                }).
                setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        menu.add(mOK).setIcon(R.drawable.ic_action_accept).
                setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        FormFragment formFragment = (FormFragment) getSupportFragmentManager().findFragmentByTag("CurrentFragment");
                        Bundle bundle = formFragment.getFormBundle();

                        // {-1} is the no-error marker. It also stays in place for a type not
                        // listed below, so such a form goes straight to saving.
                        int[] error = {-1};
                        switch (form.getType()){
                            case 5:
                            case 12:
                                Transaction t = Transaction.getFromForm(bundle);
                                // Transaction and report checks return an array of error codes.
                                // The other types return one code, which is wrapped in an array so
                                // a single test below covers every type.
                                error = Transaction.checkFormError(t);
                                break;
                            case 6:
                                Check c = Check.getFromForm(bundle);
                                int err = Check.checkFormError(c);
                                error = new int[] {err};
                                break;
                            case 7:
                                Account acc = Account.getFromForm(bundle);
                                err = Account.checkFormError(acc);
                                error = new int[] {err};
                                break;
                            case 8:
                                Person per = Person.getFromForm(bundle);
                                err = Person.checkFormError(per);
                                error = new int[] {err};
                                break;
                            case 11:
                                Report report = Report.getFromForm(bundle);
                                error = Report.checkFormError(report);
                                break;
                        }

                        // Passes only when the result is exactly one -1 code. Any other value or
                        // length goes to showWarning.
                        if (error.length == 1 && error[0] == -1) {
                            // Save the form data in the background.
                            dataSetter.start(getApplicationContext(), form.getType(), form.getMode(), bundle);
                        } else {
                            formFragment.showWarning(error);
                        }
                        return false;
                    }
                }).
                setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home closes the form without a result, then still falls through to the base
            // handling.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Pairs with the restore branch of onCreate; without it a recreated activity would have a
        // null form and fail at form.getIconRes().
        outState.putSerializable("Form", form);
    }
}
