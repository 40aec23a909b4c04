package ir.pritevel.hesabdarplus.content;

import android.content.Context;
import android.os.Bundle;

import ir.pritevel.hesabdarplus.Const;
import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.PersianCalendar;
import ir.pritevel.hesabdarplus.Price;
import ir.pritevel.hesabdarplus.R;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What a transactions list, a calendar or a saved report selects. Types: -1 the transactions in
 * ids, 0 expenses and incomes, 1 expenses, 2 incomes, 3 payables, 4 receivables, 5 creditors, 6
 * debtors, 7 payable checks, 8 receivable checks, 9 transfers, 10 all transactions, 11 the pays or
 * paybacks of parent, 12 creditors' remains, 13 debtors' remains, 14 withdrawals, 15 deposits, 16
 * creditor, 17 debtor, 18 bill, 19 persons bill. Date types: 0 today, 1 this week, 2 this month, 3
 * this year, 4 dateA to dateB, 5 all dates. Amount types: 0 all, 1 equal to amountA, 2 amountA and
 * up, 3 amountA to amountB.
 */
public class Report implements Serializable {
	private static final long serialVersionUID = -6216713387307740951L;

	/** Report type of each "report from" entry, in the order FormBuilder lists them per mode. */
	private static final int[] FORM_TYPES = {0, 1, 2, 3, 4, 18, 19, 9};
	private static final int[] SIMPLE_FORM_TYPES = {0, 1, 2, 19, 5, 6, 9};
	/** Transaction types behind each "including" entry: six base ones, then the bill's or persons bill's extras. */
	private static final int[] INCLUDING_TYPES = {0, 1, 5, 4, 6, 7};
	private static final int[] BILL_TYPES = {10, 11, 2, 15};
	private static final int[] PERSONS_BILL_TYPES = {9, 8};

	public long id;
	public String name;
	public int type;
	public ArrayList<Long> ids;
	public long parent;
	public Accounts accounts;
	public Accounts destinationAccounts;
	public Persons persons;
	public CategoryHierarchy categories;
	public ArrayList<Long> aids, daids, pids, catids;
	public ArrayList<Integer> transactionTypes;
	public int dateType;
	public PersianCalendar dateA = PersianCalendar.getNow();
	public PersianCalendar dateB = PersianCalendar.getNow();
	public int amountType;
	public Price amountA = new Price(0, Price.theUnit);
	public Price amountB = new Price(0, Price.theUnit);
	public String description;
	public int sort = 4;
	public boolean isASCOrder = false;
	public int viewType;
	public CalendarInfo calendar;

	private static int[] getFormTypes() {
		return Const.hesabdarMode == Const.HESABDAR_SIMPLE_MODE ? SIMPLE_FORM_TYPES : FORM_TYPES;
	}

	public static int getFormReportTypeByIndex(int index) {
		int[] types = getFormTypes();
		return index >= 0 && index < types.length ? types[index] : 0;
	}

	public static int getFormReportTypeIndex(int type) {
		int[] types = getFormTypes();
		for (int i = 0; i < types.length; i++)
			if (types[i] == type)
				return i;
		return 0;
	}

	private static int[] getIncludingTypes(int type) {
		int[] extra = type == 18 ? BILL_TYPES : type == 19 ? PERSONS_BILL_TYPES : new int[0];
		int[] all = new int[INCLUDING_TYPES.length + extra.length];
		System.arraycopy(INCLUDING_TYPES, 0, all, 0, INCLUDING_TYPES.length);
		System.arraycopy(extra, 0, all, INCLUDING_TYPES.length, extra.length);
		return all;
	}

	/**
	 * The "including" entries of the report's transaction types as bits, bit i for entry i.
	 */
	public static int getTransactionTypesCheckedItems(Report report) {
		int bits = 0;
		if (report.transactionTypes == null)
			return bits;
		int[] types = getIncludingTypes(report.type);
		for (int i = 0; i < types.length; i++)
			if (report.transactionTypes.contains(types[i]))
				bits |= 1 << i;
		return bits;
	}

