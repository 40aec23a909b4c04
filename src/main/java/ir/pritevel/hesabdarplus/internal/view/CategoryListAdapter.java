/*
 * Feeds a two-level CategoryHierarchy of main categories and subcategories to an expandable list.
 * Each row's background depends on its place in its group, whether its group is expanded and
 * whether it is the item being edited. Batch mode is asked of the hierarchy on every bind; when it
 * is on, group and child rows carry check boxes tagged with a positionHolder whose childPos is -1
 * for groups. A click toggles that state through changeItemState, which updates the hierarchy,
 * redraws and calls the listener. A group's check box shows a half-checked drawable while only
 * some of its subcategories are selected.
 */
package ir.pritevel.hesabdarplus.internal.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.Typefaces;
import ir.pritevel.hesabdarplus.content.CategoryHierarchy;


public class CategoryListAdapter extends BaseExpandableListAdapter {

    private Context context;
    private CategoryHierarchy categories;

    /**
     * Indicator icons for group rows, index 0 for collapsed and 1 for expanded. The constructor
     * fills them only when transType is 0 or 1.
     */
    private int[] ic_drawable;

    /**
     * The row drawn red. childPos -1 marks a group row; otherwise groupPos and childPos name a
     * child.
     */
    private positionHolder editingItem;

    /**
     * Scratch value for changeItemState only. It holds the state last written, not any row's
     * current state.
     */
    private boolean isChecked;

    private OnItemStateChangedListener itc;

    public void setOnItemStateChanged(OnItemStateChangedListener itc) {
        this.itc = itc;
    }

    /**
     * Replaces the hierarchy and the listener but does not call notifyDataSetChanged, so the list
     * keeps its old rows until something else triggers a redraw.
     */
    public void setValues(CategoryHierarchy categories, OnItemStateChangedListener onItemStateChanged) {
        this.categories = categories;
        this.itc = onItemStateChanged;
    }

    public CategoryListAdapter(Context context, CategoryHierarchy categories, OnItemStateChangedListener onItemStateChanged, int transType) {
        this.context = context;
        this.categories = categories;
        this.itc = onItemStateChanged;
        ic_drawable = new int[2];
        // transType 0 is expense, 1 is income
        if (transType == 0) {
            ic_drawable[0] = R.drawable.ic_item_collapsed_expense;
            ic_drawable[1] = R.drawable.ic_item_expanded_expense;
        } else if (transType == 1) {
            ic_drawable[0] = R.drawable.ic_item_collapsed_income;
            ic_drawable[1] = R.drawable.ic_item_expanded_income;
        }
    }

