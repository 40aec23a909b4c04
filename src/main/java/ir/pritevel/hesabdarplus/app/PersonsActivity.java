/*
 * Shows the persons of one group and lets the user switch, rename, delete or create groups, add
 * members and start new persons. Persons and groups are loaded off the main thread through a
 * retained TaskFragment: refresh starts the task, onDoingTask queries persons and type-1 groups,
 * and onPostExecute passes the result to showPersons. showPersons swaps in a new PersonsFragment
 * and rebuilds the action bar title. The persons field is shared state: it is replaced on each
 * load and read by the title dialog, the menu and state saving. Launch options come from intent
 * extras and are copied into every fragment's arguments.
 */
package ir.pritevel.hesabdarplus.app;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.MenuItem.OnActionExpandListener;
import com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener;
import com.actionbarsherlock.widget.SearchView;

import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.Typefaces;
import ir.pritevel.hesabdarplus.content.ActionbarTitle;
import ir.pritevel.hesabdarplus.content.Form;
import ir.pritevel.hesabdarplus.content.Group;
import ir.pritevel.hesabdarplus.content.Person;
import ir.pritevel.hesabdarplus.content.Persons;
import ir.pritevel.hesabdarplus.content.Preference;
import ir.pritevel.hesabdarplus.database.HesabdarDatabase;
import ir.pritevel.hesabdarplus.database.HesabdarDatabase.Flag;
import ir.pritevel.hesabdarplus.database.ORMGroup;
import ir.pritevel.hesabdarplus.database.ORMPerson;
import ir.pritevel.hesabdarplus.database.ORMPreference;
import ir.pritevel.hesabdarplus.view.PersonsFragment;
import ir.pritevel.hesabdarplus.widget.InputBox;
import ir.pritevel.hesabdarplus.widget.InputBox.OnTextSetListener;
import ir.pritevel.hesabdarplus.widget.ListDialog;
import ir.pritevel.hesabdarplus.widget.ListDialog.OnListDialogItemClickListener;
import ir.pritevel.hesabdarplus.widget.MessageBox;
import ir.pritevel.hesabdarplus.widget.MessageBox.DialogResult;
import ir.pritevel.hesabdarplus.widget.MessageBox.MessageBoxButtons;
import ir.pritevel.hesabdarplus.widget.MessageBox.OnMessageBoxResultListener;
import ir.pritevel.hesabdarplus.widget.TaskFragment;

public class PersonsActivity extends BaseActivity implements TaskFragment.TaskCallbacks {
	private boolean batchMode;
	private boolean withRoot;
	/**
	 * A value of -1 (no GroupId extra) makes onDoingTask use Person.getLastGroup; any other value
	 * forces that group, e.g. 0 from onAddToGroup.
	 */
	private long inputGroupId;
	private boolean noAction;
	private boolean noEdit;
	/**
	 * The latest loaded result, or the Persons extra or saved state before the first load
	 * finishes.
	 */
	private Persons persons;
	/**
	 * Found by the tag "Task" after recreation, so an existing task fragment is reused instead of
	 * a second one being added.
	 */
	TaskFragment dataGetter;
	
	/**
	 * True only on a fresh start; onTaskInitialization uses it to decide whether to load data.
	 */
	private boolean isSavedInstanceStateNull = true;


