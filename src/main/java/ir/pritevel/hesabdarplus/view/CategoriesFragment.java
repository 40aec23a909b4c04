/*
 * Shows a two-level category hierarchy in an expandable list and lets the user pick one category,
 * tick several in batch mode, or manage categories through a contextual action bar. The arguments
 * read in onCreateView choose the mode. Tapping a leaf returns it to the calling activity as the
 * "Category" extra and finishes. In batch mode, taps toggle item state in the adapter, whose
 * listener opens the action mode and updates its count. A long press outside batch mode records
 * the pressed position as the adapter's editing item and opens the action mode. Its delete, edit
 * and new-subgroup actions open dialogs that write through ORMCategory and then ask the hosting
 * CategoriesActivity to refresh.
 */
package ir.pritevel.hesabdarplus.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.Typefaces;
import ir.pritevel.hesabdarplus.app.CategoriesActivity;
import ir.pritevel.hesabdarplus.content.Category;
import ir.pritevel.hesabdarplus.content.CategoryHierarchy;
import ir.pritevel.hesabdarplus.database.ORMCategory;
import ir.pritevel.hesabdarplus.internal.view.CategoryListAdapter;
import ir.pritevel.hesabdarplus.widget.InputBox;
import ir.pritevel.hesabdarplus.widget.MessageBox;

import java.util.ArrayList;

public class CategoriesFragment extends SherlockFragment {

	private ExpandableListView expLstCategories;
	/**
	 * Hierarchy deserialized from the arguments; (group, child) positions index into it, and child
	 * -1 stands for the group row itself.
	 */
	private CategoryHierarchy categories = null;
	ArrayList<Category> items;
	private CategoryListAdapter adapter;
	/**
	 * Defaults to -1 when the argument is missing; stamped onto each Category before it reaches
	 * ORMCategory.
	 */
	private int categoryType;
	private boolean batchMode, noAction;
	private View finalView;
	private boolean isInActionMode = false;
	private ActionMode mMode;
	/**
	 * Position of the last long-pressed row, kept so refresh can restore the editing item and
	 * onCreateActionMode can tell a group row (child -1) from a subcategory.
	 */
	int groupPos, childPos;
	/**
	 * Cleared only when OK is picked in batch mode, so that onDestroyActionMode keeps the
	 * selection being returned; it is reset to true right after that.
	 */
	private boolean deselectAll = true;

	public CategoriesFragment() {
		// Keeps fields such as isInActionMode, groupPos and childPos across a configuration
		// change, which onActivityCreated and refresh rely on.
		setRetainInstance(true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The retained flag outlives the old activity's action mode, so a fresh one is started on
		// the new activity.
		if (isInActionMode) // fix for orientation change on the fly
			mMode = getSherlockActivity().startActionMode(
					new AnActionModeOfEpicProportions());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Without arguments only batchMode is reset; categories keeps its previous value, which is
		// null on first creation.
		if (getArguments() != null) {
			batchMode = getArguments().getBoolean("BatchMode", false);
			categories = (CategoryHierarchy) getArguments().getSerializable(
					"Categories");
			categoryType = getArguments().getInt("CategoryType", -1);
			noAction = getArguments().getBoolean("NoAction", false);
		} else
			batchMode = false;

		finalView = inflater.inflate(R.layout.categories_fragment, null);

		expLstCategories = (ExpandableListView) finalView
				.findViewById(R.id.list);

		expLstCategories
				.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
					@Override
					public boolean onGroupClick(ExpandableListView parent,
							View v, int groupPosition, long id) {

						// no action
						if (noAction)
							return false;

						if (batchMode) {
							// In batch mode the root group (position 0) and groups without
							// subcategories toggle their own state with child index -1. Groups
							// with children only expand or collapse, because returning false
							// leaves the default handling in place.
							if (groupPosition == 0 // root
									|| categories.getSubCategories(
											groupPosition).size() == 0)
								adapter.changeItemState(groupPosition, -1);
						} else if (categories.getSubCategories(groupPosition)
								.size() == 0) {

							// In single-pick mode only a group without subcategories is a result;
							// a group with children just expands.
							Intent data = new Intent();
							Category category = categories.get(groupPosition,
									-1);
							data.putExtra("Category", category);
							getActivity().setResult(Activity.RESULT_OK, data);
							getActivity().finish();
						}

						return false;
					}
				});

