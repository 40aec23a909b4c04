/*
 * Turns a flat list of categories, each with a main category and an optional subcategory, into a
 * two-level tree of groups and children for a checkable list. The constructor groups adjacent
 * entries that share a main category, so entries of one main category must be adjacent or they
 * form separate groups. In batch mode it also builds check-state lists that run parallel to the
 * group lists. An optional root at index 0 stands for all categories. check() keeps the per-group
 * and total counters in step with the states, and getState(), getSelectedCategoryIds() and
 * getShortString() read from those counters.
 */
package ir.pritevel.hesabdarplus.content;

import android.content.Context;

import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class CategoryHierarchy implements Serializable {

	private static final long serialVersionUID = 4983073596352335771L;
	private ArrayList<Category> categories;
	/**
	 * Subcategory names per group, parallel to groups; a group built from entries without
	 * subcategories has an empty list here.
	 */
	private ArrayList<ArrayList<String>> children;
	/**
	 * Per group, one id for each child, or for a childless group a single id of the entry itself.
	 */
	private ArrayList<ArrayList<Long>> ids;
	private ArrayList<String> groups;
	/**
	 * Id of the entry with no subcategory that opened the group's run, or 0 if that first entry
	 * had a subcategory.
	 */
	private ArrayList<Long> groupIds;
	/**
	 * True when the group is checked as a whole or has at least one checked child.
	 */
	private ArrayList<Boolean> groupsCheckStates;
	private ArrayList<ArrayList<Boolean>> childrenCheckStates;
	/**
	 * Number of checked children in each group.
	 */
	private ArrayList<Integer> childrenCheckedCounter;
	public ArrayList<Long> checkedIds;
	public int lastCatType = -1;

	private int categoriesSize;
	/**
	 * Counts groups that are fully selected; a checked childless group counts as full.
	 */
	private int groupsCheckedCounter;
	/**
	 * Total checked children across all groups.
	 */
	public int childCheckedCounter;
	/**
	 * Group count taken before any root is inserted, so the root is never included.
	 */
	private int allGroups;
	private boolean isRootAdded;
	private boolean batchMode;

	public CategoryHierarchy(ArrayList<Category> categories, boolean batchMode) {
		this.categories = categories;
		this.batchMode = batchMode;
		initialize();
		// process() reads the first entry unconditionally, so it runs only on a non-empty list.
		if (categories != null && categories.size() > 0)
			process();
		// Check states, counters, categoriesSize and allGroups exist only in batch mode;
		// setRoot(), check() and getState() read childrenCheckedCounter, so they need a batch-mode
		// instance.
		if (batchMode) {
			childrenCheckedCounter = new ArrayList<Integer>();
			int childSize;
			int groupsSize = groups.size();
			for (int i = 0; i < groupsSize; i++) {
				childSize = children.get(i).size();
				groupsCheckStates.add(false);
				childrenCheckedCounter.add(0);
				childrenCheckStates.add(new ArrayList<Boolean>());
				for (int j = 0; j < childSize; j++) {
					childrenCheckStates.get(i).add(false);
				}
			}
			if (categories != null)
				categoriesSize = categories.size();
			else
				categoriesSize = 0;

			allGroups = groups.size();
		}

	}

	public void setChecks(ArrayList<Long> ids) {
		if (ids != null) {
			setRoot("");
			// Sorts the caller's list in place.
			Collections.sort(ids);
			int count = childrenCheckStates.size(), c;
			// Starts at 1 because setRoot() just put the root at index 0.
			for (int i = 1; i < count; i++) {
				c = childrenCheckStates.get(i).size();
				if (c == 0) {
					if (ids.contains(getId(i, 0)))
						check(i, -1, true);
				} else
					for (int j = 0; j < c; j++) {
						if (ids.contains(getId(i, j)))
							check(i, j, true);
					}
			}
		}
	}

	private void initialize() {
		isRootAdded = false;

		groupIds = new ArrayList<Long>();
		ids = new ArrayList<ArrayList<Long>>();
		groups = new ArrayList<String>();
		children = new ArrayList<ArrayList<String>>();
		groupsCheckStates = new ArrayList<Boolean>();
		childrenCheckStates = new ArrayList<ArrayList<Boolean>>();
		groupsCheckedCounter = 0;
		childCheckedCounter = 0;
	}

	public void reset() {
		groupsCheckedCounter = 0;
		childCheckedCounter = 0;
		int count;
		if (childrenCheckedCounter != null) {
			count = childrenCheckedCounter.size();
			for (int i = 0; i < count; i++) {
				childrenCheckedCounter.set(i, 0);
			}
		}

		if (groupsCheckStates != null) {
			count = groupsCheckStates.size();
			for (int i = 0; i < count; i++) {
				groupsCheckStates.set(i, false);
			}
		}
		if (childrenCheckStates != null) {
			count = childrenCheckStates.size();
			for (int i = 0; i < count; i++) {
				int count2 = childrenCheckStates.get(i).size();
				for (int j = 0; j < count2; j++)
					childrenCheckStates.get(i).set(j, false);
			}
		}
	}

	/**
	 * Builds groups from runs of equal main category. Example: (Food,null,1), (Food,Bread,2),
	 * (Food,Milk,3), (Rent,null,4) gives groups [Food, Rent], children [[Bread, Milk], []], ids
	 * [[2, 3], [4]], and Food's group id 1. Groups without children are appended after all groups
	 * with children.
	 */
	private void process() {
		ArrayList<String> withChild = new ArrayList<String>();
		ArrayList<String> withoutChild = new ArrayList<String>();
		ArrayList<Long> withChildIds = new ArrayList<Long>();
		ArrayList<Long> withoutChildIds = new ArrayList<Long>();
		ArrayList<Long> withoutGroupIds = new ArrayList<Long>();

		int len = categories.size();
		String previous = categories.get(0).getMainCategory(), sub = categories
				.get(0).getSubCategory();
		long groupId = 0;
		if (sub == null)
			groupId = categories.get(0).getId();
		for (int i = 0; i < len; i++) {
			String currentGroup = categories.get(i).getMainCategory();

			// A change of main category closes the previous run; its data is stored before the
			// buffers are replaced.
			if (!previous.equals(currentGroup)) {

				if (withChild.size() > 0) {
					groups.add(previous);
					children.add(withChild);
					ids.add(withChildIds);
					groupIds.add(groupId);
				} else {
					withoutChild.add(previous);
					// A childless run keeps the id of its last entry, the one just before the
					// change.
					withoutChildIds.add(categories.get(i - 1).getId());
					withoutGroupIds.add(groupId);
				}
				if (categories.get(i).getSubCategory() == null)
					groupId = categories.get(i).getId();
				else
					groupId = 0;
				withChild = new ArrayList<String>();
				withChildIds = new ArrayList<Long>();
				previous = categories.get(i).getMainCategory();

			}

			sub = categories.get(i).getSubCategory();
			if (sub != null) {
				withChild.add(sub);
				withChildIds.add(categories.get(i).getId());
			}

		}
		groupIds.add(groupId);

		// handle last element
		if (withChild.size() > 0) {
			groups.add(previous);
			children.add(withChild);
			ids.add(withChildIds);
		} else {
			withoutChild.add(previous);
			withoutChildIds.add(categories.get(len - 1).getId());
			withoutGroupIds.add(groupId);
		}

		for (int i = 0; i < withoutChild.size(); i++) {
			groups.add(withoutChild.get(i));
			children.add(new ArrayList<String>());
			ArrayList<Long> id = new ArrayList<Long>();
			id.add(withoutChildIds.get(i));
			ids.add(id);
			groupIds.add(withoutGroupIds.get(i));
		}

	}

	public int size() {
		return categoriesSize;
	}

	public Long getId(int group, int child) {
		return ids.get(group).get(child);
	}

	public String getMainCategory(int groupIndex) {
		return groups.get(groupIndex);
	}

	public ArrayList<String> getMainCategories() {
		return groups;
	}

	public String getSubCategory(int group, int child) {
		return children.get(group).get(child);
	}

	public ArrayList<String> getSubCategories(int groupIndex) {
		return children.get(groupIndex);
	}

	public ArrayList<ArrayList<String>> getAllSubCategories() {
		return children;
	}

	/**
	 * A childIndex of -1 asks for a childless group, whose single id sits at child position 0.
	 */
	public Category get(int groupIndex, int childIndex) {

		Category cat = new Category();
		if (childIndex == -1) {
			cat.setId(getId(groupIndex, 0));
			cat.setSubCategory(null);
		} else {
			cat.setId(getId(groupIndex, childIndex));
			cat.setSubCategory(getSubCategory(groupIndex, childIndex));
		}
		cat.setMainCategory(getMainCategory(groupIndex));
		return cat;

	}

	public ArrayList<Boolean> getGroupsCheckStates() {
		return groupsCheckStates;
	}

	public ArrayList<ArrayList<Boolean>> getChildrenCheckStates() {
		return childrenCheckStates;
	}

	/**
	 * Adds a root element to hierarchy if it doesn't exist, otherwise renames
	 * the existing root.
	 * 
	 * @param groupName
	 *            name of the root.
	 */
	public void setRoot(String groupName) {
		// Inserting at 0 in every parallel list shifts each existing group index up by one;
		// allGroups stays unchanged.
		if (!isRootAdded) {
			groupIds.add(0, (long) 0);
			ids.add(0, new ArrayList<Long>());
			groups.add(0, groupName);
			children.add(0, new ArrayList<String>());
			groupsCheckStates.add(0, false);
			childrenCheckStates.add(0, new ArrayList<Boolean>());
			childrenCheckedCounter.add(0, 0);
			isRootAdded = true;
		} else
			groups.set(0, groupName);
	}

	public void setRootState(boolean state) {
		if (isRootAdded)
			groupsCheckStates.set(0, state);
	}

	public boolean isRootAdded() {
		return isRootAdded;
	}

	public boolean isBatchMode() {
		return batchMode;
	}

	public void setBatchMode(boolean mode) {
		this.batchMode = mode;
	}

	/**
	 * checkGroup, checkChild and setAllSubsOfGroupState change only the state lists and leave the
	 * counters as they are, so getState() does not see their changes; the root state is recomputed
	 * from the counters.
	 */
	public void checkGroup(int groupIndex, boolean state) {
		groupsCheckStates.set(groupIndex, state);
		setRootState(areAllCategoriesSelected());
	}

	public void checkChild(int group, int child, boolean state) {
		childrenCheckStates.get(group).set(child, state);
		setRootState(areAllCategoriesSelected());
	}

	public void setAllSubsOfGroupState(int groupIndex, boolean state) {
		checkGroup(groupIndex, state);
		setRootState(areAllCategoriesSelected());
		int childSize = children.get(groupIndex).size();
		for (int i = 0; i < childSize; i++)
			childrenCheckStates.get(groupIndex).set(i, state);

	}

	/**
	 * The loop from 1 treats index 0 as the root, and the counters are set directly from the child
	 * list sizes.
	 */
	public void checkAll(boolean state) {
		if (state)
			groupsCheckedCounter = allGroups;
		else
			groupsCheckedCounter = 0;

		if (isRootAdded)
			groupsCheckStates.set(0, state);

		childCheckedCounter = 0;
		for (int i = 1; i < groupsCheckStates.size(); i++) {

			int childSize = childrenCheckStates.get(i).size();
			if (state) {
				childrenCheckedCounter.set(i, childSize);
				childCheckedCounter += childSize;

			} else
				childrenCheckedCounter.set(i, 0);
			groupsCheckStates.set(i, state);
			for (int j = 0; j < childrenCheckStates.get(i).size(); j++)
				childrenCheckStates.get(i).set(j, state);
		}
	}

	public void checkAllSubs(int groupIndex, boolean state) {

	}

	/**
	 * Changes check state of single element of hierarchy.
	 * 
	 * @param groupIndex
	 *            index of group of hierarchy. If root is added root is at index
	 *            0.
	 * @param childIndex
	 *            child index of group.
	 * @param state
	 *            the new check state, true for checked, and false for unchecked
	 *            state.
	 */
	public void check(int groupIndex, int childIndex, boolean state) {
		int value;
		// Checking the root checks or unchecks everything.
		if (isRootAdded && groupIndex == 0)
			checkAll(state);
		else {
			if (childIndex == -1) {
				// checkGroup
				if (state) {
					// Checking a whole group marks all its children too, so the child counter rises
					// by its children not yet checked. A childless group adds 0 children.
					groupsCheckedCounter++;
					int size = children.get(groupIndex).size();
					childCheckedCounter += size - childrenCheckedCounter.get(groupIndex);
					childrenCheckedCounter.set(groupIndex, size);
				} else {
					// A childless group has 0 checked of 0 children, so it counts as fully
					// selected here and its group count drops.
					if (areAllSubsSelected(groupIndex)) {
						groupsCheckedCounter--;
						int size = children.get(groupIndex).size();
						childCheckedCounter -= size;
					} else
						childCheckedCounter -= childrenCheckedCounter.get(groupIndex);
					childrenCheckedCounter.set(groupIndex, 0);
				}

				groupsCheckStates.set(groupIndex, state);
				for (int i = 0; i < childrenCheckStates.get(groupIndex).size(); i++)
					childrenCheckStates.get(groupIndex).set(i, state);
			} else {
				// checkChild
				if (state && areAllSubsUnSelected(groupIndex))
					groupsCheckStates.set(groupIndex, true);
				if (!state && areAllSubsSelected(groupIndex))
					groupsCheckedCounter--;

				if (state) {
					childCheckedCounter++;
					value = childrenCheckedCounter.get(groupIndex) + 1;
					childrenCheckedCounter.set(groupIndex, value);
				} else {
					childCheckedCounter--;
					value = childrenCheckedCounter.get(groupIndex) - 1;
					childrenCheckedCounter.set(groupIndex, value);
				}
				childrenCheckStates.get(groupIndex).set(childIndex, state);
				if (state && areAllSubsSelected(groupIndex))
					groupsCheckedCounter++;
				if (!state && areAllSubsUnSelected(groupIndex))
					groupsCheckStates.set(groupIndex, false);
			}

			// The root mirrors whether every group is fully selected.
			if (isRootAdded) {
				if (areAllCategoriesSelected())
					groupsCheckStates.set(0, true);
				else if (groupsCheckStates.get(0))
					groupsCheckStates.set(0, false);
			}
		}

	}

	public boolean areAllSubsSelected(int groupIndex) {
		return childrenCheckedCounter.get(groupIndex) == childrenCheckStates
				.get(groupIndex).size();
	}

	public boolean areAllSubsUnSelected(int groupIndex) {
		return childrenCheckedCounter.get(groupIndex) == 0;
	}

	public boolean areAllCategoriesSelected() {
		return groupsCheckedCounter == allGroups;
	}

	public boolean getAllCategoriesState() {
		return groupsCheckStates.get(0);
	}

	/**
	 * Returns 1 if all children are checked, -1 if none are, and 0 if mixed. A group with no
	 * children returns 1 because the loop never runs.
	 */
	public int getChildrenState(int groupPosition) {
		int childSize = children.get(groupPosition).size();
		boolean allChildrenChecked = true;
		boolean allChildrenUnChecked = true;

		for (int i = 0; i < childSize; i++) {

			if (childrenCheckStates.get(groupPosition).get(i))// is checked
			{
				if (allChildrenUnChecked)
					allChildrenUnChecked = false;
			} else {
				allChildrenChecked = false;
			}

		}

		return allChildrenChecked ? 1 : allChildrenUnChecked ? -1 : 0;
	}
	/**
	 * @return the selected category if exactly one main category or one sub
	 *         category is selected, otherwise null.
	 */
	public Category getSelectedCategory() {
		// State 2 yields only the main category name and state 3 adds the subcategory; neither
		// sets an id.
		int state = getState();
		if (state == 2) {
			String cat = null;
			Category category = new Category();
			cat = groups.get(getCheckedGroup());
			category.setMainCategory(cat);
			return category;
		} else if (state == 3) {
			String cat = null, subCat = null;
			Category category = new Category();
			int group = getCheckedGroup();
			cat = groups.get(group);
			// Takes the first checked child of that group.
			subCat = children.get(group).get(childrenCheckStates.get(group).indexOf(true));
			category.setMainCategory(cat);
			category.setSubCategory(subCat);
			return category;
		} else
			return null;
	}

	/** The first group, after the root, that is checked or has a checked child. */
	private int getCheckedGroup() {
		int group = isRootAdded ? 1 : 0;
		while (!groupsCheckStates.get(group))
			group++;
		return group;
	}

	/**
	 * Returns -1 for nothing selected, 1 for all selected, 2 for one main category, 3 for one
	 * subcategory and 4 for a batch. Example: group A with 3 children all checked gives groups 1
	 * and children 3, and only A has checked children, all 3, so the result is 2. Adding one
	 * checked child of group B makes two groups with checked children, so the result is 4.
	 */
	public int getState() {
		int state = 0;
		if (groupsCheckedCounter == 0 && childCheckedCounter == 0)
			state = -1;// nothing selected
		else if (groupsCheckedCounter == allGroups)
			state = 1;// all selected
		else if (groupsCheckedCounter == 1) {
			if (childCheckedCounter == 0)
				state = 2;// single main category
			else {
				int index = -1;// single selected sub cat of main cat
				int count = 0;

				int childrenCount = childrenCheckedCounter.size();
				for (int i = 0; i < childrenCount; i++) {
					if (childrenCheckedCounter.get(i) > 0) {

						if (++count > 1)
							break;
						index = i;
					}
				}

				// Exactly one group has checked children and all of them are checked, so the
				// selection is that whole group.
				if (count == 1
						&& childrenCheckedCounter.get(index) == children.get(
								index).size())
					state = 2;// single main category with all its subs
				else
					state = 4;// batch
			}
		} else if (childCheckedCounter == 1 && groupsCheckedCounter == 0)
			state = 3;// single sub cat
		else
			state = 4;// batch

		return state;
	}

	/**
	 * Returns a group index, not a child index: the first group with exactly one checked child,
	 * and only when no group is fully selected.
	 */
	public int getSelectedChild() {
		if (groupsCheckedCounter == 0) {
			for (int i = 0; i < childrenCheckedCounter.size(); i++)
				if (childrenCheckedCounter.get(i) == 1)
					return i;

			return -1;
		} else
			return -1;
	}

	public boolean isSingleGroup(int groupIndex) {
		return children.get(groupIndex).size() == 0;
	}

	/**
	 * @return A hierarchical list containing text of all selected category
	 *         names.
	 */
	public GroupList getSelectedCategories() {
		int c = 0;
		int i = 0;
		if (isRootAdded)
			i = 1;
		GroupList items = new GroupList();
		int groupsCount = groupsCheckStates.size();
		// c is the group's position in the returned list, which differs from its hierarchy index.
		for (; i < groupsCount; i++)
			if (groupsCheckStates.get(i)) {
				items.add(groups.get(i));
				int childrenCount = childrenCheckStates.get(i).size();
				for (int j = 0; j < childrenCount; j++)
					if (childrenCheckStates.get(i).get(j)) {
						items.addChild(c, children.get(i).get(j));
					}
				c++;
			}

		return items;
	}

	/**
	 * @return A list containing ids of all selected category and sub categories.
	 */
	public ArrayList<Long> getSelectedCategoryIds() {
		int i = 0;
		if (isRootAdded)
			i = 1;
		ArrayList<Long> items = new ArrayList<Long>();
		int groupsCount = groupsCheckStates.size();
		for (; i < groupsCount; i++)
			if (groupsCheckStates.get(i)) {

				int childrenCount = childrenCheckStates.get(i).size();
				// A childless group contributes its single entry id; a fully selected group with
				// children also contributes its own group id before the ids of its checked
				// children.
				if (childrenCount == 0)
					items.add(getId(i, 0));
				else {
					if (areAllSubsSelected(i))
						items.add(groupIds.get(i));
				}

				for (int j = 0; j < childrenCount; j++)
					if (childrenCheckStates.get(i).get(j)) {
						items.add(getId(i, j));
					}
			}

		return items;
	}

	public int getNoChildGroupsCount() {
		int count = 0;
		int i = 0;
		if (isRootAdded)
			i = 1;
		for (; i < groupsCheckStates.size(); i++) {
			if (children.get(i).size() == 0 && groupsCheckStates.get(i)) {
				count++;
			}
		}

		return count;
	}

	/**
	 * State -1, or any state not listed, returns null.
	 */
	public String getShortString(Context context) {
		String s = null;
		int state = getState();
		switch (state) {
		case -1:

			break;
		case 1:
			s = Locale.getString(context, R.string.all_categories);
			break;
		case 2:
			GroupList selectedItems = getSelectedCategories();
			s = selectedItems.get(0);
			break;
		case 3:
			selectedItems = getSelectedCategories();
			Category category = new Category();
			category.setMainCategory(selectedItems.get(0));
			category.setSubCategory(selectedItems.getChild(0, 0));
			s = category.toString();
			break;
		case 4:
			s = Locale.getString(context, R.string.batch_select);
			break;
		}
		return s;
	}

}
