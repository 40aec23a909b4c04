/*
 * Shows a four-section financial summary (assets, liabilities, expenses, incomes) whose 13 rows
 * are filled from a Statistics object passed in the arguments under "Statistics". onCreateView
 * binds views by generated resource names and writes the fixed labels. updateTexts then fills
 * units and amounts, and setVisibility hides sections according to a bitmask saved in
 * SettingHelper. Clicking a section title fades that section's divider and rows in or out and
 * flips its bit in the saved mask. Clicking a row opens TransactionsActivity, AccountsActivity or
 * CalendarActivity with a Report describing what to list. Row index n, overview entry n and the
 * n-th row handler in onClick all refer to the same item.
 */
package ir.pritevel.hesabdarplus.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.Price;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.SettingHelper;
import ir.pritevel.hesabdarplus.Typefaces;
import ir.pritevel.hesabdarplus.app.AccountsActivity;
import ir.pritevel.hesabdarplus.app.CalendarActivity;
import ir.pritevel.hesabdarplus.app.TransactionsActivity;
import ir.pritevel.hesabdarplus.content.CalendarInfo;
import ir.pritevel.hesabdarplus.content.Report;
import ir.pritevel.hesabdarplus.content.Statistics;

/**
 * The suppressed deprecation warning covers calls such as Resources.getColor(int) in updateTexts.
 */
@SuppressWarnings("deprecation")
public class OverviewFragment extends Fragment implements View.OnClickListener{

	/**
	 * Source of the 13 amounts. It is reread from the arguments on every onCreateView, and
	 * updateTexts creates an empty one when the arguments hold none.
	 */
	private Statistics statistics;
	/**
	 * Clickable rows row_0..row_12: 0-2 assets, 3-4 liabilities, 5-8 expenses, 9-12 incomes;
	 * rows[n] shows statistics.overview.get(n).
	 */
	private LinearLayout[] rows;
	/**
	 * Section dividers line_1..line_4, one per section, stored at index section-1 and faded
	 * together with that section's rows.
	 */
	private View[] viewLines;
	/**
	 * In each array index 0 is the section title, and row k of the section uses 3k+1 for the
	 * currency unit, 3k+2 for the amount and 3k+3 for the label. An array of 3r+1 views therefore
	 * holds r rows, so assets with 10 views has 3 rows.
	 */
	private TextView[] txtAssets, txtLiabs, txtExpenses, txtIncomes;
	View finalView;
	TextView txtName;
	
