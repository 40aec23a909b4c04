/*
 * Every public method runs through query(), which turns a Report into one SQL statement and reads
 * each row into a Transaction paired with its counted value, and getTotals(), which adds those
 * values into expense, income and transfer. get() lists the rows of the constructor's report.
 * sum() builds a fresh Report that keeps only this report's accounts and persons, for the overview
 * and statistics. getCalendarReport() queries the calendar's period once and buckets the values by
 * day or by month. Each query is bracketed by setDatabaseActive and setDatabaseNotActive with
 * ACTIVE_CODE, and the latter runs even when the query fails.
 */
package ir.pritevel.hesabdarplus.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ir.pritevel.hesabdarplus.PersianCalendar;
import ir.pritevel.hesabdarplus.Price;
import ir.pritevel.hesabdarplus.content.Account;
import ir.pritevel.hesabdarplus.content.Amounts;
import ir.pritevel.hesabdarplus.content.CalendarDate;
import ir.pritevel.hesabdarplus.content.CalendarInfo;
import ir.pritevel.hesabdarplus.content.Category;
import ir.pritevel.hesabdarplus.content.Person;
import ir.pritevel.hesabdarplus.content.Report;
import ir.pritevel.hesabdarplus.content.ReportInfo;
import ir.pritevel.hesabdarplus.content.Statistics;
import ir.pritevel.hesabdarplus.content.Transaction;
import ir.pritevel.hesabdarplus.content.TransactionHierarchy;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads the transactions a Report selects and sums them for the lists, the overview, the
 * statistics and the calendars. Each report type has its rows and the amount that counts for a
 * row: the person side for debts and persons, what is left for creditors and debtors, the checks
 * not yet collected for check lists, the account side for account lists, and the whole amount
 * otherwise.
 */
public class ReportBuilder {
	/**
	 * The code passed to HesabdarDatabase when each query starts and ends.
	 */
	private static final long ACTIVE_CODE = 1000;
	/**
	 * The order here fixes the cursor indexes 0 to 18 that query() reads. The trailing comma lets
	 * the value expression follow as column 19.
	 */
	private static final String COLUMNS = "t._id, t.amount1, t.amount2, t.amount3, t.aid, a.name, t.pid, p.name, t.date, t.time, "
			+ "t.catid, c.category, c.subcategory, t.type, t.ch, t.description, t.parid, d.aid, da.name, ";
	/**
	 * Left joins keep transactions that have no account, person or category. The parent d is
	 * joined only for types 2 and 3, so da.name and d.aid give the account on the parent's side.
	 * "WHERE 1 = 1" lets every later condition start with " AND".
	 */
	private static final String TABLES = " FROM transactions t LEFT JOIN accounts a ON a._id = t.aid"
			+ " LEFT JOIN persons p ON p._id = t.pid LEFT JOIN categories c ON c._id = t.catid"
			+ " LEFT JOIN transactions d ON d._id = t.parid AND t.type IN (2, 3)"
			+ " LEFT JOIN accounts da ON da._id = d.aid WHERE 1 = 1";
	/**
	 * Indexed by report.sort. Only the category entry has %1$s, so String.format also puts the
	 * direction after c.category; the other entries pass through format unchanged.
	 */
	private static final String[] SORT_COLUMNS = {"value", "a.name", "da.name", "p.name", "t.date",
			"c.category %1$s, c.subcategory", "t.type"};

	private Context context;
	private Report report;

	public ReportBuilder(Context context, Report report) {
		this.context = context;
		this.report = report;
	}

	/**
	 * A transaction with the value of getValueColumn() for the report's type, read from the
	 * "value" alias.
	 */
	private static class Row {
		Transaction transaction;
		long value;
	}

	/**
	 * The SQL amount that counts for a row of the report type.
	 */
	private static String getValueColumn(int type) {
		// For example, a type 12 row with amount2 500 and amount3 200 counts 300. A type 7 or 8
		// row counts t.ch minus t.time. Types -1, 0, 1 and 2 fall to the default sum.
		switch (type) {
		case 3: case 4: case 5: case 6: case 16: case 17: case 19:
			return "t.amount2";
		case 12: case 13:
			return "(t.amount2 - t.amount3)";
		case 7: case 8:
			return "(t.ch - t.time)";
		case 9: case 10: case 11: case 14: case 15: case 18:
			return "t.amount1";
		default:
			return "(t.amount1 + t.amount2 + t.ch)";
		}
	}

