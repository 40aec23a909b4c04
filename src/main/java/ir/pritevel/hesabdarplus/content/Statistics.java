/*
 * Holds the figures behind one statistics screen, which shows an overview, one account or a group
 * of persons depending on viewType. Each accessor branches on viewType, and some also branch on
 * Const.hesabdarMode, to choose report codes, content titles, names, colours and balances. In
 * overview mode these accessors return -1, 0, an empty string or null. checkStatistics and
 * checkOverview fill empty lists with zero prices, and placeholders named "---", so a screen can
 * render before real data arrives.
 */
package ir.pritevel.hesabdarplus.content;

import android.content.Context;

import ir.pritevel.hesabdarplus.Const;
import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.Price;
import ir.pritevel.hesabdarplus.R;

import java.io.Serializable;
import java.util.ArrayList;

public class Statistics implements Serializable {

	private static final long serialVersionUID = 7943823476062344110L;

	public static final int STATISTICS_VIEW_OVERVIEW = 0;
	public static final int STATISTICS_VIEW_ACCOUNTS = 1;
	public static final int STATISTICS_VIEW_PERSONS = 2;

	public Account account;
	public Persons persons;
	public String name;
	public ArrayList<Long> ids;
	public ArrayList<Price> stats1;
	public ArrayList<Price> stats2;
	public ArrayList<Price> overview;
	public int nameColorRes;
	
	public int viewType;

	public Statistics() {
		super();
		account = null;
		persons = null;
		stats1 = new ArrayList<Price>();
		stats2 = new ArrayList<Price>();
		overview = new ArrayList<Price>();
		viewType = STATISTICS_VIEW_OVERVIEW;
	}

	public int getViewType() {
		return viewType;
	}
	
	public int getReportViewType() {
		return Const.hesabdarMode == Const.HESABDAR_SIMPLE_MODE ? 0 : 1;
	}
	
	/**
	 * Only positions 0 and 1 map to a report code, and any other position returns -1. For example,
	 * the accounts view in simple mode maps position 1 to 2, and the persons view maps it to 17.
	 */
	public int getStatsReportType(int position) {
		int repType = -1;
		if (getViewType() == STATISTICS_VIEW_ACCOUNTS) {
			if (Const.hesabdarMode == Const.HESABDAR_SIMPLE_MODE) {
				if (position == 0)
					repType = 1; 
				else if (position == 1)
					repType = 2; 
			} else {
				if (position == 0) 
					repType = 14; 
				else if (position == 1)
					repType = 15;
			}
		} else if (getViewType() == STATISTICS_VIEW_PERSONS) {
			if (position == 0)
				repType = 16;
			else if (position == 1)
				repType = 17;
		}
		return repType;
	}
	
	/**
	 * In the accounts view the position passes through unchanged. In the persons view 0 becomes 5
	 * and anything else becomes 4, and getStatsContentTitle maps these to creditor and debtor.
	 */
	public int getStatsContentType(int position) {
		int contentType = -1;
		if (getViewType() == STATISTICS_VIEW_ACCOUNTS) {
			contentType = position;
		} else if (getViewType() == STATISTICS_VIEW_PERSONS) {
			if (position == 0)
				contentType = 5; 
			else
				contentType = 4; 
		} 
		return contentType;
	}
	
	public String getStatsContentTitle(Context context, int contentType) {
		// The argument is treated as a position. For example, position 0 in the persons view
		// becomes type 5 and the title "creditor", and an unmapped type leaves the title empty.
		int type = getStatsContentType(contentType);
		String title = "";
		switch (type) {
			case 0:
				if (Const.hesabdarMode == Const.HESABDAR_SIMPLE_MODE)
					title = Locale.getString(context, R.string.expense); 
				else 
					title = Locale.getString(context, R.string.withdrawal);
				break;
			case 1:
				if (Const.hesabdarMode == Const.HESABDAR_SIMPLE_MODE)
					title = Locale.getString(context, R.string.income); 
				else 
					title = Locale.getString(context, R.string.deposit);
				break;
			
			case 4:
				title = Locale.getString(context, R.string.debtor); 
				break;
			case 5:
				title = Locale.getString(context, R.string.creditor); 
				break;
		}
		return title;
	}
	
	public String getName(Context context) {
		// In the persons view, the group name is used when a group with a positive id is set.
		// Otherwise the name of the first person is used, so persons must hold at least one entry.
		return getViewType() == Statistics.STATISTICS_VIEW_ACCOUNTS ? account.getName() : getViewType() == Statistics.STATISTICS_VIEW_PERSONS ? persons.getGroup()!=null && persons.getGroup().getId() > 0L ? persons.getGroup().getName() : persons.get(0).getName() : "";
	}
	
	public String getBalanceTitle(Context context) {
		return getViewType() == Statistics.STATISTICS_VIEW_ACCOUNTS ? Locale.getString(context, R.string.balance) : getViewType() == Statistics.STATISTICS_VIEW_PERSONS ? Person.getBalanceTitle(context, persons.getTotalBalance()) : "";
	}
	
	public int getBalanceColorRes() {
		return getViewType() == Statistics.STATISTICS_VIEW_ACCOUNTS ? account.getBalanceColorRes() : getViewType() == Statistics.STATISTICS_VIEW_PERSONS ? Person.getBalanceColorRes(persons.getTotalBalance()) : 0;
	}
	
	public Price getBalance() {
		return getViewType() == Statistics.STATISTICS_VIEW_ACCOUNTS ? account.getBalance() : getViewType() == Statistics.STATISTICS_VIEW_PERSONS ? Person.getShowingBalance(persons.getTotalBalance()) : null;
	}
	
	public int getNameColor() {
		// Returns a colour resource id, and the expense colour marks the all-accounts entry, a
		// real group or the all-persons entry.
		if (getViewType() == Statistics.STATISTICS_VIEW_ACCOUNTS)
			return account.isAllAccount() ? R.color.expense : R.color.black;
		else if (getViewType() == Statistics.STATISTICS_VIEW_PERSONS)
			return (persons.getGroup() != null && persons.getGroup().getId() > 0L) || persons.get(0).isAllPerson() ? R.color.expense : R.color.black;
		else
			return 0;
	}
	
	public void checkStatistics() {
		// If either list is empty, four zero prices are appended to each list. The account or
		// persons field is also replaced with a placeholder named "---" so the name and balance
		// accessors still return values.
		if (stats1.size() == 0 || stats2.size() == 0) {
			for (int i = 0; i < 4; i++) {
				stats1.add(new Price(0L, Price.theUnit));
				stats2.add(new Price(0L, Price.theUnit));
			}
			if (getViewType() == Statistics.STATISTICS_VIEW_ACCOUNTS) {
				account = new Account();
				account.setName("---");
				account.setBalance(new Price(0L, Price.theUnit));
			} else if (getViewType() == Statistics.STATISTICS_VIEW_PERSONS) {
				Person p = new Person();
				p.setName("---");
				persons = new Persons(p);
			}
		}
	}
	
	public void checkOverview() {
		if (overview.size() == 0) {
			// Thirteen zero prices are added only when the overview list is empty.
			for (int i = 0; i < 13; i++)
				overview.add(new Price(0L, Price.theUnit));
		}
	}
}