	/**
	 * Bitmask of shown sections: bit 0 assets, bit 1 liabilities, bit 2 expenses, bit 3 incomes; a
	 * set bit means visible. It is kept equal to SettingHelper.OVERVIEW_VISIBILITY after each
	 * toggle.
	 */
	private short mVisibility;
	
	
	/**
	 * The instance survives activity recreation, but onCreateView still recreates every view array
	 * and rereads the arguments each time it runs.
	 */
	public OverviewFragment() {
		setRetainInstance(true);
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Array sizes must match the ids present in overview_fragment; a missing id makes
		// findViewById return null and the next call on that view throw.
		rows = new LinearLayout[13];
		viewLines = new View[4];
		txtAssets = new TextView[10];
		txtLiabs = new TextView[7];
		txtExpenses = new TextView[13];
		txtIncomes = new TextView[13];
		// getArguments() must not be null here. A bundle without "Statistics" leaves this field
		// null, which updateTexts handles.
		statistics = (Statistics)getArguments().getSerializable("Statistics");
		
		finalView = inflater.inflate(R.layout.overview_fragment, null);
		// set the background image of the view
		finalView.setBackgroundResource(R.drawable.pattern_paper_bitmap);
		
		txtName = (TextView) finalView.findViewById(R.id.txt_name);
	    txtName.setTypeface(Typefaces.get(getActivity(), "BYekan"));
	    txtName.setText(Locale.getString(getActivity(), R.string.overview));


		// Ids are looked up by name at runtime, so row_0 to row_12 must exist as id resources in
		// this package.
		int count = rows.length;
		for (int i = 0; i < count; i++) {
			String name = "row_" + String.valueOf(i);
			int id = getResources().getIdentifier(name, "id", getActivity().getPackageName());
			rows[i] = (LinearLayout) finalView.findViewById(id);
			rows[i].setOnClickListener(this);
		}
		
		count = viewLines.length;
		for (int i = 0; i < count; i++) {
			// Dividers are named from line_1, one-based, unlike the zero-based row and text names.
			String name = "line_" + String.valueOf(i + 1);
			int id = getResources().getIdentifier(name, "id", getActivity().getPackageName());
			viewLines[i] = finalView.findViewById(id);
		}
		
		count = txtAssets.length;
		for (int i = 0; i < count; i++) {
			String name = "txt_asset_" + String.valueOf(i);
			int id = getResources().getIdentifier(name, "id", getActivity().getPackageName());
			txtAssets[i] = (TextView) finalView.findViewById(id);
			txtAssets[i].setTypeface(Typefaces.get(getActivity(), "BKoodkBd"));
		}
		
		count = txtLiabs.length;
		for (int i = 0; i < count; i++) {
			String name = "txt_liab_" + String.valueOf(i);
			int id = getResources().getIdentifier(name, "id", getActivity().getPackageName());
			txtLiabs[i] = (TextView) finalView.findViewById(id);
			txtLiabs[i].setTypeface(Typefaces.get(getActivity(), "BKoodkBd"));
		}
		
		count = txtExpenses.length;
		for (int i = 0; i < count; i++) {
			String name = "txt_expense_" + String.valueOf(i);
			int id = getResources().getIdentifier(name, "id", getActivity().getPackageName());
			txtExpenses[i] = (TextView) finalView.findViewById(id);
			txtExpenses[i].setTypeface(Typefaces.get(getActivity(), "BKoodkBd"));
		}
		
		count = txtIncomes.length;
		for (int i = 0; i < count; i++) {
			String name = "txt_income_" + String.valueOf(i);
			int id = getResources().getIdentifier(name, "id", getActivity().getPackageName());
			txtIncomes[i] = (TextView) finalView.findViewById(id);
			txtIncomes[i].setTypeface(Typefaces.get(getActivity(), "BKoodkBd"));
		}
		
		// Titles get a different typeface from the amounts and labels set in the loops above, and
		// they act as the section toggles.
		txtAssets[0].setTypeface(Typefaces.get(getActivity(), "BYekan"));
		txtLiabs[0].setTypeface(Typefaces.get(getActivity(), "BYekan"));
		txtExpenses[0].setTypeface(Typefaces.get(getActivity(), "BYekan"));
		txtIncomes[0].setTypeface(Typefaces.get(getActivity(), "BYekan"));
		
		txtAssets[0].setOnClickListener(this);
		txtLiabs[0].setOnClickListener(this);
		txtExpenses[0].setOnClickListener(this);
		txtIncomes[0].setOnClickListener(this);
		
		// Only titles and labels (index 3k+3) get fixed text here; units and amounts are written
		// by updateTexts.
		txtAssets[0].setText(Locale.getString(getActivity(), R.string.assets));
		txtAssets[3].setText(Locale.getString(getActivity(), R.string.total_balance));
		txtAssets[6].setText(Locale.getString(getActivity(), R.string.receivable_accounts));
		txtAssets[9].setText(Locale.getString(getActivity(), R.string.receivable_checks));
		txtLiabs[0].setText(Locale.getString(getActivity(), R.string.liabilities));
		txtLiabs[3].setText(Locale.getString(getActivity(), R.string.payable_accounts));
		txtLiabs[6].setText(Locale.getString(getActivity(), R.string.payable_checks));
		txtExpenses[0].setText(Locale.getString(getActivity(), R.string.expenses));
		txtExpenses[3].setText(Locale.getString(getActivity(), R.string.today));
		txtExpenses[6].setText(Locale.getString(getActivity(), R.string.this_week));
		txtExpenses[9].setText(Locale.getString(getActivity(), R.string.this_month));
		txtExpenses[12].setText(Locale.getString(getActivity(), R.string.this_year));
		txtIncomes[0].setText(Locale.getString(getActivity(), R.string.incomes));
		txtIncomes[3].setText(Locale.getString(getActivity(), R.string.today));
		txtIncomes[6].setText(Locale.getString(getActivity(), R.string.this_week));
		txtIncomes[9].setText(Locale.getString(getActivity(), R.string.this_month));
		txtIncomes[12].setText(Locale.getString(getActivity(), R.string.this_year));
		
		// Texts are filled before setVisibility hides sections, so hidden rows already hold
		// current values when later faded in.
		updateTexts();
		
		setVisibility();
		return finalView;
	}
	