    public Object getChild(int groupPosition, int childPosition) {
        return categories.getSubCategory(groupPosition, childPosition);
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    class childViewHolder {
        TextView subCategory;
        CheckBox chkSelected;
        positionHolder poses = new positionHolder();
    }

    /**
     * Shared by group and child check boxes. Group holders store childPos -1, so both kinds reach
     * changeItemState through the same path.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            positionHolder poses = (positionHolder) v.getTag();
            int groupIndex = poses.groupPos;
            int childIndex = poses.childPos;
            changeItemState(groupIndex, childIndex);
        }
    };

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        childViewHolder holder;

        // A row built outside batch mode has no check box, so batch mode builds a new one.
        if (convertView == null || (categories.isBatchMode() && ((childViewHolder) convertView.getTag()).chkSelected == null)) {
            holder = new childViewHolder();
            LayoutInflater layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutinflater.inflate(R.layout.category_child_item, null);

            holder.subCategory = (TextView) convertView.findViewById(R.id.category_child_name);
            holder.subCategory.setTypeface(Typefaces.get(context, "BKoodkBd"));
            if (categories.isBatchMode()) {
                holder.chkSelected = (CheckBox) convertView.findViewById(R.id.category_child_check);
                holder.chkSelected.setVisibility(View.VISIBLE);
                holder.chkSelected.setOnClickListener(clickListener);
                holder.chkSelected.setTag(holder.poses);
            }
            convertView.setTag(holder);
        } else {
            holder = (childViewHolder) convertView.getTag();
        }

        holder.subCategory.setText(Locale.getString(getChild(groupPosition, childPosition).toString()));

        // Rewritten on every bind, so the holder tagged on the check box always names the row now
        // shown.
        holder.poses.groupPos = groupPosition;
        holder.poses.childPos = childPosition;
        // Reads the nested state lists: group 2, child 1 reads
        // getChildrenCheckStates().get(2).get(1).
        if (categories.isBatchMode())
            holder.chkSelected.setChecked((categories.getChildrenCheckStates().get(groupPosition)).get(childPosition));

        // The last child of a group uses the "down" background variant and the other children use
        // "middle". Either one turns red only when both of editingItem's indexes match this child.
        if (isLastChild) {

            if (editingItem != null && editingItem.groupPos == groupPosition && editingItem.childPos == childPosition)
                convertView.setBackgroundResource(R.drawable.item_boxed_red_down_selector);
            else
                convertView.setBackgroundResource(R.drawable.item_boxed_yellow_down_selector);
        } else {

            if (editingItem != null && editingItem.groupPos == groupPosition && editingItem.childPos == childPosition)
                convertView.setBackgroundResource(R.drawable.item_boxed_red_middle_selector);
            else
                convertView.setBackgroundResource(R.drawable.item_boxed_yellow_middle_selector);
        }

        return convertView;
    }

    /**
     * A count of 0 makes getGroupView hide the indicator and use the flat box for that group.
     */
    public int getChildrenCount(int groupPosition) {
        return categories.getAllSubCategories().get(groupPosition).size();
    }

    public Object getGroup(int groupPosition) {
        return categories.getMainCategories().get(groupPosition);
    }

    public int getGroupCount() {
        return categories.getMainCategories().size();
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public int getType(int groupPosition) {
        return (categories.isRootAdded() && groupPosition == 0) ? 0 : 1;
    }

    class groupViewHolder {
        TextView mainCategory;
        CheckBox chkSelected;
        View indicator;
        positionHolder poses = new positionHolder();
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        groupViewHolder holder;

        // Applies the same rebuild rule as child rows, because binding below calls setChecked on
        // chkSelected whenever batch mode is on.
        if (convertView == null || (categories.isBatchMode() && ((groupViewHolder) convertView.getTag()).chkSelected == null)) {
            holder = new groupViewHolder();
            LayoutInflater layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutinflater.inflate(R.layout.category_group_item, null);
            convertView.setBackgroundResource(R.drawable.item_boxed_yellow_selector);
            holder.indicator = convertView.findViewById(R.id.explist_indicator);
            holder.mainCategory = (TextView) convertView.findViewById(R.id.category_group_name);
            holder.mainCategory.setTypeface(Typefaces.get(context, "BTitrBd"));
            if (categories.isBatchMode()) {
                holder.chkSelected = (CheckBox) convertView.findViewById(R.id.category_group_check);
                holder.chkSelected.setVisibility(View.VISIBLE);
                holder.chkSelected.setOnClickListener(clickListener);
                holder.chkSelected.setTag(holder.poses);
            }
            convertView.setTag(holder);
        } else {
            holder = (groupViewHolder) convertView.getTag();
        }

        // In batch mode the first group always gets the plain yellow box and no indicator,
        // whatever its children or editing state. GONE removes the indicator's space, unlike
        // INVISIBLE below. Because this test comes first, it wins even when that group has
        // children.
        if (categories.isBatchMode() && groupPosition == 0) {
            convertView.setBackgroundResource(R.drawable.item_boxed_yellow_selector);
            holder.indicator.setVisibility(View.GONE);
        } else if (getChildrenCount(groupPosition) == 0) {
            holder.indicator.setVisibility(View.INVISIBLE);

            if (editingItem != null && editingItem.groupPos == groupPosition && editingItem.childPos == -1)
                convertView.setBackgroundResource(R.drawable.item_boxed_red_selector);
            else
                convertView.setBackgroundResource(R.drawable.item_boxed_yellow_selector);
        } else {

            holder.indicator.setVisibility(View.VISIBLE);

            // Expanded groups show ic_drawable[1] with the "up" background variant; collapsed
            // groups show ic_drawable[0] with the flat box.
            if (isExpanded) {

                holder.indicator.setBackgroundResource(ic_drawable[1]);
                if (editingItem != null && editingItem.groupPos == groupPosition && editingItem.childPos == -1)
                    convertView.setBackgroundResource(R.drawable.item_boxed_red_up_selector);
                else
                    convertView.setBackgroundResource(R.drawable.item_boxed_yellow_up_selector);
            } else {

                holder.indicator.setBackgroundResource(ic_drawable[0]);
                if (editingItem != null && editingItem.groupPos == groupPosition && editingItem.childPos == -1)
                    convertView.setBackgroundResource(R.drawable.item_boxed_red_selector);
                else
                    convertView.setBackgroundResource(R.drawable.item_boxed_yellow_selector);
            }
        }

        holder.mainCategory.setText(Locale.getString(getGroup(groupPosition).toString()));

        holder.poses.groupPos = groupPosition;
        // -1 sends a click on this check box to the group's own state in changeItemState.
        holder.poses.childPos = -1;
        if (categories.isBatchMode()) {
            // A group with some but not all subcategories checked gets the half-checked drawable;
            // setChecked below still sets the group's own boolean state.
            holder.chkSelected.setBackgroundResource(getGroupCheckBoxDrawable(groupPosition));
        }
        if (categories.isBatchMode())
            holder.chkSelected.setChecked(categories.getGroupsCheckStates().get(groupPosition));

        return convertView;
    }

    public boolean hasStableIds() {
        return true;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Reads the current state and stores its opposite. For example, group 1 with childIndex -1
     * checked becomes check(1, -1, false), and child (1, 0) unchecked becomes check(1, 0, true).
     */
    public void changeItemState(int groupIndex, int childIndex) {
        if (childIndex == -1) {
            isChecked = !(categories.getGroupsCheckStates().get(groupIndex));
        } else {
            isChecked = !categories.getChildrenCheckStates().get(groupIndex).get(childIndex);
        }

        categories.check(groupIndex, childIndex, isChecked);
        this.notifyDataSetChanged();
        // The listener from the constructor, setValues or setOnItemStateChanged is called on every
        // toggle, so one must be set.
        itc.onItemStateChanged();
    }

    /**
     * Clears every check state in the hierarchy and redraws; unlike changeItemState, it does not
     * call the listener.
     */
    public void deselectAll() {
        categories.checkAll(false);
        this.notifyDataSetChanged();
    }

    /**
     * A group with 3 subcategories and 1 checked is neither all selected nor all unselected, so it
     * gets the half drawable. With 0 or 3 checked, it gets the normal drawable.
     */
    public int getGroupCheckBoxDrawable(int groupIndex) {

        if (!categories.areAllSubsSelected(groupIndex) && !categories.areAllSubsUnSelected(groupIndex))
            return R.drawable.btn_check_half_selector;

        return R.drawable.btn_check_normal_selector;

    }

    public void setEditingItem(positionHolder position) {
        editingItem = position;
        notifyDataSetChanged();
    }

    /**
     * Returns the holder itself, which is null when no item is being edited.
     */
    public positionHolder getEditingItem() {
        return editingItem;
    }

    public class positionHolder {
        public int groupPos;
        public int childPos;
    }

    public interface OnItemStateChangedListener {
        public void onItemStateChanged();
    }
}
