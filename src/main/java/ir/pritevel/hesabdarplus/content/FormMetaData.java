/*
 * Holds a form's mode, type and per-item state lists, starting as a new transaction form with
 * every list empty.
 */
package ir.pritevel.hesabdarplus.content;

import java.util.ArrayList;

public class FormMetaData {
	public int formMode = Form.FORM_MODE_NEW;
	public int formType = Form.FORM_NEW_TRANSACTION;
	public ArrayList<Boolean> formItemsStates = new ArrayList<Boolean>();
	public ArrayList<Boolean> batchModeItems = new ArrayList<Boolean>();
	public ArrayList<Boolean> rootAddedItems = new ArrayList<Boolean>();
	public ArrayList<ArrayList<String>> listDialogItems = new ArrayList<ArrayList<String>>();

	public void getState(int index,String value){

	}
}