		expLstCategories
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {

						// no action
						if (noAction)
							return false;

						// When the hierarchy reports batch mode, a child toggles its checked
						// state; otherwise the subcategory itself is returned as the result.
						if (categories.isBatchMode())
							adapter.changeItemState(groupPosition, childPosition);
						else {
							Intent data = new Intent();
							Category category = categories.get(groupPosition, // get
																				// sub
									childPosition);
							data.putExtra("Category", category);
							getActivity().setResult(Activity.RESULT_OK, data);
							getActivity().finish();
						}

						return false;
					}
				});

		expLstCategories
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {

						boolean actionMode = false;
						// The id is treated as a packed position; for a group row
						// getPackedPositionChild yields -1, which later enables the New subgroup
						// action.
						long packedPos = id;

						// A long press is ignored in batch mode or while an action mode is open;
						// returning false then leaves the event unconsumed.
						if (!batchMode && !isInActionMode) {
							actionMode = true;
							groupPos = ExpandableListView
									.getPackedPositionGroup(packedPos);
							childPos = ExpandableListView
									.getPackedPositionChild(packedPos);

							// positionHolder is an inner class of the adapter, so it must be
							// created through an adapter instance.
							CategoryListAdapter.positionHolder pos = adapter.new positionHolder();
							pos.groupPos = groupPos;
							pos.childPos = childPos;
							adapter.setEditingItem(pos);

							mMode = getSherlockActivity().startActionMode(
									new AnActionModeOfEpicProportions());
							isInActionMode = true;
							return true;
						}

						return actionMode;
					}
				});

		// fill list view
		refresh();

		return finalView;
	}

	/**
	 * Returns the result of orm.delete(), which onItemDeleteClick reads: above 0 is success, 0
	 * shows an error, and -2 means the category is in use.
	 */
	private long deleteItem(int group, int child) {
		Category cat = categories.get(group, child);
		cat.setType(categoryType);
		ORMCategory orm = new ORMCategory(getActivity().getApplicationContext(), null,
				cat);
		return orm.delete();
	}

	private void onItemEditClick() {

		// pos and cat are captured before the dialog opens, because closing the action mode right
		// after this call clears the adapter's editing item.
		final CategoryListAdapter.positionHolder pos = adapter.getEditingItem();
		final Category cat = categories.get(pos.groupPos, pos.childPos);

		// check if user clicked on a main or a sub category and set string
		// values for dialog box according to it (main or sub)
		String inputTitle;
		String value;
		// Child -1 means a group row, so its main category name is edited; otherwise the
		// subcategory name is edited.
		if (pos.childPos == -1) {
			inputTitle = Locale.getString(getActivity(), R.string.edit_category);
			value = cat.getMainCategory();
		} else {
			inputTitle = Locale.getString(getActivity(), R.string.edit_subgroup);
			value = cat.getSubCategory();
		}

		// show inputbox
		InputBox input = new InputBox(getActivity(),
				0, inputTitle, value, true,
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {

					}
				});

		// edit item
		input.setOnTextSetListener(new InputBox.OnTextSetListener() {

			@Override
			public void onTextSet(String result) {

				// check if user clicked on a main or a sub category and set new
				// name accordingly
				if (pos.childPos == -1)
					cat.setMainCategory(result);
				else
					cat.setSubCategory(result);

				cat.setType(categoryType);
				ORMCategory orm = new ORMCategory(getActivity()
						.getApplicationContext(), null, cat);
				orm.update();

				// refresh listview
				CategoriesActivity a = ((CategoriesActivity) getActivity());
				// Casting requires the host activity to be a CategoriesActivity; its refresh
				// reloads the list after the update.
				a.refresh();
			}
		});

		input.show();
	}

	private void onAddSubClick() {

		CategoryListAdapter.positionHolder pos = adapter.getEditingItem();
		// This action is only offered for group rows, so cat is the long-pressed group's category;
		// the new subgroup is written as that category with a sub name set.
		final Category cat = categories.get(pos.groupPos, pos.childPos);
		String inputTitle;
		inputTitle = Locale.getString(getActivity(), R.string.new_subgroup);

		// show inputbox
		InputBox input = new InputBox(getActivity(),
				0, inputTitle, null, true,
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {

					}
				});

		// insert item
		final CategoriesFragment cf = this;
		input.setOnTextSetListener(new InputBox.OnTextSetListener() {
			@Override
			public void onTextSet(String result) {

				// set new name for sub category
				cat.setSubCategory(result);
				cat.setType(categoryType);
				ORMCategory orm = new ORMCategory(cf.getActivity()
						.getApplicationContext(), null, cat);

				// insert item into database
				orm.insert();

				// refresh listview
				CategoriesActivity a = ((CategoriesActivity) getActivity());
				a.refresh();
			}
		});

		input.show();
	}

	private void onItemDeleteClick() {

		CategoryListAdapter.positionHolder pos = adapter.getEditingItem();
		// Copied into finals because the editing item is cleared when the action mode closes,
		// before the user answers the message box.
		final int group = pos.groupPos, child = pos.childPos;

		// check if user clicked on a main or a sub category and set string
		// values for dialog box according to it (main or sub)
		String content;
		if (child == -1)
			content = Locale.getString(getActivity(), R.string.group_delete);
		else
			content = Locale.getString(getActivity(), R.string.subgroup_delete);

		// show message box
		MessageBox msgBox = new MessageBox(getActivity(),
				R.drawable.ic_action_delete,
				Locale.getString(getActivity(), R.string.delete), content,
				MessageBox.MessageBoxButtons.YesNo, false, null);

		// delete item
		msgBox.setOnMessageBoxResultListener(new MessageBox.OnMessageBoxResultListener() {

			@Override
			public void onMessageBoxResult(
					MessageBox.DialogResult result) {

				if (result == MessageBox.DialogResult.Yes) {

					long ret = deleteItem(group, child);

					// With -1 or any other negative result other than -2, no branch matches and
					// nothing is shown.
					if (ret > 0) {
						// refresh listview
						CategoriesActivity a = ((CategoriesActivity) getActivity());
						a.refresh();
					} else if (ret == 0) {
						MessageBox m = new MessageBox(
								getActivity(),
								R.drawable.ic_action_info,
								Locale.getString(getActivity(), R.string.error),
								Locale.getString(getActivity(), R.string.delete_error),
								MessageBox.MessageBoxButtons.OK, true,
								new DialogInterface.OnCancelListener() {

									@Override
									public void onCancel(DialogInterface dialog) {

									}
								});

						m.show();

					} else if (ret == -2) {
						MessageBox m = new MessageBox(
								getActivity(),
								R.drawable.ic_action_info,
								Locale.getString(getActivity(), R.string.delete),
								Locale.getString(getActivity(), R.string.category_is_in_use),
								MessageBox.MessageBoxButtons.OK, true,
								new DialogInterface.OnCancelListener() {

									@Override
									public void onCancel(DialogInterface dialog) {

									}
								});

						m.show();
					}
				}
			}
		});

		msgBox.setCritical();
		msgBox.show();
	}

	private void onBatchModeDoneClick() {

		if (batchMode) {
			// Records the fragment's type on the hierarchy and returns the whole hierarchy, with
			// its checked state, as the "Categories" extra.
			categories.lastCatType = categoryType;
			Intent data = new Intent();
			data.putExtra("Categories", categories);
			getActivity().setResult(Activity.RESULT_OK, data);
			getActivity().finish();
		}
	}

	private final class AnActionModeOfEpicProportions implements
			ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {

			// Outside batch mode, Delete and Edit are always shown, and New subgroup is shown only
			// for a group row; batch mode shows just OK.
			if (!batchMode) {
				String mDelete = Locale.getString(getActivity(), R.string.delete);
				String mEdit = Locale.getString(getActivity(), R.string.edit);
				String mNewSub = Locale.getString(getActivity(), R.string.new_subgroup);

				// add menu items
				menu.add(mDelete).setIcon(R.drawable.ic_action_delete)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menu.add(mEdit).setIcon(R.drawable.ic_action_edit)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				// add new sub category menu
				if (childPos == -1)
					menu.add(mNewSub)
							.setIcon(R.drawable.ic_action_add_to_queue)
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			} else {

				String mDone = Locale.getString(getActivity(), R.string.ok);
				menu.add(mDone)
						.setIcon(R.drawable.ic_action_accept)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

			// The count is selected children plus groups without children, and it is what the
			// title shows. In batch mode, when it drops to zero the action mode closes on its own.
			int selectedItemsCount = categories.childCheckedCounter
					+ categories.getNoChildGroupsCount();

			if (batchMode && selectedItemsCount == 0)
				mode.finish();
			else if (batchMode) {
				// set action bar title
				LayoutInflater inflater = getActivity().getLayoutInflater();
				// The title is a custom view holding the count and a label; for example, 2 checked
				// children plus 1 selected childless group shows 3.
				View v = inflater.inflate(R.layout.title_layout, null);
				TextView title1 = (TextView) v.findViewById(R.id.txt1);
				TextView title2 = (TextView) v.findViewById(R.id.txt2);
				title2.setVisibility(View.VISIBLE);
				title1.setTypeface(Typefaces.get(getActivity(), "BYekan"));
				title2.setTypeface(Typefaces.get(getActivity(), "BYekan"));
				title1.setText(String.valueOf(selectedItemsCount));
				title2.setText(Locale.getString(getActivity(), R.string.choice));
				mode.setCustomView(v);
			}

			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

			String mDelete = Locale.getString(getActivity(), R.string.delete);
			String mEdit = Locale.getString(getActivity(), R.string.edit);
			String mNewSub = Locale.getString(getActivity(), R.string.new_subgroup);
			String mOK = Locale.getString(getActivity(), R.string.ok);

			// Items are matched by their localized title, rebuilt here from the same strings used
			// in onCreateActionMode, so the two places must stay in step.
			if (item.getTitle().toString().equals(mDelete))
				onItemDeleteClick();
			else if (item.getTitle().toString().equals(mEdit))
				onItemEditClick();
			else if (item.getTitle().toString().equals(mNewSub))
				onAddSubClick();
			else if (item.getTitle().toString().equals(mOK)) {
				// Set before finish so that onDestroyActionMode skips deselectAll while the
				// selection is handed back.
				deselectAll = false;
				onBatchModeDoneClick();
			}

			// finish triggers onDestroyActionMode, which clears the editing item; the dialogs
			// opened above have already captured their positions.
			mode.finish(); // Action picked, so close the CAB
			isInActionMode = false;
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {

			// Runs on every close, including a back press, so both the editing item and, unless OK
			// was picked, all checks are dropped.
			isInActionMode = false;
			adapter.setEditingItem(null);

			if (deselectAll)
				adapter.deselectAll();
			else
				deselectAll = true;

			mMode = null;
		}
	}

	/**
	 * Builds a new adapter on each call. In batch mode the root row is first labelled as all
	 * categories.
	 */
	private void refresh() {

		if (batchMode) {
			categories.setRoot(Locale.getString(getActivity(),
					R.string.all_categories));
		}

		CategoryListAdapter.OnItemStateChangedListener itc = new CategoryListAdapter.OnItemStateChangedListener() {

			// The first state change opens the action mode; each change then invalidates it so
			// onPrepareActionMode recounts the selection or closes the mode at zero.
			@Override
			public void onItemStateChanged() {
				if (!isInActionMode) {
					mMode = getSherlockActivity().startActionMode(
							new AnActionModeOfEpicProportions());
					isInActionMode = true;
				}

				mMode.invalidate();
			}
		};
		adapter = new CategoryListAdapter(getActivity(), categories, itc, 0);

		// When an action mode is still open, for example after recreation, the new adapter starts
		// with no editing item, so it is restored from groupPos and childPos.
		if (mMode != null) {
			// restore the item being edited in the action mode
			CategoryListAdapter.positionHolder pos = adapter.new positionHolder();
			pos.groupPos = groupPos;
			pos.childPos = childPos;
			adapter.setEditingItem(pos);
		}

		// set scroll position on the fly
		int index = expLstCategories.getFirstVisiblePosition();
		int top = 0;
		View v = expLstCategories.getChildAt(0);
		if (v != null)
			top = v.getTop();

		expLstCategories.setAdapter(adapter);
		expLstCategories.setSelectionFromTop(index, top);
	}
}