	/**
	 * Calls checkOverview in both branches before overview is read. overview must then hold at
	 * least 13 entries, with entry n going to row n.
	 */
	private void updateTexts() {
		if (statistics == null) {
			statistics = new Statistics();
			statistics.checkOverview();
		} else
			statistics.checkOverview();
		
		// One currency unit string is shown beside every amount.
		String unit = Price.getGlobalUnit(getActivity());
		
		txtAssets[1].setText(unit);
		txtAssets[4].setText(unit);
		txtAssets[7].setText(unit);
		
		txtLiabs[1].setText(unit);
		txtLiabs[4].setText(unit);
		
		txtExpenses[1].setText(unit);
		txtExpenses[4].setText(unit);
		txtExpenses[7].setText(unit);
		txtExpenses[10].setText(unit);
		
		txtIncomes[1].setText(unit);
		txtIncomes[4].setText(unit);
		txtIncomes[7].setText(unit);
		txtIncomes[10].setText(unit);
		
		// Only the total balance (entry 0) is colored: expense color when negative, income color
		// otherwise.
		if (statistics.overview.get(0).isNegative()) {
			txtAssets[2].setTextColor(getResources().getColor(R.color.expense));
		}else {
			txtAssets[2].setTextColor(getResources().getColor(R.color.income));
		}
		
		txtAssets[2].setText(statistics.overview.get(0).getAmount());
		txtAssets[5].setText(statistics.overview.get(1).getAmount());
		txtAssets[8].setText(statistics.overview.get(2).getAmount());
		
		txtLiabs[2].setText(statistics.overview.get(3).getAmount());
		txtLiabs[5].setText(statistics.overview.get(4).getAmount());
		
		txtExpenses[2].setText(statistics.overview.get(5).getAmount());
		txtExpenses[5].setText(statistics.overview.get(6).getAmount());
		txtExpenses[8].setText(statistics.overview.get(7).getAmount());
		txtExpenses[11].setText(statistics.overview.get(8).getAmount());
		
		txtIncomes[2].setText(statistics.overview.get(9).getAmount());
		txtIncomes[5].setText(statistics.overview.get(10).getAmount());
		txtIncomes[8].setText(statistics.overview.get(11).getAmount());
		txtIncomes[11].setText(statistics.overview.get(12).getAmount());
	}
	
	/**
	 * Fades the assets divider and rows 0-2 and flips bit 0 of the mask. Each row follows its own
	 * current visibility, so mask and views stay in step only because setVisibility set both from
	 * the same value.
	 */
	private void onAssetsTitleClick() {
		toggleView(viewLines[0]);
		for (int i = 0; i < 3; i++) {
			toggleView(rows[i]);
		}
		setToggleVisibility(1);
	}
	
	
	/**
	 * Total balance row: opens the accounts list with the "NoAction" extra set to true.
	 */
	private void onAssetBalanceClick() {
		Intent i = new Intent(getActivity(), AccountsActivity.class);
		i.putExtra("NoAction", true);
		startActivity(i);
	}
	