	/**
	 * The rows of each report type.
	 */
	private static String getTypeCondition(Report r) {
		// Type -1 adds nothing because the ids filter chooses its rows. Types 14 and 15 split rows
		// by the low bit of t.type: type 4 is even and goes to 14, type 5 is odd and goes to 15.
		// In 16, type 0 or an odd type above 1 counts; 17 takes the mirror image. Types 10 and 18
		// fall to the default.
		switch (r.type) {
		case -1: return "";
		case 0: return " AND t.type IN (0, 1)";
		case 1: return " AND t.type = 0";
		case 2: return " AND t.type = 1";
		case 3: case 5: return " AND t.type = 5";
		case 4: case 6: return " AND t.type = 4";
		case 7: return " AND t.type IN (0, 4) AND t.ch > t.time";
		case 8: return " AND t.type IN (1, 5) AND t.ch > t.time";
		case 9: return " AND t.type = 2";
		case 11: return " AND t.type IN (6, 7)";
		case 12: return " AND t.type = 5 AND t.amount2 > t.amount3";
		case 13: return " AND t.type = 4 AND t.amount2 > t.amount3";
		case 14: return " AND (t.type & 1) = 0 AND t.amount1 <> 0";
		case 15: return " AND (t.type & 1) = 1 AND t.amount1 <> 0";
		case 16: return " AND t.pid IS NOT NULL AND t.amount2 <> 0 AND (t.type = 0 OR (t.type > 1 AND (t.type & 1) = 1))";
		case 17: return " AND t.pid IS NOT NULL AND t.amount2 <> 0 AND (t.type = 1 OR (t.type > 1 AND (t.type & 1) = 0))";
		case 19: return " AND t.pid IS NOT NULL AND t.amount2 <> 0";
		default: return " AND t.amount1 <> 0";
		}
	}

	/**
	 * A null list adds nothing. Each id adds one ? and its text to args, so args stays in the same
	 * order as the placeholders.
	 */
	private static void addIn(StringBuilder sql, ArrayList<String> args, String column, ArrayList<? extends Number> ids) {
		if (ids == null)
			return;
		sql.append(" AND ").append(column).append(" IN (");
		for (int i = 0; i < ids.size(); i++) {
			sql.append(i == 0 ? "?" : ", ?");
			args.add(String.valueOf(ids.get(i)));
		}
		sql.append(")");
	}

	/**
	 * A filter's selected ids, or null when nothing is selected, which means no filter.
	 */
	private static ArrayList<Long> selected(ArrayList<Long> ids) {
		return ids == null || ids.isEmpty() ? null : ids;
	}

	/**
	 * Wraps a stored long in a Price of Price.theUnit.
	 */
	private static Price rial(Cursor cursor, int column) {
		return new Price(cursor.getLong(column), Price.theUnit);
	}