	@Override
	protected void onResume()
	{
		super.onResume();

		// If either the Person or the Transaction flag at slot 3 is set, the list is reloaded.
		// Both flags are then cleared, so later resumes do not reload until a flag is set again.
		if (HesabdarDatabase.getFlag(Flag.Person, 3) || HesabdarDatabase.getFlag(Flag.Transaction, 3))
		{
			dataGetter.start(this, new Person());
			HesabdarDatabase.setFlag(Flag.Person, 3, false);
			HesabdarDatabase.setFlag(Flag.Transaction, 3, false);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Activate batch mode
		batchMode = this.getIntent().getBooleanExtra("BatchMode", false);
		withRoot = this.getIntent().getBooleanExtra("WithRoot", false);
		inputGroupId = this.getIntent().getLongExtra("GroupId",-1);
		noAction = this.getIntent().getBooleanExtra("NoAction", false);
		noEdit = this.getIntent().getBooleanExtra("NoEdit",false);
		if (this.getIntent().getExtras() != null)
			persons = (Persons)this.getIntent().getExtras().getSerializable("Persons");
		
		if (savedInstanceState !=null)
		{
			isSavedInstanceStateNull = false;
			// A restored Persons carries only the group and the group list written by
			// onSaveInstanceState.
			persons = (Persons)savedInstanceState.getSerializable("Persons");
			searchText = savedInstanceState.getString("SearchText");
		}
		else
		{
			isSavedInstanceStateNull = true;
		}

		FragmentManager fm = getSupportFragmentManager();
		dataGetter = (TaskFragment) fm.findFragmentByTag("Task");
		if (dataGetter == null)
		{
			dataGetter = new TaskFragment();
			fm.beginTransaction().add(dataGetter, "Task").commit();
		}

		this.getSupportActionBar().setIcon(this.getResources().getDrawable(R.drawable.ic_action_persons));
		this.setTypefaceForActionBar(Typefaces.get(this.getApplicationContext(),"BYekan"));
		
		setPersonsTitle();
	}

	/**
	 * The subtitle appears only for a real group (id > 0). The group picker is attached to the
	 * title only once groups are loaded.
	 */
	private void setPersonsTitle()
	{
		ActionbarTitle mTitle = new ActionbarTitle();
		mTitle.title1 = Locale.getString(this, R.string.persons);
		if (persons != null && persons.getGroups() != null)
		{
			if (persons.getGroup() != null && persons.getGroup().getId() > 0)
				mTitle.subTitle = persons.getGroup().getName();

			mTitle.onTitleClickListener = new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// Checks whether row 0 is already the id-0 all-groups item. An empty list
					// makes get(0) throw, leaving isExist false, so the item is inserted. The
					// insert changes the shared group list in place, so it is still there on later
					// opens and in saved state.
					boolean isExist = false;
					try
					{
						isExist = persons.getGroups().get(0).getId() == 0;
					}
					catch (Exception e)
					{}
					
					if (!isExist)
						persons.getGroups().add(0, Person.getAllGroupItem(getApplicationContext()));

					int count = persons.getGroups().size();
					String[] names = new String[count];
					int i = 0;
					for (i = 0; i < count; i++)
					{
						names[i] = persons.getGroups().get(i).getName();
					}

					String listTitle = Locale.getString(PersonsActivity.this, R.string.groups);
					ListDialog lst = new ListDialog(PersonsActivity.this, listTitle, names,true,new OnCancelListener()
					{

						@Override
						public void onCancel(DialogInterface arg0)
						{

						}
					});
					lst.setOnListDialogItemClickListener(new OnListDialogItemClickListener()
					{

						@Override
						public void onItemClick(int position)
						{
							// Positions here and in the edit and delete callbacks index the same
							// list, including the inserted all-groups row.
							setGroup(persons.getGroups().get(position));
						}
					});
					lst.setOnListDialogActionsClickListener(new ListDialog.OnListDialogActionsClickListener()
					{

						@Override
						public void onEditClick(final int position)
						{
							String inputTitle = Locale.getString(PersonsActivity.this, R.string.edit_group);
							String content = persons.getGroups().get(position).getName();
							InputBox input = new InputBox(PersonsActivity.this, 0, inputTitle, content,true,new OnCancelListener()
							{

								@Override
								public void onCancel(DialogInterface arg0)
								{
								}
							});
							input.setOnTextSetListener(new OnTextSetListener()
							{

								@Override
								public void onTextSet(String result)
								{
									// The renamed group is written with type 1, the same type
									// onDoingTask filters on, and then everything is reloaded.
									Group g = persons.getGroups().get(position);
									g.setName(result);
									g.setType(1);
									
									ORMGroup orm = new ORMGroup(getApplicationContext(),null,g);
									orm.update();
									
									refresh();
								}
							});
							input.show();
						}
						
						@Override
						public void onDeleteClick(int position) {
							onGroupDeleteClick(position);
						}
					});
					
					// Finds the row of the current group. If no id matches, i ends at the list
					// size. For example, with groups [all(0), A(5), B(9)] and current id 9, i
					// becomes 2. With no current group, i stays 0.
					i=0;
					if (persons.getGroups() != null && persons.getGroup() != null)
					{
						int c = persons.getGroups().size();
						for (i=0; i<c && persons.getGroup().getId() != persons.getGroups().get(i).getId();i++);
					}
					
					lst.setSelectedItem(i);
					// Row 0 is the all-groups entry inserted above.
					lst.setNoActionItem(0);
					lst.show();
				}
			};
		}