	/**
	 * Debtors row: an all-dates, both-signs Report handed to TransactionsActivity under the
	 * "Report" extra.
	 */
	private void onAssetDebtorsClick() {
		Report report = new Report();
		report.amountType = 0;//positive and negative
		report.dateType = 5;//all dates
		report.type = 13;//debtors only
		Intent i = new Intent(getActivity(), TransactionsActivity.class);
		i.putExtra("Report", report);
		startActivity(i);
	}
	
	/**
	 * Receivable checks row; same report as the debtors row except for type.
	 */
	private void onAssetChecksClick() {
		Report report = new Report();
		report.amountType = 0;//positive and negative
		report.dateType = 5;//all dates
		report.type = 8;//receivable checks only
		Intent i = new Intent(getActivity(), TransactionsActivity.class);
		i.putExtra("Report", report);
		startActivity(i);
	}
	
	/**
	 * Liabilities toggle: divider 1, rows 3-4, bit 1.
	 */
	private void onLiabsTitleClick() {
		toggleView(viewLines[1]);
		for (int i = 3; i < 5; i++) {
			toggleView(rows[i]);
		}
		setToggleVisibility(2);
	}
	
	/**
	 * Creditors row; differs from the other all-dates reports only in type.
	 */
	private void onLiabCreditorsClick() {
		Report report = new Report();
		report.amountType = 0;//positive and negative
		report.dateType = 5;//all dates
		report.type = 12;//creditors only
		Intent i = new Intent(getActivity(), TransactionsActivity.class);
		i.putExtra("Report", report);
		startActivity(i);
	}
	
	/**
	 * Payable checks row; same pattern as the creditors row with type 7.
	 */
	private void onLiabChecksClick() {
		Report report = new Report();
		report.amountType = 0;//positive and negative
		report.dateType = 5;//all dates
		report.type = 7;//payable checks only
		Intent i = new Intent(getActivity(), TransactionsActivity.class);
		i.putExtra("Report", report);
		startActivity(i);
	}
	
	/**
	 * Expenses toggle: divider 2, rows 5-8, bit 2.
	 */
	private void onExpensesTitleClick() {
		toggleView(viewLines[2]);
		for (int i = 5; i < 9; i++) {
			toggleView(rows[i]);
		}
		setToggleVisibility(3);
	}
	
	
	/**
	 * Public, but reached here only through onClick for rows[5]. Today's entries go to the
	 * transactions list, while the week, month and year rows go to the calendar.
	 */
	public void OnTodayExpenseClick() {
		Report report = new Report();
		report.amountType = 0;//positive and negative
		report.dateType = 0;//today
		report.type = 1;//expense
		Intent i = new Intent(getActivity(), TransactionsActivity.class);
		i.putExtra("Report", report);
		startActivity(i);
	}
	
	/**
	 * Week row: a Report carrying a CalendarInfo, with amountType and dateType left at their
	 * defaults, opened in CalendarActivity.
	 */
	public void OnThisWeekExpenseClick() {
		CalendarInfo calendar = new CalendarInfo();
		calendar.type = 0;//week
		calendar.contentType = 0;//expense
		calendar.viewType = 1;//list
		Report report = new Report();
		report.calendar = calendar;
		report.type = 1;//expense
		showCalendar(report);
	}
	
	/**
	 * Same as the week handler except calendar type 1.
	 */
	public void OnThisMonthExpenseClick() {
		CalendarInfo calendar = new CalendarInfo();
		calendar.type = 1;//month
		calendar.contentType = 0;//expense
		calendar.viewType = 1;//list
		Report report = new Report();
		report.calendar = calendar;
		report.type = 1;//expense
		showCalendar(report);
	}
	