	/**
	 * The rows of a report, sorted as it asks.
	 */
	private ArrayList<Row> query(Report r) {
		// Bound arguments must be added in the same order as their ? in sql.
		ArrayList<String> args = new ArrayList<String>();
		String value = getValueColumn(r.type);
		// The "value" alias also serves as sort column 0.
		StringBuilder sql = new StringBuilder("SELECT ").append(COLUMNS).append(value).append(" AS value").append(TABLES);
		sql.append(getTypeCondition(r));
		// With explicit ids, the date and amount filters are skipped. The account, person,
		// category and type filters below still apply.
		if (r.ids != null) {
			addIn(sql, args, "t._id", r.ids);
		} else {
			// Date type 5 gives a null period, so no date condition is added. Both ends are bound
			// as their toString text and included.
			PersianCalendar[] period = ReportInfo.getPeriod(r);
			if (period != null) {
				sql.append(" AND t.date >= ? AND t.date <= ?");
				args.add(period[0].toString());
				args.add(period[1].toString());
			}
			// Amounts are tested on the same expression as the row value. With type 12, amount
			// type 2 and amountA 1000, rows whose amount2 - amount3 is at least 1000 remain. CAST
			// makes the text argument compare as an integer.
			if (r.amountType == 1) {
				sql.append(" AND ").append(value).append(" = CAST(? AS INTEGER)");
				args.add(String.valueOf(r.amountA.getRial()));
			} else if (r.amountType == 2) {
				sql.append(" AND ").append(value).append(" >= CAST(? AS INTEGER)");
				args.add(String.valueOf(r.amountA.getRial()));
			} else if (r.amountType == 3) {
				sql.append(" AND ").append(value).append(" BETWEEN CAST(? AS INTEGER) AND CAST(? AS INTEGER)");
				args.add(String.valueOf(r.amountA.getRial()));
				args.add(String.valueOf(r.amountB.getRial()));
			}
		}
		// Type 11 keeps only the children of report.parent.
		if (r.type == 11) {
			sql.append(" AND t.parid = ?");
			args.add(String.valueOf(r.parent));
		}
		// A filter object, when present, wins over the raw id list. selected() turns an empty
		// choice into no filter.
		addIn(sql, args, "t.aid", selected(r.accounts != null ? r.accounts.getSelectedAccountIds() : r.aids));
		addIn(sql, args, "d.aid", selected(r.destinationAccounts != null ? r.destinationAccounts.getSelectedAccountIds() : r.daids));
		addIn(sql, args, "t.pid", selected(r.persons != null ? r.persons.getSelectedPersonIds() : r.pids));
		addIn(sql, args, "t.catid", selected(r.categories != null ? r.categories.getSelectedCategoryIds() : r.catids));
		// The "including" types narrow only bill and persons bill reports.
		if ((r.type == 18 || r.type == 19) && r.transactionTypes != null)
			addIn(sql, args, "t.type", r.transactionTypes);
		String order = r.isASCOrder ? " ASC" : " DESC";
		// An out of range sort falls back to 4, t.date. For example, sort 5 in descending order
		// gives "ORDER BY c.category DESC, c.subcategory DESC, t.date DESC, t._id DESC"; date and
		// id break ties.
		String sort = SORT_COLUMNS[r.sort >= 0 && r.sort < SORT_COLUMNS.length ? r.sort : 4];
		sql.append(" ORDER BY ").append(String.format(sort, order)).append(order)
				.append(", t.date").append(order).append(", t._id").append(order);

		ArrayList<Row> rows = new ArrayList<Row>();
		Database dbHelper = Database.getInstance(context);
		SQLiteDatabase db = null;
		Cursor cursor = null;
		HesabdarDatabase.setDatabaseActive(ACTIVE_CODE);
		try {
			db = dbHelper.getReadableDatabase();
			cursor = db.rawQuery(sql.toString(), args.toArray(new String[args.size()]));
			// Each index read below matches the position in COLUMNS.
			while (cursor.moveToNext()) {
				Transaction t = new Transaction();
				t.id = cursor.getLong(0);
				t.amount1 = rial(cursor, 1);
				t.amount2 = rial(cursor, 2);
				t.amount3 = rial(cursor, 3);
				if (!cursor.isNull(4)) {
					t.account = new Account();
					t.account.setId(cursor.getLong(4));
					t.account.setName(cursor.getString(5));
				}
				if (!cursor.isNull(6)) {
					t.person = new Person();
					t.person.setId(cursor.getLong(6));
					t.person.setName(cursor.getString(7));
				}
				t.date = new PersianCalendar(cursor.getString(8), PersianCalendar.PERSIAN_DATE);
				// t.time is read as the checks done and t.ch (index 14) as the checks amount, the
				// same pair that types 7 and 8 subtract.
				t.checksDoneAmount = rial(cursor, 9);
				if (!cursor.isNull(10)) {
					t.category = new Category(cursor.getString(11), cursor.getString(12));
					t.category.setId(cursor.getLong(10));
				}
				t.type = cursor.getInt(13);
				t.checksAmount = rial(cursor, 14);
				t.description = cursor.getString(15);
				// A null parid becomes 0.
				t.parentId = cursor.isNull(16) ? 0 : cursor.getLong(16);
				// Present only when the parent join matched, so only for types 2 and 3 with a
				// parent.
				if (!cursor.isNull(17)) {
					t.account2 = new Account();
					t.account2.setId(cursor.getLong(17));
					t.account2.setName(cursor.getString(18));
				}
				Row row = new Row();
				row.transaction = t;
				row.value = cursor.getLong(19);
				rows.add(row);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			HesabdarDatabase.setDatabaseNotActive(ACTIVE_CODE);
		}
		Database.close(db);
		return rows;
	}

	/**
	 * The report's totals: expense-side types add every row to expense, income-side types to
	 * income, transfers to transfer, and the others by the row's side.
	 */
	private static Amounts getTotals(int type, ArrayList<Row> rows) {
		// For example, a type 0 report with a type 1 row of 300 and a type 0 row of 200 gives
		// income 300 and expense 200. Transfer stays 0 except in type 9.
		long expense = 0, income = 0, transfer = 0;
		for (Row row : rows) {
			switch (type) {
			case 1: case 3: case 5: case 7: case 12: case 14: case 16:
				expense += row.value;
				break;
			case 2: case 4: case 6: case 8: case 13: case 15: case 17:
				income += row.value;
				break;
			case 9:
				transfer += row.value;
				break;
			default:
				if ((row.transaction.type & 1) == 1)
					income += row.value;
				else
					expense += row.value;
			}
		}
		return new Amounts(new Price(expense, Price.theUnit), new Price(income, Price.theUnit),
				new Price(transfer, Price.theUnit));
	}

	/**
	 * The report's transactions with their totals; sorted by date in the simple view, each day
	 * starts under a title row.
	 */
	public TransactionHierarchy get(boolean[] cancel) {
		ArrayList<Row> rows = query(report);
		ArrayList<Transaction> transactions = new ArrayList<Transaction>();
		String lastDate = null;
		for (Row row : rows) {
			Transaction t = row.transaction;
			// Titles appear only in view type 1 sorted by date. Because the rows are in date
			// order, each change of the date text starts one title. For example, dates A, A, B
			// give title A, two rows, title B, one row. The totals use the rows without the
			// titles.
			if (report.viewType == 1 && report.sort == 4 && !t.date.toString().equals(lastDate)) {
				Transaction title = new Transaction();
				title.viewType = Transaction.TRANSACTION_VIEW_TITLE;
				title.date = t.date;
				transactions.add(title);
				lastDate = t.date.toString();
			}
			transactions.add(t);
		}
		return new TransactionHierarchy(transactions, getTotals(report.type, rows));
	}

	/**
	 * The totals of a report of this one's filters with another type and date type.
	 */
	private Amounts sum(int type, int dateType) {
		// The other fields keep the Report defaults: no ids, all amounts, sort 4. The categories
		// and amount filters of this report are therefore left out.
		Report r = new Report();
		r.type = type;
		r.dateType = dateType;
		r.accounts = report.accounts;
		r.persons = report.persons;
		return getTotals(type, query(r));
	}

	/**
	 * The 13 overview figures: accounts' balance, receivable accounts and checks, payable
	 * accounts and checks, then expenses and incomes of today, this week, this month and this
	 * year.
	 */
	public Statistics getOverviewReport(boolean[] cancelled) {
		Statistics statistics = new Statistics();
		statistics.viewType = Statistics.STATISTICS_VIEW_OVERVIEW;
		// The first figure comes from ORMAccount's balance, not from a query.
		statistics.overview.add(new ORMAccount(context, null, new Account()).getTotalBalance());
		// getTotals counts types 13 and 8 as income and 12 and 7 as expense, so each figure reads
		// the side that holds its sum.
		statistics.overview.add(sum(13, 5).income);
		statistics.overview.add(sum(8, 5).income);
		statistics.overview.add(sum(12, 5).expense);
		statistics.overview.add(sum(7, 5).expense);
		// Date types 0 to 3 are today, this week, this month and this year. Four expenses and four
		// incomes bring the list to 13.
		for (int dateType = 0; dateType < 4; dateType++)
			statistics.overview.add(sum(1, dateType).expense);
		for (int dateType = 0; dateType < 4; dateType++)
			statistics.overview.add(sum(2, dateType).income);
		return statistics;
	}

	/**
	 * An account's (report.accounts) or persons' (report.persons) two columns for today, this
	 * week, this month and this year.
	 */
	public Statistics getStatisticsReport(boolean[] cancelled) {
		Statistics statistics = new Statistics();
		if (report.accounts != null) {
			statistics.viewType = Statistics.STATISTICS_VIEW_ACCOUNTS;
			Account account = report.accounts.get(0);
			// The "all" account, or an id that is not found, falls back to Account.getAllAccount.
			Account stored = account.isAllAccount() ? null : Account.getAccountWithId(account.getId(), context);
			statistics.account = stored != null ? stored : Account.getAllAccount(context);
		} else {
			statistics.viewType = Statistics.STATISTICS_VIEW_PERSONS;
			statistics.persons = report.persons;
		}
		// The first column reads the expense side of its sums and the second the income side. Both
		// use this report's accounts and persons filters.
		int type1 = statistics.getStatsReportType(0);
		int type2 = statistics.getStatsReportType(1);
		for (int dateType = 0; dateType < 4; dateType++) {
			statistics.stats1.add(sum(type1, dateType).expense);
			statistics.stats2.add(sum(type2, dateType).income);
		}
		return statistics;
	}

	/**
	 * The report's calendar, moved to the start of its week, month or year, with one item per day
	 * or month holding the sum of that day or month.
	 */
	public CalendarInfo getCalendarReport(boolean[] cancel) {
		// report.calendar is changed in place: its date moves to the period start and its items
		// are replaced.
		CalendarInfo calendar = report.calendar;
		PersianCalendar start, end;
		int count;
		switch (calendar.type) {
		case CalendarInfo.CALENDAR_WEEK:
			start = calendar.date.getBeginningOfCurrentWeek();
			end = calendar.date.getEndOfCurrentWeek();
			count = 7;
			break;
		case CalendarInfo.CALENDAR_MONTH:
			start = calendar.date.getBeginningOfCurrentMonth();
			end = calendar.date.getEndOfCurrentMonth();
			count = start.getCurrentMonthLength();
			break;
		default:
			start = calendar.date.getBeginningOfCurrentYear();
			end = calendar.date.getEndOfCurrentYear();
			count = 12;
			break;
		}
		calendar.date = start;

		HashMap<String, Integer> days = new HashMap<String, Integer>();
		PersianCalendar day = start;
		// Week and month map each day's text to its index, for example 0 to 30 for a 31-day month.
		// A year needs no map because it is bucketed by month.
		for (int i = 0; i < count && calendar.type != CalendarInfo.CALENDAR_YEAR; i++) {
			days.put(day.toString(), i);
			day = day.getNextDay();
		}
		long[] sums = new long[count];
		Report r = new Report();
		r.type = report.type;
		// Date type 4 with start and end limits the single query to the shown period.
		r.dateType = 4;
		r.dateA = start;
		r.dateB = end;
		r.accounts = report.accounts;
		r.persons = report.persons;
		r.categories = report.categories;
		for (Row row : query(r)) {
			// A row whose date is not in the map is skipped.
			Integer index = calendar.type == CalendarInfo.CALENDAR_YEAR ? Integer.valueOf(row.transaction.date.getMonth() - 1)
					: days.get(row.transaction.date.toString());
			if (index != null)
				sums[index] += row.value;
		}

		// Content types 0 and 5 put every sum on the expense side; all others put it on the income
		// side.
		boolean expense = calendar.contentType == 0 || calendar.contentType == 5;
		calendar.items = new ArrayList<CalendarDate>();
		for (int i = 0; i < count; i++) {
			CalendarDate item = new CalendarDate();
			Price sum = new Price(sums[i], Price.theUnit);
			item.setExpense(expense ? sum : null);
			item.setIncome(expense ? null : sum);
			// A week gets day names, a month day numbers 1 to count, and a year month names.
			item.setName(calendar.type == CalendarInfo.CALENDAR_WEEK ? PersianCalendar.getDayOfWeekNameByIndex(context, i)
					: calendar.type == CalendarInfo.CALENDAR_MONTH ? String.valueOf(i + 1)
					: PersianCalendar.getMonthNameByIndex(context, i));
			calendar.items.add(item);
		}
		return calendar;
	}
}
