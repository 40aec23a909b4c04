/*
 * Checks the rules reports and balances rest on: which transactions a Report selects for its type,
 * date and amount limits, account and parent filters, and how the results are totalled, split into
 * periods and given title rows. Rows are seeded with save, newAccount and the ORM classes, then
 * read back through ReportBuilder by way of run, and amounts keeps only plain rows so title rows
 * do not count. The Persian calendar tests step dates over month and year ends and check the
 * bounds ReportInfo computes for each period. The remaining tests follow account balances through
 * inserts, edits and deletes, for transfers and checks as well.
 */
package ir.pritevel.hesabdarplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ir.pritevel.hesabdarplus.content.Accounts;
import ir.pritevel.hesabdarplus.content.CalendarInfo;
import ir.pritevel.hesabdarplus.content.Check;
import ir.pritevel.hesabdarplus.content.Person;
import ir.pritevel.hesabdarplus.content.Report;
import ir.pritevel.hesabdarplus.content.ReportInfo;
import ir.pritevel.hesabdarplus.content.Statistics;
import ir.pritevel.hesabdarplus.content.Transaction;
import ir.pritevel.hesabdarplus.content.TransactionHierarchy;
import ir.pritevel.hesabdarplus.database.ORMCheck;
import ir.pritevel.hesabdarplus.database.ORMTransaction;
import ir.pritevel.hesabdarplus.database.ReportBuilder;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The rules the reports and balances rest on: which rows a report selects and how it sums them,
 * the Persian calendar periods, and balances after inserts, edits and deletes.
 */
public class ReportRulesTest extends AppTestCase {

	/**
	 * Builds the report with a fresh one-element flag array on each call; none of the tests read
	 * it afterwards.
	 */
	private TransactionHierarchy run(Report report) {
		return new ReportBuilder(app, report).get(new boolean[1]);
	}

	private static Report report(int type, int dateType) {
		Report report = new Report();
		report.type = type;
		report.dateType = dateType;
		return report;
	}

	/**
	 * Keeps rows with viewType 0 only, which drops the day title rows that the simple view adds.
	 */
	private static ArrayList<Long> amounts(TransactionHierarchy rows) {
		ArrayList<Long> result = new ArrayList<Long>();
		for (Transaction t : rows.getTransactions())
			if (t.viewType == 0)
				result.add(t.amount1.getRial());
		return result;
	}

	@Test
	public void reportsSelectByTypeDateAmountAndFilters() {
		long bank = newAccount("bank", 0);
		long cash = newAccount("cash", 0);
		PersianCalendar today = PersianCalendar.getNow();
		PersianCalendar lastYear = today.getPreviousYear();
		// Three type 0 rows, one dated last year, and one type 1 row of 700 give the filters below
		// something to tell apart.
		save(0, 100, bank, null, null);
		save(0, 300, cash, null, null);
		save(0, 500, bank, null, lastYear);
		save(1, 700, bank, null, null);

		// Report type 1 selects the type 0 rows; date type 0 drops last year's 500 and lists 300
		// before 100, while date type 5 keeps all three.
		assertEquals(Arrays.asList(300L, 100L), amounts(run(report(1, 0))));
		assertEquals(3, amounts(run(report(1, 5))).size());
		Report range = report(1, 4);
		range.dateA = lastYear;
		range.dateB = lastYear;
		// A range whose both ends are last year's date matches only the row saved on that date.
		assertEquals(Arrays.asList(500L), amounts(run(range)));

		Report from = report(1, 5);
		from.amountType = 2;
		from.amountA = new Price(300L, Price.theUnit);
		// Amount type 2 keeps amounts of at least 300, so 300 and 500 remain and 100 goes.
		assertEquals(Arrays.asList(300L, 500L), amounts(run(from)));
		Report between = report(1, 5);
		between.amountType = 3;
		between.amountA = new Price(100L, Price.theUnit);
		between.amountB = new Price(300L, Price.theUnit);
		// Between 100 and 300 both ends count: 100 and 300 match, 500 does not.
		assertEquals(2, amounts(run(between)).size());
		Report equal = report(1, 5);
		equal.amountType = 1;
		equal.amountA = new Price(500L, Price.theUnit);
		assertEquals(Arrays.asList(500L), amounts(run(equal)));

		Report ofCash = report(0, 5);
		// Filtering by the id list alone leaves cash's single row of 300.
		ofCash.aids = new ArrayList<Long>(Arrays.asList(cash));
		assertEquals(Arrays.asList(300L), amounts(run(ofCash)));
		Report oneAccount = report(0, 5);
		oneAccount.accounts = new Accounts(account(bank));
		oneAccount.accounts.checkAll(true);
		TransactionHierarchy bankRows = run(oneAccount);
		assertEquals(3, amounts(bankRows).size());
		// Bank's rows are 100 and 500 of type 0 and 700 of type 1, so the expense total is 600 and
		// the income total 700.
		assertEquals(600, bankRows.getTotals().expense.getRial());
		assertEquals(700, bankRows.getTotals().income.getRial());

		// the simple view puts each day under a title row
		Report titled = report(1, 5);
		titled.viewType = 1;
		TransactionHierarchy withTitles = run(titled);
		// The three type 0 rows fall on two days, today and last year, and each day gets a title
		// row: 3 + 2 = 5, with a title first.
		assertEquals(5, withTitles.getTransactionsCount());
		assertEquals(1, withTitles.getTransaction(0).viewType);
	}

