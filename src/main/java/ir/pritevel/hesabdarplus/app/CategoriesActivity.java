package ir.pritevel.hesabdarplus.app;

import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.content.ActionbarTitle;
import ir.pritevel.hesabdarplus.content.Category;
import ir.pritevel.hesabdarplus.content.CategoryHierarchy;
import ir.pritevel.hesabdarplus.database.ORMCategory;
import ir.pritevel.hesabdarplus.view.CategoriesFragment;
import ir.pritevel.hesabdarplus.widget.InputBox;
import ir.pritevel.hesabdarplus.widget.ListDialog;
import ir.pritevel.hesabdarplus.widget.MessageBox;

/**
 * Shows the categories of one type (0 expense, 1 income, 5 payable, 4 receivable) in a
 * CategoriesFragment, to manage or to pick one or many. The fragment edits the database and sets
 * the results itself; this screen reloads after each change and adds new main categories. When no
 * type is given, the title switches between the types.
 */
public class CategoriesActivity extends BaseActivity {
	private static final int[] TYPES = {0, 1, 5, 4};
	private static final int[] TYPE_NAMES = {R.string.expenses, R.string.incomes, R.string.payables, R.string.receivables};

	private boolean batchMode, noAction, typeGiven;
	private int categoryType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		batchMode = getIntent().getBooleanExtra("BatchMode", false);
		noAction = getIntent().getBooleanExtra("NoAction", false);
		categoryType = getIntent().getIntExtra("CategoryType", -1);
		CategoryHierarchy passed = (CategoryHierarchy) getIntent().getSerializableExtra("Categories");
		typeGiven = categoryType >= 0;
		if (!typeGiven)
			categoryType = passed != null && passed.lastCatType >= 0 ? passed.lastCatType : 0;
		if (savedInstanceState != null)
			categoryType = savedInstanceState.getInt("CategoryType", categoryType);

		getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.ic_action_list));
		showTitle();
		if (savedInstanceState == null) {
			if (passed != null)
				showCategories(passed);
			else
				refresh();
		}
	}

	private void showTitle() {
		ActionbarTitle title = new ActionbarTitle();
		title.title1 = Locale.getString(this, R.string.category);
		if (!typeGiven) {
			title.subTitle = Locale.getString(this, TYPE_NAMES[typeIndex()]);
			title.onTitleClickListener = new View.OnClickListener() {
				public void onClick(View v) {
					onTypeClick();
				}
			};
		}
		setTitle(title);
	}

	private int typeIndex() {
		for (int i = 0; i < TYPES.length; i++)
			if (TYPES[i] == categoryType)
				return i;
		return 0;
	}

	private void onTypeClick() {
		String[] items = new String[TYPE_NAMES.length];
		for (int i = 0; i < items.length; i++)
			items[i] = Locale.getString(this, TYPE_NAMES[i]);
		ListDialog lst = new ListDialog(this, Locale.getString(this, R.string.category), items, true, null);
		lst.setOnListDialogItemClickListener(new ListDialog.OnListDialogItemClickListener() {
			public void onItemClick(int position) {
				categoryType = TYPES[position];
				showTitle();
				refresh();
			}
		});
		lst.setSelectedItem(typeIndex());
		lst.show();
	}

	/**
	 * Reloads the categories of the current type from the database.
	 */
	public void refresh() {
		Category category = new Category();
		category.setType(categoryType);
		ORMCategory orm = new ORMCategory(getApplicationContext(), null, category);
		showCategories(new CategoryHierarchy(orm.selectAll(), batchMode));
	}

	private void showCategories(CategoryHierarchy categories) {
		CategoriesFragment fragment = new CategoriesFragment();
		Bundle args = new Bundle();
		args.putBoolean("BatchMode", batchMode);
		args.putSerializable("Categories", categories);
		args.putInt("CategoryType", categoryType);
		args.putBoolean("NoAction", noAction);
		fragment.setArguments(args);
		switchContent(fragment);
	}

	private void onNewCategoryClick() {
		InputBox input = new InputBox(this, 0, Locale.getString(this, R.string.new_category), null, true, null);
		input.setOnTextSetListener(new InputBox.OnTextSetListener() {
			public void onTextSet(String text) {
				if (text.trim().length() == 0)
					return;
				Category category = new Category(text.trim(), null);
				category.setType(categoryType);
				long result = new ORMCategory(getApplicationContext(), null, category).insert();
				if (result == -2) {
					MessageBox msg = new MessageBox(CategoriesActivity.this, R.drawable.ic_action_info,
							Locale.getString(CategoriesActivity.this, R.string.new_category),
							Locale.getString(CategoriesActivity.this, R.string.duplicate_category),
							MessageBox.MessageBoxButtons.OK, true, null);
					msg.show();
				} else if (result > 0) {
					refresh();
				}
			}
		});
		input.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!batchMode) {
			menu.add(Locale.getString(this, R.string.new_category)).setIcon(R.drawable.ic_action_new)
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							onNewCategoryClick();
							return true;
						}
					}).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			finish();
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("CategoryType", categoryType);
	}
}