	/**
	 * Same as the week handler except calendar type 2.
	 */
	public void OnThisYearExpenseClick() {
		CalendarInfo calendar = new CalendarInfo();
		calendar.type = 2;//year
		calendar.contentType = 0;//expense
		calendar.viewType = 1;//list
		Report report = new Report();
		report.calendar = calendar;
		report.type = 1;//expense
		showCalendar(report);
	}
	
	
	/**
	 * Incomes toggle: divider 3, rows 9-12, bit 3.
	 */
	private void onIncomesTitleClick() {
		toggleView(viewLines[3]);
		for (int i = 9; i < 13; i++) {
			toggleView(rows[i]);
		}
		setToggleVisibility(4);
	}
	
	/**
	 * Income counterpart of OnTodayExpenseClick, differing only in report type 2.
	 */
	public void OnTodayIncomeClick() {
		Report report = new Report();
		report.amountType = 0;//positive and negative
		report.dateType = 0;//today
		report.type = 2;//income
		Intent i = new Intent(getActivity(), TransactionsActivity.class);
		i.putExtra("Report", report);
		startActivity(i);
	}
	
	/**
	 * Income calendars use contentType 1 and report type 2, where expense calendars use 0 and 1.
	 */
	public void OnThisWeekIncomeClick() {
		CalendarInfo calendar = new CalendarInfo();
		calendar.type = 0;//week
		calendar.contentType = 1;//income
		calendar.viewType = 1;//list
		Report report = new Report();
		report.calendar = calendar;
		report.type = 2;//income
		showCalendar(report);
	}
	
	public void OnThisMonthIncomeClick() {
		CalendarInfo calendar = new CalendarInfo();
		calendar.type = 1;//month
		calendar.contentType = 1;//income
		calendar.viewType = 1;//list
		Report report = new Report();
		report.calendar = calendar;
		report.type = 2;//income
		showCalendar(report);
	}
	
	public void OnThisYearIncomeClick() {
		CalendarInfo calendar = new CalendarInfo();
		calendar.type = 2;//year
		calendar.contentType = 1;//income
		calendar.viewType = 1;//list
		Report report = new Report();
		report.calendar = calendar;
		report.type = 2;//income
		showCalendar(report);
	}
	

	/**
	 * Shared launcher for the six calendar rows; the Report travels under the "Report" extra, as
	 * in the transaction rows.
	 */
	private void showCalendar(Report report) {
		Intent i = new Intent(getActivity(), CalendarActivity.class);
		i.putExtra("Report", report);
		startActivity(i);
	}
	
	
	
