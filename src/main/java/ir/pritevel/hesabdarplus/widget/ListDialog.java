/*
 * Shows a list of strings in a dialog, in single-choice or multi-choice mode. In single-choice
 * mode a row tap reports its index and closes the dialog. In multi-choice mode a row tap or its
 * checkbox toggles a flag in itemsChecked, and OK hands that array to the listener. When an
 * actions listener is set, rows also show edit and delete buttons that report their row and close
 * the dialog. Callers configure the dialog through the setters before show(), which wires the
 * buttons bar for multi-choice mode.
 */
package ir.pritevel.hesabdarplus.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.Typefaces;

public class ListDialog extends Dialog{
	
	private Context context;
	private String title;
	private String[] items;
	/**
	 * Per-row visibility flags, all true at first; hideItem clears one.
	 */
	private boolean[] visibleItems;
	/**
	 * Null until setMultiChoiceItems runs; it is indexed by list position.
	 */
	private boolean[] itemsChecked;
	
	private ListView list;
	private LayoutInflater inflater;
	private DialogListAdapter adapter;
	/**
	 * Row shown with an indicator in single-choice mode, with -1 meaning none; row taps never
	 * change it, so getContent returns only what setSelectedItem set.
	 */
	private int selectedItem;
	public OnListDialogItemClickListener onItemClick = null;
	public OnListDialogActionsClickListener onActionsClick = null;
	/**
	 * A row index, with -1 meaning none, whose edit and delete buttons stay hidden even when an
	 * actions listener is set.
	 */
	private int noActionItem = -1;
	private boolean isMultiChoiceItems = false;
	
	private LinearLayout llButtons;
	private OnItemsSetListener onItemsSetListener;
	TextView btn1;
	TextView btn2;
	View buttonsSeparator;
	
	public interface OnListDialogItemClickListener{
		public void onItemClick(int index);
	}
	
	public interface OnListDialogActionsClickListener{
		public void onEditClick(int index);
		public void onDeleteClick(int index);
	}
	
	public interface OnItemsSetListener{
		public void onItemsSet(boolean[] itemsChecked);
	}
	
	public void setOnListDialogItemClickListener(OnListDialogItemClickListener l){
		onItemClick = l;
	}
	
	public void setOnListDialogActionsClickListener(OnListDialogActionsClickListener l){
		onActionsClick = l;
	}
	
	public void setOnItemsSetListener(OnItemsSetListener l){
		onItemsSetListener = l;
	}
	
	public void setNoActionItem(int index){
		noActionItem = index;
	}
	
