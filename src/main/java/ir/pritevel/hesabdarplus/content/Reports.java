package ir.pritevel.hesabdarplus.content;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The saved reports, with the accounts, persons and categories (types 0, 1, 5 and 4 in that
 * order) that their filters pick from.
 */
public class Reports implements Serializable {
	private static final long serialVersionUID = -3270451923645330018L;
	public ArrayList<Report> reports = new ArrayList<Report>();
	public Accounts accounts;
	public Persons persons;
	public ArrayList<CategoryHierarchy> categoriesArr = new ArrayList<CategoryHierarchy>();

	public int getCount() {
		return reports.size();
	}

	public void add(Report report) {
		reports.add(report);
	}

	public Report get(int item) {
		return reports.get(item);
	}
}
