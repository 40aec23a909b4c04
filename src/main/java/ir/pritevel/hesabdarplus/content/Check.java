/*
 * Holds one cheque record: its amount, account, person, date and description, the ids of the
 * transaction that issues it and of the one that later settles it, and a few state flags.
 * getType(Context) and getStatus turn the type and settlement fields into localized labels, and
 * toString(Context) joins them with whichever fields are set into a multi-line summary.
 * checkFormError checks a filled form, and getFromForm rebuilds a Check from a Bundle in which
 * numbered keys carry the edited fields over a stored base Check. Being Serializable lets the
 * object travel inside a Bundle.
 */
package ir.pritevel.hesabdarplus.content;

import android.content.Context;
import android.os.Bundle;

import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.PersianCalendar;
import ir.pritevel.hesabdarplus.Price;
import ir.pritevel.hesabdarplus.R;

import java.io.Serializable;

public class Check implements Serializable {
	/**
	 * A fixed serialVersionUID keeps earlier serialized Checks readable; changing it makes them
	 * fail to deserialize.
	 */
	private static final long serialVersionUID = 7591346596168497328L;
	/**
	 * The two values of type: getType(Context) labels them, and checkFormError requires an account
	 * only for CHECK_PAY.
	 */
	public static final int CHECK_PAY = 0;
	public static final int CHECK_RECEIVE = 1;

	private boolean save = false;
	private boolean isPersonEnable = true;
	/// table fields section ///
	// <check table attributes>
	private long id = 0;
	/**
	 * Starts at zero in the global unit, so checkFormError returns 0 until a real amount is set,
	 * and toString skips the amount line.
	 */
	private Price amount = new Price(0, Price.theUnit); // currency unit
	private Account account = null;
	private Person person = null;
	/**
	 * Defaults to the current date, so toString prints a check date line unless this is set to
	 * null.
	 */
	private PersianCalendar date = PersianCalendar.getNow();
	/**
	 * Zero means no issuing transaction is recorded.
	 */
	private long transactionId = 0; // pay check or receive check //
	private long transactionSetId = 0;
	/**
	 * Zero means the check is not settled yet; getStatus tests this id before looking at
	 * transactionDoneType.
	 */
	private long transactionDoneId = 0; // collect check or reject check //
	private String description = null;
	// </check table attributes>
	// <transaction_pay_check or transaction_receive_check attributes>
	private PersianCalendar transactionDate;
	// </transaction_pay_check or transaction_receive_check attributes>
	// <transaction_collect_check or transaction_reject_check attributes>
	private PersianCalendar transactionDoneDate;
	/**
	 * -1 matches neither CHECK_PAY nor CHECK_RECEIVE, so getType(Context) returns null and
	 * toString leaves out the heading line.
	 */
	private int type = -1;
	private int transactionType;
	/**
	 * Stays -1 until a settling transaction sets it; getStatus and toString read only the values
	 * 10 to 13.
	 */
	private int transactionDoneType = -1;
	// </transaction_collect_check or transaction_reject_check attributes>

