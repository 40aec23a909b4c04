/*
 * Models an input form as three lists kept in step by item index: titles, values and itemTypes,
 * along with the form's color, icon, title, type and mode. The constructor makes one empty value
 * list and type -1 for each given title, and both addItem methods append to all three lists so
 * they stay the same length. Each item holds up to three string values, and a null first value is
 * stored as the "..." placeholder. The state, enabled, batch and dialog lists start empty and are
 * filled only through their setters.
 */
package ir.pritevel.hesabdarplus.content;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

public class Form implements Serializable {
	private static final long serialVersionUID = -3301332808909197165L;
	/**
	 * The same text that setValue stores when an item is given a null value.
	 */
	public static final String FORM_NO_VALUE = "...";
	/**
	 * Form type codes; they are not in index order and 2 is not used.
	 */
	public static final int 
	FORM_NEW_EXPENSE = 0, 
	FORM_NEW_INCOME = 1, 
	FORM_NEW_PERSON = 8, 
	FORM_NEW_DEBIT = 3,  
	FORM_NEW_CREDIT = 4, 
	FORM_NEW_PAY = 9, 
	FORM_NEW_PAYBACK = 10, 
	FORM_NEW_REPORT = 11, 
	FORM_NEW_TRANSACTION = 12,
	FORM_NEW_TRANSFER = 5, 
	FORM_NEW_CHECK = 6, 
	FORM_NEW_ACCOUNT = 7;
	public static final int 
	FORM_MODE_NEW = 0, 
	FORM_MODE_UPDATE = 1;
	/**
	 * Item kinds stored in itemTypes; an item added without a kind has -1.
	 */
	public static final int 
	FORM_ITEM_PRICE = 0, 
	FORM_ITEM_ACCOUNT = 1, 
	FORM_ITEM_PERSON = 2, 
	FORM_ITEM_CATEGORY = 3, 
	FORM_ITEM_DATE = 4, 
	FORM_ITEM_CHECK = 5, 
	FORM_ITEM_INPUT = 6, 
	FORM_ITEM_SELECT = 7,
	FORM_ITEM_DESCRIPTION = 8,
	FORM_ITEM_MULTI_SELECT = 9;
	public String[] temp;
	private ArrayList<String> titles;
	private ArrayList<ArrayList<String>> values;
	private ArrayList<Integer> itemTypes;
	private int mColorRes;
	private int mIconRes;
	private String mTitle;
	private int type;
	private int mode;
	private ArrayList<Boolean> enabledItemStates;
	private ArrayList<Boolean> itemStates;
	private ArrayList<Boolean> batchModeItems;
	private ArrayList<ArrayList<String>> listDialogItems;

	public interface IFrom{
		void setFormItem(int which, Object value);
	}

	public Form(Context context){
		this(new ArrayList<String>(), context);
	}

	/**
	 * The given list is kept, not copied, so items later added to it by the caller get no matching
	 * value list or type.
	 */
	public Form(ArrayList<String> title, Context context) {
		if(title == null)
			throw new NullPointerException("title value is null");
		titles = title;
		values = new ArrayList<ArrayList<String>>();
		itemTypes = new ArrayList<Integer>();
		final int itemsCount = title.size();
		for(int i = 0; i < itemsCount; i++){
			values.add(new ArrayList<String>());
			itemTypes.add(-1);
		}
		itemStates = new ArrayList<Boolean>();
		enabledItemStates = new ArrayList<Boolean>();
		batchModeItems = new ArrayList<Boolean>();
		listDialogItems = new ArrayList<ArrayList<String>>();
	}

	public void addItem(String item, int itemType){
		titles.add(item);
		values.add(new ArrayList<String>());
		itemTypes.add(itemType);
	}

	public void addItem(String item){
		titles.add(item);
		values.add(new ArrayList<String>());
		itemTypes.add(-1);
	}

	/**
	 * Replaces the item's values with a new list. More than three values throws
	 * IllegalStateException, and no values at all fails at value[0]. A null first value stores
	 * just "..." and ignores the rest; otherwise every value is stored in order, so setValue(2,
	 * "a", "b") gives ["a", "b"].
	 */
	public void setValue(int item, String... value){
		final int count = value.length;
		if(count > 3){
			throw new IllegalStateException("maximum values count must be 3");
		}
		values.set(item, new ArrayList<String>());
		if(value[0] == null){
			if(getItemType(item) == FORM_ITEM_INPUT ||
					getItemType(item) == FORM_ITEM_DESCRIPTION){
				values.get(item).add("...");
			}
			else{
				values.get(item).add("...");
			}
		}
		else{
			for(int i = 0; i < count; i++){
				values.get(item).add(value[i]);
			}
		}
	}

	/**
	 * An item with no values gives "" instead of throwing; otherwise child must be below
	 * getItemSize(item).
	 */
	public String getValue(int item, int child){
		if(getItemSize(item) != 0)
			return values.get(item).get(child);
		else
			return "";
	}

	public String getItemTitle(int item){
		return titles.get(item);
	}

	public int getSize(){
		return titles.size();
	}

	public int getItemSize(int item){
		return values.get(item).size();
	}

	public void setItemType(int item, int itemType){
		itemTypes.set(item, itemType);
	}
	public int getItemType(int item){
		return itemTypes.get(item);
	}

	public void setColorRes(int color) {
		this.mColorRes = color;
	}

	public int getColorRes() {
		return mColorRes;
	}

	public void setIconRes(int iconRes) {
		mIconRes = iconRes;
	}

	public int getIconRes() {
		return mIconRes;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public ArrayList<Boolean> getItemStates() {
		return itemStates;
	}

	public void setItemStates(ArrayList<Boolean> formStates) {
		this.itemStates = formStates;
	}

	public ArrayList<Boolean> getBatchModeItems() {
		return batchModeItems;
	}

	public void setBatchModeItems(ArrayList<Boolean> batchModeItems) {
		this.batchModeItems = batchModeItems;
	}

	public ArrayList<ArrayList<String>> getListDialogItems() {
		return listDialogItems;
	}

	public void setListDialogItems(ArrayList<ArrayList<String>> listDialogItems) {
		this.listDialogItems = listDialogItems;
	}

	public ArrayList<Boolean> getEnabledItemStates() {
		return enabledItemStates;
	}

	public void setEnabledItemStates(ArrayList<Boolean> enabledItemStates) {
		this.enabledItemStates = enabledItemStates;
	}  
}