	/**
	 * Fades a visible view from alpha 1 to 0 over 500 ms and marks it GONE only when the animation
	 * ends, so it keeps its space during the fade. A hidden view is made VISIBLE first and then
	 * faded from 0 to 1.
	 */
	private void toggleView(final View v) {
		if (v.getVisibility() == View.VISIBLE) {

			ObjectAnimator anim = new ObjectAnimator();

			anim.setDuration(500);
			anim.setPropertyName("alpha");
			anim.setTarget(v);
			anim.setFloatValues(1, 0);
			anim.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator arg0) {

				}

				@Override
				public void onAnimationRepeat(Animator arg0) {

				}

				@Override
				public void onAnimationEnd(Animator arg0) {
					v.setVisibility(View.GONE);

				}

				@Override
				public void onAnimationCancel(Animator arg0) {

				}
			});
			anim.start();

		} else {
			v.setVisibility(View.VISIBLE);
			// The view must be VISIBLE before the fade-in or the alpha change would not be seen;
			// starting at 0 matches the alpha left by a fade-out.
			ObjectAnimator.ofFloat(v, "alpha", 0, 1).setDuration(500).start();
		}
	}
	
	
	/**
	 * pos is the one-based section number, mapped to bit pos-1. Example: pos 3 gives p 4; with
	 * mVisibility 5 (assets and expenses shown) that bit is set, so it is cleared, leaving 1,
	 * which is saved at once.
	 */
	private void setToggleVisibility(int pos) {
		int p = 1 << (pos - 1);
		boolean isChecked = (mVisibility & p) == p;
		isChecked = !isChecked;
		if (isChecked)
			mVisibility |= p;
		else
			mVisibility &= ~p;
		
		SettingHelper.putInt(getActivity(), SettingHelper.OVERVIEW_VISIBILITY, mVisibility);
	}
	

	/**
	 * Hides every section whose bit is clear, without animation; sections with a set bit keep the
	 * layout's own visibility. Example: stored 5 hides liabilities (5 & 2 = 0) and incomes (5 & 8
	 * = 0).
	 */
	private void setVisibility() {
		// Defaults to 0x1 when nothing is stored, so at first only the assets section is shown.
		mVisibility = (short) SettingHelper.getInt(getActivity(), SettingHelper.OVERVIEW_VISIBILITY, 0x1);
		int pos = 1;
		int p = pos - 1;
		int c = 1 << 0;
		if ((mVisibility & c) != c) {
			viewLines[p].setVisibility(View.GONE);
	 		rows[0].setVisibility(View.GONE);
			rows[1].setVisibility(View.GONE);
			rows[2].setVisibility(View.GONE);
		}
		
		pos = 2;
		p = pos - 1;
		c = 1 << 1;
		if ((mVisibility & c) != c) {
			viewLines[p].setVisibility(View.GONE);
	 		rows[3].setVisibility(View.GONE);
			rows[4].setVisibility(View.GONE);
		}
		
		pos = 3;
		p = pos - 1;
		c = 1 << 2;
		if ((mVisibility & c) != c) {
			viewLines[p].setVisibility(View.GONE);
	 		rows[5].setVisibility(View.GONE);
			rows[6].setVisibility(View.GONE);
			rows[7].setVisibility(View.GONE);
			rows[8].setVisibility(View.GONE);
		}
		
		pos = 4;
		p = pos - 1;
		c = 1 << 3;
		if ((mVisibility & c) != c) {
			viewLines[p].setVisibility(View.GONE);
	 		rows[9].setVisibility(View.GONE);
			rows[10].setVisibility(View.GONE);
			rows[11].setVisibility(View.GONE);
			rows[12].setVisibility(View.GONE);
		}

	}
	
	
	/**
	 * Adds nothing to the saved state: statistics comes from the arguments and section visibility
	 * from SettingHelper.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
	}


	/**
	 * Matches views by identity. The four titles toggle sections and rows[n] opens the detail for
	 * item n; any other view is ignored.
	 */
	@Override
	public void onClick(View v) {
		
		if (v == txtAssets[0]) {
			onAssetsTitleClick();
		} else if (v == txtLiabs[0]) {
			onLiabsTitleClick();
		} else if (v == txtExpenses[0]) {
			onExpensesTitleClick();
		} else if (v == txtIncomes[0]) {
			onIncomesTitleClick();
		} else if (v == rows[0]) {
			onAssetBalanceClick();
		} else if (v == rows[1]) {
			onAssetDebtorsClick();
		} else if (v == rows[2]) {
			onAssetChecksClick();
		} else if (v == rows[3]) {
			onLiabCreditorsClick();
		} else if (v == rows[4]) {
			onLiabChecksClick();
		} else if (v == rows[5]) {
			OnTodayExpenseClick();
		} else if (v == rows[6]) {
			OnThisWeekExpenseClick();
		} else if (v == rows[7]) {
			OnThisMonthExpenseClick();
		} else if (v == rows[8]) {
			OnThisYearExpenseClick();
		} else if (v == rows[9]) {
			OnTodayIncomeClick();
		} else if (v == rows[10]) {
			OnThisWeekIncomeClick();
		} else if (v == rows[11]) {
			OnThisMonthIncomeClick();
		} else if (v == rows[12]) {
			OnThisYearIncomeClick();
		}
		
	}

}