	/// method section ///
	// getter setter method section //
	// <check attributes> //
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public Price getAmount() {
		return amount;
	}
	public void setAmount(Price amount) {
		this.amount = amount;
	}
	public Account getAccount() {
		return account;
	}
	public void setAccount(Account account) {
		this.account = account;
	}
	public Person getPerson() {
		return person;
	}
	public void setPerson(Person person) {
		this.person = person;
	}
	public PersianCalendar getDate() {
		return date;
	}
	public void setDate(PersianCalendar date) {
		this.date = date;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public long getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(long transactionId) {
		this.transactionId = transactionId;
	}

	public long getTransactionSetId() {
		return transactionSetId;
	}

	public void setTransactionSetId(long transactionSetId) {
		this.transactionSetId = transactionSetId;
	}

	public long getTransactionDoneId() {
		return transactionDoneId;
	}

	public void setTransactionDoneId(long transactionDoneId) {
		this.transactionDoneId = transactionDoneId;
	}
	// </check attributes> //

	// <transaction_set attributes> //
	public PersianCalendar getTransactionDate() {
		return transactionDate;
	}
	public void setTransactionDate(PersianCalendar transactionDate) {
		this.transactionDate = transactionDate;
	}
	// </transaction_set attributes> //
	
	// <transaction_done attributes> //
	public PersianCalendar getTransactionDoneDate() {
		return transactionDoneDate;
	}
	public void setTransactionDoneDate(PersianCalendar transactionDoneDate) {
		this.transactionDoneDate = transactionDoneDate;
	}
	public int getTransactionDoneType() {
		return transactionDoneType;
	}
	public void setTransactionDoneType(int transactionDoneType) {
		this.transactionDoneType = transactionDoneType;
	}
	// </transaction_done attributes> //
	
	// <check_transaction attributes> //
	public int getTransactionType() {
		return transactionType;
	}
	public void setTransactionType(int transactionType) {
		this.transactionType = transactionType;
	}
	// </check_transaction attributes> //
	
	// </getter setter method section>

	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public boolean isSave() {
		return save;
	}
	public void setSave(boolean save) {
		this.save = save;
	}
	public boolean isPersonEnable() {
		return isPersonEnable;
	}
	public void setPersonEnable(boolean isPersonEnable) {
		this.isPersonEnable = isPersonEnable;
	}
	
	// done types 10 and 11 mean collected, 12 and 13 mean dishonored
	public String getStatus(Context context){
		// The id is checked first, so a check with done id 0 reads as not collected whatever its
		// done type is. Example: done id 5 with type 11 gives the collected label, and with type
		// 12 the dishonored label. A nonzero id with any other done type falls through to null.
		if(transactionDoneId == 0)
			return Locale.getString(context, R.string.not_collected);
		else if(transactionDoneType == 10 
				|| 
				transactionDoneType == 11)
					return Locale.getString(context, R.string.collected);
		else if(transactionDoneType == 13
				||
				transactionDoneType == 12){
			return Locale.getString(context, R.string.dishonored);
		}
		return null;
	}
	
	/**
	 * Any type other than the two constants, including the default -1, gives null.
	 */
	public String getType(Context context){
		if(type == Check.CHECK_PAY)
			return Locale.getString(context, R.string.pay_check);
		else if(type == Check.CHECK_RECEIVE)
			return Locale.getString(context, R.string.receive_check);
		return null;
	}
	
	/**
	 * Sections come in a fixed order: type with status, amount, person, account, check date,
	 * description, done date. The nextLine flag puts a newline before every section except the
	 * first one written. Example: a receive check with amount 500, no person, no account and a
	 * date gives three lines, the type label with the not-collected label, then the amount line,
	 * then the check date line.
	 */
	public String toString(Context context){
		final StringBuilder str = new StringBuilder();
		boolean nextLine = false;
		{
			// The heading is written only when the type is one of the two constants, and the
			// status label is added after a space.
			final String name = getType(context);
			if(name != null){
				nextLine = true;
				str.append(name);
				str.append(" ");
				str.append(getStatus(context));
			}
		}
		if(!getAmount().isZero()){
			if(nextLine)
				str.append("\n");
			else
				nextLine = true;
			str.append(Locale.getString(context, R.string.amount));
			// Spaces are removed from the formatted amount before the global unit name is added.
			final String amt = amount.getAmount().replace(" ", "");
			str.append(" : ");str.append(amt);str.append(" ");str.append(Price.getGlobalUnit(context));
		}
		if(person != null){
			if(nextLine)
				str.append("\n");
			else
				nextLine = true;
			final String per = person.getName();
			str.append(Locale.getString(context, R.string.person));
			str.append(" : ");str.append(Locale.getString(per));
		}
		if(account != null){
			if(nextLine)
				str.append("\n");
			else
				nextLine = true;
			final String acc = account.getName();
			str.append(Locale.getString(context, R.string.account));
			str.append(" : ");str.append(Locale.getString(acc));
		}
		if(date != null){
			if(nextLine)
				str.append("\n");
			else
				nextLine = true;
			str.append(Locale.getString(context, R.string.check_date));
			str.append(" : ");str.append(date.toFullString());
		}
		if(description != null){
			if(nextLine)
				str.append("\n");
			else
				nextLine = true;
			str.append(Locale.getString(context, R.string.description));
			str.append(" : ");str.append(Locale.getString(description));
		}
		// As the last section, it needs no update to nextLine. The label depends on the done type;
		// for any type outside 10 to 13 only " : " and the date are written.
		if(transactionDoneDate != null){
			if(nextLine)
				str.append("\n");
			if(transactionDoneType == 10 
					|| 
					transactionDoneType == 11)
						str.append(Locale.getString(context, R.string.done_date));
			else if(transactionDoneType == 13
					||
					transactionDoneType == 12){
						str.append(Locale.getString(context, R.string.dishonored_date));
			}
			str.append(" : ");str.append(transactionDoneDate.toFullString());
		}
		return str.toString();
	}
	
	/**
	 * Returns the code of the first missing field, checked in order: 0 for a zero amount, 1 for no
	 * person, 2 for a pay check with no account, and -1 when nothing is missing. Example: a
	 * receive check with amount 100, a person and no account returns -1. The codes match the
	 * Bundle keys that getFromForm reads for the same fields.
	 */
	public static int checkFormError(Check c){
		if(c.amount.isZero())
			return 0;
		if(c.person == null)
			return 1;
		if(c.type == CHECK_PAY)
			if(c.account == null)
				return 2;
		return -1;
	}
	
	public static Check getFromForm(Bundle bundle){
		// The base Check must be stored under "Check"; keys "0" to "4" then replace amount,
		// person, account, date and description. A key that is absent gives null for its field.
		Check c = (Check)bundle.getSerializable("Check");
		c.amount = (Price)bundle.getSerializable(String.valueOf(0));
		c.person = (Person)bundle.getSerializable(String.valueOf(1));
		c.account = (Account)bundle.getSerializable(String.valueOf(2));
		c.date = (PersianCalendar)bundle.getSerializable(String.valueOf(3));
		c.description = (String)bundle.getSerializable(String.valueOf(4));
		return c;
	}
}