	@Test
	public void debtsListOnlyWhatIsLeftAndPaysGoUnderTheirDebt() {
		long bank = newAccount("bank", 0);
		Person ali = newPerson("Ali");
		long debt = save(4, 1000, bank, ali, null);
		save(4, 400, bank, ali, null);
		Transaction payback = new Transaction();
		payback.type = 7;
		payback.amount1 = new Price(400L, Price.theUnit);
		payback.amount2 = new Price(400L, Price.theUnit);
		payback.account = account(bank);
		payback.person = ali;
		// The payback hangs under debt + 1, the 400 debt saved just after the first one, and pays
		// all of it.
		payback.parentId = debt + 1;
		new ORMTransaction(app, null, payback).insert();

		TransactionHierarchy debtors = run(report(13, 5));
		assertEquals(1, debtors.getTransactionsCount());
		// Only the 1000 debt still has something left, so it is the single row listed and its
		// amount is the total.
		assertEquals(debt, debtors.getTransaction(0).id);
		assertEquals(1000, debtors.getTotals().income.getRial());

		Report paids = report(11, 5);
		paids.parent = debt + 1;
		// A report of type 11 with parent set lists the payments under that debt: the one payback
		// of 400.
		assertEquals(Arrays.asList(400L), amounts(run(paids)));

		Report bill = report(19, 5);
		bill.transactionTypes = new ArrayList<Integer>(Arrays.asList(7));
		// Limiting the list to transaction type 7 returns the payback alone.
		assertEquals(Arrays.asList(400L), amounts(run(bill)));
		assertEquals(1, (int) run(report(17, 5)).getTransactionsCount() - 1);
	}