	public ListDialog(Context context, String title, String[] items, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.context = context;
		this.title = title;
		this.items = items;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.white_box_rounded_shape));
		setContentView(R.layout.list_dialog);

		DisplayMetrics displaymetrics = new DisplayMetrics();
	    getWindow().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	    
	    int percent = context.getResources().getInteger(R.integer.dialog_size_percent);
	    float per = (float)percent / 100f;
	    
	    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
	    lp.copyFrom(getWindow().getAttributes());
	    lp.width = (int)(displaymetrics.widthPixels * per);
	    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
	    getWindow().setAttributes(lp);

		init();
	}

	private void init() {
		inflater = LayoutInflater.from(context);
		visibleItems = new boolean[items.length];
		for(int i = 0; i < items.length; i++)
			visibleItems[i] = true;
		selectedItem = -1;

		TextView txtTitle = (TextView) findViewById(R.id.title);
		txtTitle.setTypeface(Typefaces.get(context, "BYekan"));
		txtTitle.setText(title);

		list = (ListView) findViewById(R.id.list);

		list.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The listener fires before either mode handles the tap, so in multi-choice mode
				// it sees the index before the flag is toggled.
				if(onItemClick != null){
					onItemClick.onItemClick(position);
				}
				if(isMultiChoiceItems){
					itemsChecked[position] = !itemsChecked[position];
					adapter.notifyDataSetChanged();
				}else{
					dismiss();
				}
			}
		});

		adapter = new DialogListAdapter();
		list.setAdapter(adapter);
	}
	
	@Override
	public void show() {
		// refresh runs first so that a multi-choice mode set after construction gets its buttons
		// bar before the dialog appears.
		refresh();
		super.show();
	}
	
	private void refresh(){
		if(isMultiChoiceItems){
			llButtons = (LinearLayout) findViewById(R.id.buttons);
			llButtons.setVisibility(View.VISIBLE);
			buttonsSeparator = findViewById(R.id.buttons_first_separator);
			
			btn1 = (TextView) findViewById(R.id.btn1);
			btn1.setTypeface(Typefaces.get(context, "BYekan"));
			btn1.setText(Locale.getString(context, R.string.cancel));
			btn1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dismiss();
				}
			});
			
			btn2 = (TextView) findViewById(R.id.btn2);
			btn2.setTypeface(Typefaces.get(context, "BYekan"));
			btn2.setText(Locale.getString(context, R.string.ok));
			btn2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(onItemsSetListener != null)
						onItemsSetListener.onItemsSet(itemsChecked);
					dismiss();
				}
			});
			
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Enables multi choice mode; with null no item starts checked.
	 */
	public void setMultiChoiceItems(boolean[] itemsChecked){
		selectedItem = -1;
		isMultiChoiceItems = true;
		
		// With null, a fresh all-false array the size of items is used; otherwise the caller's
		// array is kept by reference and must hold at least items.length flags.
		if(itemsChecked == null){
			this.itemsChecked = new boolean[items.length];
		}else{
			this.itemsChecked = itemsChecked;
			adapter.notifyDataSetChanged();
		}
	}
	
	public void hideItem(int index){
		visibleItems[index] = false;
	}
	
	public void setSelectedItem(int selectedIndex){
		if(isMultiChoiceItems){
			// In multi-choice mode this toggles the row instead of selecting it, so calling it
			// twice for the same index undoes the first call.
			itemsChecked[selectedIndex] = !itemsChecked[selectedIndex];
		}else{
			selectedItem = selectedIndex;
		}
	}

	public int getContent() {
		return selectedItem;
	}

	/**
	 * Caches a row's child views; pos is shared as the tag of the row's buttons and checkbox, so
	 * they read the row's current position.
	 */
	class itemHolder{
		TextView txtItem;
		View itemIndicator;
		ImageView btnDelete, btnEdit;
		CheckBox chkSelected;
		positionHolder pos = new positionHolder();
	}

	class DialogListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Object getItem(int position) {
			return items[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			itemHolder itemHolder;

			if(convertView == null){
				itemHolder = new itemHolder();
				convertView = inflater.inflate(R.layout.list_dialog_item, null);
				itemHolder.txtItem = (TextView) convertView.findViewById(R.id.item_name);
				itemHolder.txtItem.setTypeface(Typefaces.get(context, "BYekan"));
				itemHolder.itemIndicator = convertView.findViewById(R.id.row_indicator);
				itemHolder.btnDelete = (ImageView) convertView.findViewById(R.id.btn_delete);
				itemHolder.btnEdit = (ImageView) convertView.findViewById(R.id.btn_edit);
				itemHolder.btnDelete.setOnClickListener(onDeleteClickListener);
				itemHolder.btnDelete.setTag(itemHolder.pos);
				itemHolder.btnEdit.setOnClickListener(onEditClickListener);
				itemHolder.btnEdit.setTag(itemHolder.pos);
				// The checkbox is wired only when a row view is first inflated, so multi-choice
				// mode has to be set before rows are created.
				if(isMultiChoiceItems){
					itemHolder.chkSelected = (CheckBox) convertView.findViewById(R.id.item_check);
					itemHolder.chkSelected.setVisibility(View.VISIBLE);
					itemHolder.chkSelected.setOnClickListener(onCheckBoxListener);
					itemHolder.chkSelected.setTag(itemHolder.pos);
				}
				convertView.setTag(itemHolder);
			}else{
				itemHolder = (ListDialog.itemHolder) convertView.getTag();
			}

			// A hidden item's row is built and then hidden.
			if(visibleItems[position] == false)
				convertView.setVisibility(View.GONE);
			else{
				convertView.setVisibility(View.VISIBLE);
				itemHolder.txtItem.setText(items[position]);
				
				// With -1 every indicator is hidden; otherwise the selected row shows it and the
				// other rows keep its space as INVISIBLE.
				if(selectedItem == -1){//no selected item
					itemHolder.itemIndicator.setVisibility(View.GONE);
				}else if(selectedItem == position){
					itemHolder.itemIndicator.setVisibility(View.VISIBLE);
				}else{
					itemHolder.itemIndicator.setVisibility(View.INVISIBLE);
				}
				
				if(isMultiChoiceItems){
					itemHolder.chkSelected.setChecked(itemsChecked[position]);
				}
				
				// set delete and edit buttons
				if(onActionsClick != null && noActionItem != position){
					itemHolder.btnDelete.setVisibility(View.VISIBLE);
					itemHolder.btnEdit.setVisibility(View.VISIBLE);
				}else{
					itemHolder.btnDelete.setVisibility(View.GONE);
					itemHolder.btnEdit.setVisibility(View.GONE);
				}
				// Set on every bind because recycled rows move to other positions and their button
				// tags point at this holder.
				itemHolder.pos.position = position;
			}
			return convertView;
		}
	}

	/**
	 * A mutable box, so a tag set once at inflation follows the row as it is recycled.
	 */
	public class positionHolder{
		public int position;
	}
	
	private View.OnClickListener onDeleteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			positionHolder pos = (positionHolder) v.getTag();
			int position = pos.position;
			if(onActionsClick != null){
				onActionsClick.onDeleteClick(position);
			}
			// Both edit and delete close the dialog even when no actions listener is set.
			dismiss();
		}
	};
	
	private View.OnClickListener onEditClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			positionHolder pos = (positionHolder) v.getTag();
			int position = pos.position;
			if(onActionsClick != null){
				onActionsClick.onEditClick(position);
			}
			dismiss();
		}
	};
	
	private View.OnClickListener onCheckBoxListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			positionHolder pos = (positionHolder) v.getTag();
			int position = pos.position;
			// Toggles the flag and rebinds, so the checkbox shows the state in itemsChecked rather
			// than only its own click toggle.
			itemsChecked[position] = !itemsChecked[position];
			adapter.notifyDataSetChanged();
		}
	};

}
