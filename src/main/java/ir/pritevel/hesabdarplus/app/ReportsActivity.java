/*
 * Lists reports in a ReportsFragment and opens a form to create a new one. Data is loaded through
 * a retained TaskFragment: refresh, onResume and onTaskInitialization start it with a template
 * Report and true. onDoingTask selects the reports and, when asked, attaches accounts, persons and
 * four category hierarchies. onPostExecute passes the result to showReports, which replaces the
 * whole fragment.
 */
package ir.pritevel.hesabdarplus.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener;

import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.Typefaces;
import ir.pritevel.hesabdarplus.content.Account;
import ir.pritevel.hesabdarplus.content.ActionbarTitle;
import ir.pritevel.hesabdarplus.content.Category;
import ir.pritevel.hesabdarplus.content.CategoryHierarchy;
import ir.pritevel.hesabdarplus.content.Form;
import ir.pritevel.hesabdarplus.content.Person;
import ir.pritevel.hesabdarplus.content.Report;
import ir.pritevel.hesabdarplus.content.Reports;
import ir.pritevel.hesabdarplus.database.HesabdarDatabase;
import ir.pritevel.hesabdarplus.database.HesabdarDatabase.Flag;
import ir.pritevel.hesabdarplus.database.ORMAccount;
import ir.pritevel.hesabdarplus.database.ORMCategory;
import ir.pritevel.hesabdarplus.database.ORMPerson;
import ir.pritevel.hesabdarplus.database.ORMReport;
import ir.pritevel.hesabdarplus.view.ReportsFragment;
import ir.pritevel.hesabdarplus.widget.TaskFragment;

import java.util.ArrayList;

public class ReportsActivity extends BaseActivity implements TaskFragment.TaskCallbacks
{
	TaskFragment dataGetter;
	
	private boolean isSavedInstanceStateNull = true;

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// A set Report, Account, Person or Category flag at slot 7 triggers a full reload. All
		// four flags are then cleared, so the next resume reloads only after one is set again.
		if (HesabdarDatabase.getFlag(Flag.Report, 7) || HesabdarDatabase.getFlag(Flag.Account, 7) || HesabdarDatabase.getFlag(Flag.Person, 7) || HesabdarDatabase.getFlag(Flag.Category, 7))
		{
			dataGetter.start(this.getApplicationContext(), new Report(), true);
			HesabdarDatabase.setFlag(Flag.Report,7,false);
			HesabdarDatabase.setFlag(Flag.Account,7,false);
			HesabdarDatabase.setFlag(Flag.Person,7,false);
			HesabdarDatabase.setFlag(Flag.Category,7,false);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Only a fresh start triggers the first load in onTaskInitialization.
		if (savedInstanceState != null)
		{
			isSavedInstanceStateNull = false;
		}
		else
		{
			isSavedInstanceStateNull = true;
		}

		FragmentManager fm = getSupportFragmentManager();
		// Reuses the task fragment already registered under the tag "Task" after recreation
		// instead of adding another.
		dataGetter = (TaskFragment) fm.findFragmentByTag("Task");
		if (dataGetter == null)
		{
			dataGetter = new TaskFragment();
			fm.beginTransaction().add(dataGetter, "Task").commit();
		}

		this.getSupportActionBar().setIcon(this.getResources().getDrawable(R.drawable.ic_action_document));
		this.setTypefaceForActionBar(Typefaces.get(this.getApplicationContext(), "BYekan"));

		ActionbarTitle mTitle = new ActionbarTitle();
		mTitle.title1 = Locale.getString(this,R.string.reports);
		this.setTitle(mTitle);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void refresh()
	{
		// Every reload also fetches accounts, persons and categories.
		dataGetter.start(this.getApplicationContext(),new Report(), true);
	}

	private void onNewReportClick()
	{
		Report report = new Report();
		
		Intent i = new Intent(this.getApplicationContext(),FormActivity.class);
		// Opens the form as type 11 with an empty Report; onActivityResult does nothing with
		// request 100.
		i.putExtra("FormType", Form.FORM_NEW_REPORT);
		i.putExtra("Report",report);
		this.startActivityForResult(i, 100);
	}

	private void showReports(Reports reports)
	{
		// Each load builds a new fragment from the full Reports result.
		ReportsFragment fragment = new ReportsFragment();
		Bundle args = new Bundle();
		args.putSerializable("Reports", reports);
		fragment.setArguments(args);
		switchContent(fragment);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		String mNewCheck = Locale.getString(this, R.string.new_report);

		// Create the menu in order
		menu.add(mNewCheck).setIcon(R.drawable.ic_action_new)
				.setOnMenuItemClickListener(new OnMenuItemClickListener()
				{

					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						onNewReportClick();
						return false;
					}
				}).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			// Finishes the activity, then falls through to the default break, so the superclass
			// still handles the item.
			case android.R.id.home:
				finish();
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}


	@Override
	public void onPreExecute()
	{}

	@Override
	public Object onDoingTask(Object... obj) 
	{
		Context context = (Context)obj[0];
		Report report = (Report)obj[1];
		// The arguments are obj[0] Context, obj[1] Report and obj[2] Boolean; the Boolean is
		// unboxed, so it must be supplied.
		boolean getOtherData = (Boolean)obj[2];
		
		ORMReport ormReport = new ORMReport(context, null, report);
		Reports reports = ormReport.selectAll();

		if (getOtherData)
		{
			ORMAccount ormAccount = new ORMAccount(context,null,new Account());
			reports.accounts = ormAccount.selectAll();

			ORMPerson ormPerson = new ORMPerson(context, null, new Person());
			reports.persons = ormPerson.selectAll();

			// Fill categoriesArr
			reports.categoriesArr = new ArrayList<CategoryHierarchy>();

			Category cat = new Category();
			cat.setType(0);
			ORMCategory ormCategory = new ORMCategory(context, null, cat);
			ArrayList<Category> cats = ormCategory.selectAll();
			CategoryHierarchy categories = new CategoryHierarchy(cats,true);
			categories.setRoot(Locale.getString(this, R.string.all_categories));
			reports.categoriesArr.add(categories);

			cat = new Category();
			cat.setType(1);
			ormCategory = new ORMCategory(context, null, cat);
			cats = ormCategory.selectAll();
			categories = new CategoryHierarchy(cats,true);
			categories.setRoot(Locale.getString(this, R.string.all_categories));
			reports.categoriesArr.add(categories);

			cat = new Category();
			cat.setType(5);
			ormCategory = new ORMCategory(context, null, cat);
			cats = ormCategory.selectAll();
			categories = new CategoryHierarchy(cats,true);
			categories.setRoot(Locale.getString(this, R.string.all_categories));
			reports.categoriesArr.add(categories);
			
			cat = new Category();
			cat.setType(4);
			ormCategory = new ORMCategory(context, null, cat);
			cats = ormCategory.selectAll();
			categories = new CategoryHierarchy(cats,true);
			categories.setRoot(Locale.getString(this, R.string.all_categories));
			reports.categoriesArr.add(categories);
		}

		return reports;
	}

	@Override
	public void onProgressUpdate(int percent) 
	{}

	@Override
	public void onCancelled()
	{}

	@Override
	public void onPostExecute(Object result) 
	{

		Reports rpts = (Reports)result;
		showReports(rpts);
	}

	@Override
	public void onTaskInitialization() 
	{
		// Only a fresh start loads here; after recreation no load starts here.
		if (isSavedInstanceStateNull)
		{
			// Create report object
			Report report = new Report();
			dataGetter.start(this.getApplicationContext(),report, true);
		}
	}
}