	@Test
	public void statisticsAndCalendarsSumTheirPeriods() {
		long bank = newAccount("bank", 0);
		save(0, 250, bank, null, null);
		save(1, 900, bank, null, null);
		Report byAccount = new Report();
		byAccount.accounts = new Accounts(account(bank));
		byAccount.accounts.checkAll(true);
		// With checked accounts and no type set, the statistics come back in the accounts view for
		// the one picked account.
		Statistics stats = new ReportBuilder(app, byAccount).getStatisticsReport(new boolean[1]);
		assertEquals(Statistics.STATISTICS_VIEW_ACCOUNTS, stats.viewType);
		// Both rows are dated today, so each of the four periods holds the 250 spent and the 900
		// received.
		for (int i = 0; i < 4; i++) {
			assertEquals(250, stats.stats1.get(i).getRial());
			assertEquals(900, stats.stats2.get(i).getRial());
		}
		// The account starts at 0, gains 900 and loses 250, leaving 650.
		assertEquals(650, stats.account.getBalance().getRial());

		PersianCalendar today = PersianCalendar.getNow();
		int[] types = {CalendarInfo.CALENDAR_WEEK, CalendarInfo.CALENDAR_MONTH, CalendarInfo.CALENDAR_YEAR};
		// A week has 7 slots, a month one slot per day of the current month, and a year 12 slots.
		int[] counts = {7, today.getCurrentMonthLength(), 12};
		// Today's slot is the day of week for a week, the day of month less one for a month, and
		// the month less one for a year.
		int[] todays = {today.getDayOfWeek(), today.getDayOfMonth() - 1, today.getMonth() - 1};
		for (int k = 0; k < 3; k++) {
			Report calendarReport = report(2, 5);
			calendarReport.calendar = new CalendarInfo();
			calendarReport.calendar.type = types[k];
			calendarReport.calendar.contentType = 1;
			CalendarInfo calendar = new ReportBuilder(app, calendarReport).getCalendarReport(new boolean[1]);
			assertEquals(counts[k], calendar.items.size());
			// The 900 income lands in today's slot, slot 0 has no expense price set, and the total
			// is the 900.
			assertEquals(900, calendar.items.get(todays[k]).getIncomePrice().getRial());
			assertNull(calendar.items.get(0).getExpensePrice());
			assertEquals(900, calendar.getTotals().income.getRial());
		}
		// A calendar with no items gives a zero income total, not a missing one.
		assertEquals(0, new CalendarInfo().getTotals().income.getRial());
	}

	@Test
	public void persianPeriodsStartOnSaturdayAndTheFirstOfTheMonthAndYear() {
		Report week = report(1, 1);
		PersianCalendar[] period = ReportInfo.getPeriod(week);
		// Date type 1 is the current week; it starts on day 0 of the week and ends six days later,
		// with today inside it.
		assertEquals(0, period[0].getDayOfWeek());
		PersianCalendar day = period[0];
		for (int i = 0; i < 6; i++)
			day = day.getNextDay();
		assertTrue(day.equals(period[1]));
		assertTrue(period[0].compareTo(PersianCalendar.getNow()) <= 0 && period[1].compareTo(PersianCalendar.getNow()) >= 0);

		period = ReportInfo.getPeriod(report(1, 2));
		assertEquals(1, period[0].getDayOfMonth());
		// Date type 2 runs from the 1st to the month's last day; date type 3 from month 1 to month
		// 12; date type 5 has no bounds and gives null.
		assertEquals(period[0].getCurrentMonthLength(), period[1].getDayOfMonth());
		period = ReportInfo.getPeriod(report(1, 3));
		assertEquals(1, period[0].getMonth());
		assertEquals(12, period[1].getMonth());
		assertNull(ReportInfo.getPeriod(report(1, 5)));
	}