		setTitle(mTitle);
	}
	
	/**
	 * Always starts from an empty Person; onDoingTask fills in the group id before querying.
	 */
	public void refresh()
	{
		dataGetter.start(this, new Person());
	}
	
	private void onNewPersonClick()
	{	
		Person person = new Person();
		// A new person is pre-assigned to the current group only when it is a real group (id > 0);
		// before the first load there is none.
		if (persons != null && persons.getGroup() != null && persons.getGroup().getId() > 0)
			person.setGroupId(persons.getGroup().getId());
		Intent i = new Intent(this,FormActivity.class);
		i.putExtra("FormType", Form.FORM_NEW_PERSON);
		i.putExtra("Person", person);
		this.startActivity(i);
	}
	private void onNewGroupClick()
	{
		String inputTitle = Locale.getString(this,R.string.new_group);
		InputBox input = new InputBox(this, 0, inputTitle, null,true,new OnCancelListener()
		{
			
			@Override
			public void onCancel(DialogInterface arg0)
			{
			}
		});
		input.setOnTextSetListener(new OnTextSetListener()
		{
			
			@Override
			public void onTextSet(String result)
			{
				Group g = new Group();
				g.setName(result);
				g.setType(1);
				ORMGroup orm = new ORMGroup(getApplicationContext(), null, g);
				// An insert result of 0 or less is reported to the user as a duplicate group name.
				if (orm.insert() > 0)
					refresh();
				else
				{
					MessageBox msg = new MessageBox(PersonsActivity.this, R.drawable.ic_action_info, Locale.getString(PersonsActivity.this, R.string.new_group), Locale.getString(PersonsActivity.this, R.string.duplicate_group), MessageBoxButtons.OK,true, new OnCancelListener()
					{

						@Override
						public void onCancel(DialogInterface arg0)
						{
						}
					});
					msg.show();
				}
			}
		});
		input.show();
	}
	
	private void onAddToGroup()
	{
		// Opens this activity again as a batch picker fixed to group 0. Its result arrives in
		// onActivityResult under request code 100.
		Intent i = new Intent(getApplicationContext(),PersonsActivity.class);
		i.putExtra("BatchMode", true);
		i.putExtra("GroupId", 0L);
		this.startActivityForResult(i, 100);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode)
		{
		case 100:
			if (resultCode == Activity.RESULT_OK)
			{
				// The ids selected in the picker are assigned to the current group, which is
				// carried in a template Person's group id.
				Persons pers = (Persons)data.getExtras().getSerializable("Persons");
				Person p = new Person();
				p.setGroupId(persons.getGroup().getId());
				ORMPerson orm = new ORMPerson(getApplicationContext(), null, p);
				orm.updateGroups(pers.getSelectedPersonIds());
			}
			break;
		}
	}
	
	/**
	 * On Yes, the group at this position of the shared list is deleted and the data reloaded; No
	 * does nothing.
	 */
	private void onGroupDeleteClick(final int position)
	{
		MessageBox msgBox = new MessageBox(this, R.drawable.ic_action_delete, Locale.getString(PersonsActivity.this, R.string.delete), Locale.getString(PersonsActivity.this, R.string.group_delete), MessageBoxButtons.YesNo,false, null);
		msgBox.setOnMessageBoxResultListener(new OnMessageBoxResultListener() {
			
			@Override
			public void onMessageBoxResult(DialogResult result)
			{
				if (result == DialogResult.Yes)
				{
					Group g = persons.getGroups().get(position);
					ORMGroup orm = new ORMGroup(getApplicationContext(), null, g);
					orm.delete();
					
					refresh();
				}
			}
		});
		msgBox.setCritical();
		msgBox.show();
	}
	
	private void showPersons(Persons persons)
	{
		// Stored before the fragment and title are rebuilt, because setPersonsTitle and the menu
		// read this field.
		this.persons = persons;
		PersonsFragment fragment = new PersonsFragment();
		Bundle args = new Bundle();
		args.putSerializable("Persons", persons);
		args.putBoolean("BatchMode", batchMode);
		args.putBoolean("WithRoot", withRoot);
		args.putBoolean("NoAction", noAction);
		args.putBoolean("NoEdit", noEdit);
		fragment.setArguments(args);
		switchContent(fragment);
		
		setPersonsTitle();
	}
	
	
	/**
	 * The live query; it is saved in onSaveInstanceState and restored in onCreate.
	 */
	String searchText;
	private void searchPerson(String name)
	{
		// The search is forwarded to the fragment under the tag CurrentFragment; if none is
		// attached yet, nothing happens.
		PersonsFragment currentFragment = (PersonsFragment)this.getSupportFragmentManager().findFragmentByTag("CurrentFragment");
		if (currentFragment != null)
			currentFragment.searchPerson(name);
		Log.i("Alex Sample", "Search");
	}
	
	private void cancelSearch()
	{
		PersonsFragment currentFragment = (PersonsFragment)this.getSupportFragmentManager().findFragmentByTag("CurrentFragment");
		if (currentFragment != null)
			currentFragment.cancelSearch();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		String mSearch = Locale.getString(this, R.string.search);
		String mNewPerson = Locale.getString(this, R.string.new_person);
		String mNewGroup = Locale.getString(this, R.string.new_group);
		

		// In batch mode the menu stays empty, so the picker offers no search, group or person
		// actions.
		if (!batchMode)
		{
			SearchView searchView = new SearchView(this.getSupportActionBar()
					.getThemedContext());
			searchView.setQueryHint(mSearch);
			searchView.setOnSearchClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{

				}
			});
			searchView.setOnCloseListener(new SearchView.OnCloseListener()
			{

				@Override
				public boolean onClose()
				{
					return false;
				}
			});
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
			{

				@Override
				public boolean onQueryTextSubmit(String query)
				{
					return false;
				}

				@Override
				public boolean onQueryTextChange(String newText)
				{
					// After a restore, the first text change does not overwrite searchText. A
					// change fired while the view is expanded and refilled therefore cannot
					// replace the saved query. The flag is cleared after that one use.
					if(!isSearchRetained)
						searchText = newText;
					else
						isSearchRetained = false;
					searchPerson(newText);
					return true;
				}
			});

			MenuItem searchMenu = menu.add(mSearch);
			searchMenu.setIcon(R.drawable.ic_action_search);
			searchMenu.setActionView(searchView);
			searchMenu.setOnActionExpandListener(new OnActionExpandListener() {
				
				@Override
				public boolean onMenuItemActionExpand(MenuItem item)
				{
					return true;
				}
				
				@Override
				public boolean onMenuItemActionCollapse(MenuItem item)
				{
					// Collapsing clears both the saved query and the restore flag, and returns the
					// fragment to its unfiltered list.
					searchText = null;
					isSearchRetained = false;
					PersonsActivity.this.cancelSearch();
					return true;
				}
			});
			searchMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			
			// Restores the saved query after recreation: the view is expanded first, then the text
			// is set.
			if (searchText != null)
			{
				isSearchRetained = true;
				searchMenu.expandActionView();
				searchView.setQuery(searchText, false);
			}
			
			// Adding members is offered only when a real group (id > 0) is shown.
			if (persons != null && persons.getGroup() != null && persons.getGroup().getId() > 0)
			{
				String addToGroup = Locale.getString(this, R.string.add_to_group);
				menu.add(addToGroup)
				.setIcon(R.drawable.ic_action_add_to_queue)
				.setOnMenuItemClickListener(new OnMenuItemClickListener()
				{

					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						onAddToGroup();
						return false;
					}
				})
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
			
			
			menu.add(mNewGroup)
			.setIcon(R.drawable.ic_action_add_group)
			.setOnMenuItemClickListener(new OnMenuItemClickListener()
			{
				
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					onNewGroupClick();
					return false;
				}
			})
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(mNewPerson)
			.setIcon(R.drawable.ic_action_new)
			.setOnMenuItemClickListener(new OnMenuItemClickListener()
			{

				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					onNewPersonClick();
					return false;
				}
			})
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
		// Home finishes the activity and falls through to the default break, so the superclass
		// still sees every item.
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
		
		outState.putString("SearchText", searchText);
		
		// Only the group and the group list are saved, not the person rows; the list is reloaded
		// rather than restored.
		// Before the first load there is nothing to save.
		if (persons != null) {
			Persons pers = new Persons();
			pers.setGroup(persons.getGroup());
			pers.setGroups(persons.getGroups());
			outState.putSerializable("Persons", pers);
		}
	}
	
	/**
	 * Saves the chosen group id as the last-seen preference, then reloads. With no GroupId extra,
	 * onDoingTask takes its group from Person.getLastGroup.
	 */
	private void setGroup(Group group)
	{
		Preference pref = new Preference();
		pref.setName("pref_last_person_group_seen");
		pref.setValue(String.valueOf(group.getId()));
		ORMPreference orm = new ORMPreference(getApplicationContext(),null,pref);
		orm.update();
		
		refresh();
	}

	@Override
	public void onPreExecute()
	{
	}

	@Override
	public Object onDoingTask(Object... obj)
	{
		// The arguments come from dataGetter.start: obj[0] is the Context and obj[1] is the
		// template Person.
		Context context = (Context)obj[0];
		Person person = (Person)obj[1];
		
		if (inputGroupId == -1)
		{
			Group lastGroup = Person.getLastGroup(context);
			person.setGroupId(lastGroup.getId());
		}
		else
		{
			person.setGroupId(inputGroupId);
		}
		

		// Select persons
		ORMPerson orm = new ORMPerson(context, null, person);
		// Persons are selected for the chosen group id; then type-1 groups are attached to the
		// same result.
		Persons pers = orm.selectAll();
		
		// Select groups
		Group g = new Group();
		g.setType(1);
		
		ORMGroup ormGroup = new ORMGroup(context, null, g);
		pers.setGroups(ormGroup.selectAll());
		
		return pers;
	}

	@Override
	public void onProgressUpdate(int percent)
	{
	}

	@Override
	public void onCancelled()
	{
	}

	@Override
	public void onPostExecute(Object result)
	{

		// Checked ids from the previous result are copied onto the new one, so selections survive
		// a reload.
		Persons pers = (Persons)result;
		
		// Set checks
		if (persons != null)
			pers.setChecks(persons.checkedIds);
		

		showPersons(pers);
	}

	@Override
	public void onTaskInitialization()
	{
		// On a fresh start, a Persons extra with no checkedIds is shown directly without a query;
		// otherwise data is loaded. After recreation, no load starts here.
		if (isSavedInstanceStateNull)
		{
			if (persons != null && persons.checkedIds == null)
				showPersons(persons);
			else
				refresh();
		}
	}
	
	/**
	 * Set just before a saved query is restored and consumed by the next onQueryTextChange.
	 */
	boolean isSearchRetained = false;
}