	public static String getReportIncludingTypesName(Context context, boolean[] checked) {
		int[] names = {R.string.expense, R.string.income, R.string.payable, R.string.receivable,
				R.string.pay, R.string.payback, R.string.pay_check_collection,
				R.string.receive_check_collection, R.string.amount_transfer, R.string.initial_balance};
		if (checked.length == 8) {
			names[6] = R.string.pay_check;
			names[7] = R.string.receive_check;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < checked.length && i < names.length; i++) {
			if (checked[i]) {
				if (sb.length() > 0)
					sb.append("، ");
				sb.append(Locale.getString(context, names[i]));
			}
		}
		return sb.length() == 0 ? null : sb.toString();
	}

	public static String getReportTypeName(Context context, int type) {
		int[] names = {R.string.report, R.string.expenses_and_incomes, R.string.expenses,
				R.string.incomes, R.string.payables, R.string.receivables, R.string.creditors,
				R.string.debtors, R.string.payable_checks, R.string.receivable_checks,
				R.string.amount_transfer, R.string.report, R.string.paid, R.string.creditors,
				R.string.debtors, R.string.withdrawal, R.string.deposit, R.string.creditor,
				R.string.debtor, R.string.bill, R.string.persons_bill};
		return type >= -1 && type < names.length - 1 ? Locale.getString(context, names[type + 1]) : null;
	}

	/**
	 * Reads the report form: "0" name, "1" report-from index, "2" categories, "3" accounts, "4"
	 * destination accounts, "5" persons, "6" including bits, "7" date type, "8" and "9" dates, "10"
	 * amount type, "11" and "12" amounts, "13" description. A filter that the chosen type does not
	 * offer is left out.
	 */
	public static Report getFromForm(Bundle bundle) {
		Report report = (Report) bundle.getSerializable("Report");
		report.name = bundle.getString("0");
		report.type = getFormReportTypeByIndex(bundle.getInt("1"));
		boolean simple = Const.hesabdarMode == Const.HESABDAR_SIMPLE_MODE;
		boolean categories = report.type >= 1 && report.type <= 6;
		boolean accounts = report.type != 19 && report.type != 5 && report.type != 6;
		boolean destinations = report.type == 9;
		boolean persons = simple ? report.type >= 5 && report.type <= 6 || report.type == 19
				: report.type != 9 && report.type != 18;
		report.categories = categories ? (CategoryHierarchy) bundle.getSerializable("2") : null;
		report.accounts = accounts ? (Accounts) bundle.getSerializable("3") : null;
		report.destinationAccounts = destinations ? (Accounts) bundle.getSerializable("4") : null;
		report.persons = persons ? (Persons) bundle.getSerializable("5") : null;
		report.transactionTypes = null;
		if (report.type == 18 || report.type == 19) {
			int bits = bundle.getInt("6");
			int[] types = getIncludingTypes(report.type);
			report.transactionTypes = new ArrayList<Integer>();
			for (int i = 0; i < types.length; i++) {
				if ((bits & (1 << i)) != 0) {
					report.transactionTypes.add(types[i]);
					if (types[i] == 2)
						report.transactionTypes.add(3);
				}
			}
		}
		report.dateType = bundle.getInt("7");
		if (bundle.getSerializable("8") != null)
			report.dateA = (PersianCalendar) bundle.getSerializable("8");
		if (bundle.getSerializable("9") != null)
			report.dateB = (PersianCalendar) bundle.getSerializable("9");
		report.amountType = bundle.getInt("10");
		if (bundle.getSerializable("11") != null)
			report.amountA = (Price) bundle.getSerializable("11");
		if (bundle.getSerializable("12") != null)
			report.amountB = (Price) bundle.getSerializable("12");
		report.description = bundle.getString("13");
		return report;
	}

	/**
	 * The indexes of the items in error: 0 no name, 9 an end date before the start date, 12 an
	 * end amount below the start amount; {-1} when there is none.
	 */
	public static int[] checkFormError(Report report) {
		ArrayList<Integer> errors = new ArrayList<Integer>();
		if (report.name == null || report.name.trim().length() == 0)
			errors.add(0);
		if (report.dateType == 4 && report.dateA.compareTo(report.dateB) > 0)
			errors.add(9);
		if (report.amountType == 3 && report.amountA.compareTo(report.amountB) > 0)
			errors.add(12);
		if (errors.isEmpty())
			return new int[]{-1};
		int[] result = new int[errors.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = errors.get(i);
		return result;
	}
}