	@Test
	public void persianDatesStepAcrossMonthAndYearEnds() throws Exception {
		// 1399 is leap, 1400 is not
		PersianCalendar june = new PersianCalendar(1400, 3, 10, PersianCalendar.PERSIAN_DATE);
		// Month 3 has 31 days: 21 days reach the 31st, and 19 more make 40, landing on month 4 day
		// 19; adding 52 lands on month 4 day 31.
		assertEquals("14000419", june.AddDays(40).toString());
		assertEquals("14000431", june.AddDays(52).toString());
		// From month 5 day 10, 21 days reach the 31st and 31 more reach month 6 day 31, a total of
		// 52.
		assertEquals("14000631", new PersianCalendar(1400, 5, 10, PersianCalendar.PERSIAN_DATE).AddDays(52).toString());
		// Month 6 ends on day 31, so one day more moves to the 1st of month 7.
		assertEquals("14000701", new PersianCalendar(1400, 6, 31, PersianCalendar.PERSIAN_DATE).AddDays(1).toString());

		// The month before 1401/1/30 keeps the day but only goes to 29, since month 12 of 1400 has
		// 29 days.
		assertEquals("14001229", new PersianCalendar(1401, 1, 30, PersianCalendar.PERSIAN_DATE).getPreviousMonth().toString());
		PersianCalendar spring = new PersianCalendar(1400, 1, 30, PersianCalendar.PERSIAN_DATE);
		spring.subtractMonth();
		assertEquals("14001229", spring.toString());

		// Month 12 of 1400 has 29 days, so from its 1st to the first day of 1401 is 29 days.
		assertEquals(29, PersianCalendarUtils.dayDiff(new PersianCalendar(1400, 12, 1, PersianCalendar.PERSIAN_DATE),
				new PersianCalendar(1401, 1, 1, PersianCalendar.PERSIAN_DATE)));
	}

	@Test
	public void balancesFollowEditsAndDeletesOfBothHalvesOfATransfer() {
		long bank = newAccount("bank", 1000);
		long cash = newAccount("cash", 0);
		Transaction transfer = new Transaction();
		transfer.type = 2;
		transfer.amount1 = new Price(300L, Price.theUnit);
		transfer.account = account(bank);
		transfer.account2 = account(cash);
		new ORMTransaction(app, null, transfer).insert();
		// The transfer moves 300 from bank's 1000 to cash, giving 700 and 300.
		assertEquals(700, account(bank).getBalance().getRial());
		assertEquals(300, account(cash).getBalance().getRial());

		Transaction shown = run(report(9, 5)).getTransaction(0);
		shown.amount1 = new Price(200L, Price.theUnit);
		// The transfer is edited through the row the type 9 report returns, and both accounts
		// follow the new 200.
		new ORMTransaction(app, null, shown).update();
		assertEquals(800, account(bank).getBalance().getRial());
		assertEquals(200, account(cash).getBalance().getRial());
		// After the edit the report still holds one row, so the edit did not add a second
		// transfer.
		assertEquals(1, run(report(9, 5)).getTransactionsCount());

		Transaction again = run(report(9, 5)).getTransaction(0);
		new ORMTransaction(app, null, again).delete();
		// Deleting the transfer puts both balances back to their starting values.
		assertEquals(1000, account(bank).getBalance().getRial());
		assertEquals(0, account(cash).getBalance().getRial());

		long expense = save(0, 100, bank, null, null);
		Transaction edited = run(report(1, 5)).getTransaction(0);
		edited.amount1 = new Price(150L, Price.theUnit);
		new ORMTransaction(app, null, edited).update();
		// Raising the expense from 100 to 150 lowers bank from 1000 to 850, and the edited row
		// keeps the id it was saved with.
		assertEquals(850, account(bank).getBalance().getRial());
		assertEquals(expense, edited.id);
	}

	@Test
	public void aDeletedCheckLeavesNoRowOrReminder() {
		long bank = newAccount("bank", 0);
		Person ali = newPerson("Ali");
		long expense = save(0, 1000, bank, ali, null);
		// A check of 600 for tomorrow is saved against the 1000 expense, then read back through
		// its transaction id and deleted.
		saveCheck(Check.CHECK_PAY, expense, ali, account(bank), 600, PersianCalendar.getNow().getNextDay());
		Check template = new Check();
		template.setTransactionId(expense);
		Check stored = new ORMCheck(app, null, template).selectAll().get(0);
		new ORMCheck(app, null, stored).delete();

		// After the delete no check is found for the transaction and there is no reminder message.
		assertNull(new ORMCheck(app, null, template).selectAll());
		assertNull(new ORMCheck(app, null, new Check()).getMessages(app));
		// The expense still shows, now with no check amount against it.
		assertEquals(0, run(report(1, 5)).getTransaction(0).getChecksAmount().getRial());
	}
}
