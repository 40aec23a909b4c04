/*
 * Shows a statistics summary for one account or person group: a tappable name that opens a picker,
 * a balance line, and two collapsible sections held in txtExpenses and txtIncomes, each with four
 * period rows. The Statistics object arrives in the fragment arguments, onCreateView binds widgets
 * by resource names built in loops, and updateTexts fills in the values. onClick routes taps to
 * handlers that build a Report and open either a transaction list or a calendar. Picker results
 * return through onActivityResult, which updates statistics, stores the last choice as a
 * preference and passes statistics to a MainActivity host. Which sections are expanded is kept as
 * bit flags in mVisibility and stored through SettingHelper under a key chosen by view type.
 */
package ir.pritevel.hesabdarplus.view;

import android.app.Activity;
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
import ir.pritevel.hesabdarplus.app.MainActivity;
import ir.pritevel.hesabdarplus.app.PersonsActivity;
import ir.pritevel.hesabdarplus.app.TransactionsActivity;
import ir.pritevel.hesabdarplus.content.Account;
import ir.pritevel.hesabdarplus.content.Accounts;
import ir.pritevel.hesabdarplus.content.CalendarInfo;
import ir.pritevel.hesabdarplus.content.Persons;
import ir.pritevel.hesabdarplus.content.Preference;
import ir.pritevel.hesabdarplus.content.Report;
import ir.pritevel.hesabdarplus.content.Statistics;
import ir.pritevel.hesabdarplus.database.ORMPreference;

import java.util.ArrayList;

public class StatisticFragment extends Fragment implements View.OnClickListener {
    /**
     * Eight clickable rows bound from ids row_0..row_7; indices 0-3 form the first section and 4-7
     * the second, as onClick and the toggle methods show.
     */
    private LinearLayout[] rows;
    /**
     * Two separators bound from ids line_1 and line_2; index 0 goes with the first section and
     * index 1 with the second.
     */
    private View[] viewLines;
    private Statistics statistics;
    TextView txtAccountName, txtBalanceTitle, txtBalanceColon, txtBalanceAmount;
    /**
     * Thirteen cells per section: index 0 is the title, and each period then takes three cells
     * (unit, amount, label), so today is 1-3, week 4-6, month 7-9 and year 10-12.
     */
    private TextView[] txtExpenses, txtIncomes;
    private View mainPageView;
    /**
     * Bit flags for the expanded sections: value 1 is the first section and value 2 the second; a
     * set bit means shown.
     */
    private short mVisibility;

    /**
     * The instance is retained, so fields survive rotation, but onCreateView still runs again and
     * rebuilds every array and view reference.
     */
    public StatisticFragment() {
        super();
        //Retain the fragment instances after screen rotation
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The array sizes must match the ids the layout defines, since each loop below looks up
        // one id per slot.
        rows = new LinearLayout[8];
        viewLines = new View[2];
        txtExpenses = new TextView[13];
        txtIncomes = new TextView[13];
        // getArguments() must be non-null here; the value under "Statistics" is read before any
        // view is bound.
        this.statistics = (Statistics) getArguments().getSerializable("Statistics");

        mainPageView = inflater.inflate(R.layout.statistic_fragment, null);
        mainPageView.setBackgroundResource(R.drawable.pattern_paper_bitmap);

        txtAccountName = (TextView) mainPageView.findViewById(R.id.txt_account_name);
        txtAccountName.setTypeface(Typefaces.get(getActivity(), "BYekan"));
        txtAccountName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // View type 1 opens the account picker with request code 0 and view type 2 opens
                // the persons picker with request code 1; onActivityResult tells the results apart
                // by these codes. Any other view type makes the tap do nothing.
                if (statistics.getViewType() == 1) {
                    Intent i = new Intent(getActivity(), AccountsActivity.class);
                    i.putExtra("WithRoot", true);
                    startActivityForResult(i, 0);
                } else if (statistics.getViewType() == 2) {
                    Intent i = new Intent(getActivity(), PersonsActivity.class);
                    i.putExtra("WithRoot", true);
                    startActivityForResult(i, 1);
                }
            }
        });

        txtBalanceTitle = (TextView) mainPageView
                .findViewById(R.id.txt_balance_title);
        txtBalanceColon = (TextView) mainPageView
                .findViewById(R.id.txt_balance_colon);
        txtBalanceAmount = (TextView) mainPageView
                .findViewById(R.id.txt_balance_amount);
        txtBalanceTitle.setTypeface(Typefaces.get(getActivity(), "BYekan"));
        txtBalanceColon.setTypeface(Typefaces.get(getActivity(), "BYekan"));
        txtBalanceAmount.setTypeface(Typefaces.get(getActivity(), "BYekan"));

        // getIdentifier turns "row_0".."row_7" into ids at run time, so the layout must define
        // every one of them for the listener call below to have a view.
        int count = rows.length;
        for (int i = 0; i < count; i++) {
            String name = "row_" + String.valueOf(i);
            int id = getResources().getIdentifier(name, "id",
                    getActivity().getPackageName());
            rows[i] = (LinearLayout) mainPageView.findViewById(id);
            rows[i].setOnClickListener(this);
        }

        count = viewLines.length;
        for (int i = 0; i < count; i++) {
            // Separator ids are numbered from 1, so slot i maps to line_(i+1).
            String name = "line_" + String.valueOf(i + 1);
            int id = getResources().getIdentifier(name, "id",
                    getActivity().getPackageName());
            viewLines[i] = mainPageView.findViewById(id);
        }

        count = txtExpenses.length;
        for (int i = 0; i < count; i++) {
            String name = "txt_expense_" + String.valueOf(i);
            int id = getResources().getIdentifier(name, "id",
                    getActivity().getPackageName());
            txtExpenses[i] = (TextView) mainPageView.findViewById(id);
            // Every cell first gets the number font; the two titles are switched to the other font
            // after the loop.
            txtExpenses[i].setTypeface(Typefaces.get(getActivity(), "BKoodkBd"));
        }

        count = txtIncomes.length;
        for (int i = 0; i < count; i++) {
            String name = "txt_income_" + String.valueOf(i);
            int id = getResources().getIdentifier(name, "id",
                    getActivity().getPackageName());
            txtIncomes[i] = (TextView) mainPageView.findViewById(id);
            txtIncomes[i].setTypeface(Typefaces.get(getActivity(), "BKoodkBd"));
        }

        txtExpenses[0].setTypeface(Typefaces.get(getActivity(), "BYekan"));
        txtIncomes[0].setTypeface(Typefaces.get(getActivity(), "BYekan"));
        // Only the two title cells take taps themselves; the period cells are reached through
        // their enclosing rows.
        txtExpenses[0].setOnClickListener(this);
        txtIncomes[0].setOnClickListener(this);

        // Argument 0 asks for the first section's title and 1 for the second's; the fixed period
        // labels fill cells 3, 6, 9 and 12.
        txtExpenses[0].setText(statistics.getStatsContentTitle(getActivity(), 0));
        txtExpenses[3].setText(Locale.getString(getActivity(), R.string.today));
        txtExpenses[6].setText(Locale.getString(getActivity(), R.string.this_week));
        txtExpenses[9].setText(Locale.getString(getActivity(), R.string.this_month));
        txtExpenses[12].setText(Locale.getString(getActivity(), R.string.this_year));

        txtIncomes[0].setText(statistics.getStatsContentTitle(getActivity(), 1));
        txtIncomes[3].setText(Locale.getString(getActivity(), R.string.today));
        txtIncomes[6].setText(Locale.getString(getActivity(), R.string.this_week));
        txtIncomes[9].setText(Locale.getString(getActivity(), R.string.this_month));
        txtIncomes[12].setText(Locale.getString(getActivity(), R.string.this_year));

        // These labels are set once here, while updateTexts rewrites only the values that change,
        // so setStatistics can refresh without touching them.
        updateTexts();
        setVisibility();

        return mainPageView;
    }

    /**
     * Recomputes statistics through checkStatistics and then writes the name, balance, units and
     * amounts into the views; onCreateView and setStatistics both call it.
     */
    private void updateTexts() {
        // With no Statistics object a default one is created, so the later reads have something to
        // work on.
        if (statistics == null) {
            statistics = new Statistics();
            statistics.checkStatistics();
        } else
            statistics.checkStatistics();
        txtAccountName.setText(Locale.getString(statistics.getName(getActivity())));
        txtAccountName.setTextColor(getResources().getColor(statistics.getNameColor()));
        String balTitle = statistics.getBalanceTitle(getActivity());
        // A null balance title hides both the title and its colon, and leaves only the amount
        // showing.
        if (balTitle != null) {
            txtBalanceTitle.setText(balTitle);
            txtBalanceTitle.setVisibility(View.VISIBLE);
            txtBalanceColon.setVisibility(View.VISIBLE);
        } else {
            txtBalanceTitle.setVisibility(View.GONE);
            txtBalanceColon.setVisibility(View.GONE);
        }
        txtBalanceAmount.setText(statistics.getBalance().getAmount());
        txtBalanceAmount.setTextColor(getResources().getColor(
                statistics.getBalanceColorRes()));

        // The same global unit goes into the unit cell of all eight period slots.
        String unit = Price.getGlobalUnit(getActivity());
        txtExpenses[1].setText(unit);
        txtExpenses[4].setText(unit);
        txtExpenses[7].setText(unit);
        txtExpenses[10].setText(unit);
        txtIncomes[1].setText(unit);
        txtIncomes[4].setText(unit);
        txtIncomes[7].setText(unit);
        txtIncomes[10].setText(unit);

        // stats1 entries 0..3 fill the amount cells for today, week, month and year in order, so
        // the list must hold at least four entries; stats2 does the same for the second section.
        txtExpenses[2].setText(statistics.stats1.get(0).getAmount());
        txtExpenses[5].setText(statistics.stats1.get(1).getAmount());
        txtExpenses[8].setText(statistics.stats1.get(2).getAmount());
        txtExpenses[11].setText(statistics.stats1.get(3).getAmount());

        txtIncomes[2].setText(statistics.stats2.get(0).getAmount());
        txtIncomes[5].setText(statistics.stats2.get(1).getAmount());
        txtIncomes[8].setText(statistics.stats2.get(2).getAmount());
        txtIncomes[11].setText(statistics.stats2.get(3).getAmount());
    }

    /**
     * Replaces the data and refreshes the views. It writes straight into the bound TextViews, so
     * it is only valid after onCreateView has run.
     */
    public void setStatistics(Statistics stats) {
        this.statistics = stats;
        updateTexts();
    }

    /**
     * Fades the first separator and rows 0-3 in or out, then flips and stores bit value 1.
     */
    private void onExpensesTitleClick() {
        toggleView(viewLines[0]);
        int count = 4;
        for (int i = 0; i < count; i++)
            toggleView(rows[i]);
        setToggleVisibility(1);
    }

    /**
     * Today taps open TransactionsActivity directly with amountType and dateType 0. The week,
     * month and year taps go through CalendarActivity instead, with CalendarInfo.type 0, 1 and 2.
     */
    public void OnTodayExpenseClick() {
        Report report = new Report();
        report.amountType = 0;
        report.dateType = 0;
        // Index 0 selects the first section's report type; the income handlers pass 1.
        report.type = statistics.getStatsReportType(0);
        report.viewType = statistics.getReportViewType();

        addAccountPersonTo(report);
        Intent i = new Intent(getActivity(), TransactionsActivity.class);
        i.putExtra("Report", report);
        startActivity(i);
    }

    public void OnThisWeekExpenseClick() {

        // Calendar type 0 is used by both week handlers; the month handlers use 1 and the year
        // handlers use 2, and all of them set viewType 1.
        CalendarInfo calendar = new CalendarInfo();
        calendar.type = 0;
        calendar.contentType = statistics.getStatsContentType(0);
        calendar.viewType = 1;

        Report report = new Report();
        report.viewType = statistics.getReportViewType();
        report.calendar = calendar;
        report.type = statistics.getStatsReportType(0);

        addAccountPersonTo(report);
        showCalendar(report);
    }

    public void OnThisMonthExpenseClick() {

        CalendarInfo calendar = new CalendarInfo();
        calendar.type = 1;
        calendar.contentType = statistics.getStatsContentType(0);
        calendar.viewType = 1;

        Report report = new Report();
        report.viewType = statistics.getReportViewType();
        report.calendar = calendar;
        report.type = statistics.getStatsReportType(0);

        addAccountPersonTo(report);
        showCalendar(report);
    }

    public void OnThisYearExpenseClick() {

        CalendarInfo calendar = new CalendarInfo();
        calendar.type = 2;
        calendar.contentType = statistics.getStatsContentType(0);
        calendar.viewType = 1;

        Report report = new Report();
        report.viewType = statistics.getReportViewType();
        report.calendar = calendar;
        report.type = statistics.getStatsReportType(0);

        addAccountPersonTo(report);
        showCalendar(report);
    }

    /**
     * Same as the first-section toggle, but for separator 1 and rows 4-7, with bit value 2.
     */
    private void onIncomesTitleClick() {
        toggleView(viewLines[1]);
        int count = 8;
        for (int i = 4; i < count; i++)
            toggleView(rows[i]);
        setToggleVisibility(2);

    }

    /**
     * Mirrors the first-section today handler, but passes index 1 for the report type.
     */
    public void OnTodayIncomeClick() {
        Report report = new Report();
        report.viewType = statistics.getReportViewType();
        report.amountType = 0;
        report.dateType = 0;
        report.type = statistics.getStatsReportType(1);

        addAccountPersonTo(report);
        Intent i = new Intent(getActivity(), TransactionsActivity.class);
        i.putExtra("Report", report);
        startActivity(i);
    }

    public void OnThisWeekIncomeClick() {

        CalendarInfo calendar = new CalendarInfo();
        calendar.type = 0;
        calendar.contentType = statistics.getStatsContentType(1);
        calendar.viewType = 1;

        Report report = new Report();
        report.viewType = statistics.getReportViewType();
        report.calendar = calendar;
        report.type = statistics.getStatsReportType(1);

        addAccountPersonTo(report);
        showCalendar(report);
    }

    public void OnThisMonthIncomeClick() {

        CalendarInfo calendar = new CalendarInfo();
        calendar.type = 1;
        calendar.contentType = statistics.getStatsContentType(1);
        calendar.viewType = 1;

        Report report = new Report();
        report.viewType = statistics.getReportViewType();
        report.calendar = calendar;
        report.type = statistics.getStatsReportType(1);

        addAccountPersonTo(report);
        showCalendar(report);
    }

    public void OnThisYearIncomeClick() {

        CalendarInfo calendar = new CalendarInfo();
        calendar.type = 2;
        calendar.contentType = statistics.getStatsContentType(1);
        calendar.viewType = 1;

        Report report = new Report();
        report.viewType = statistics.getReportViewType();
        report.calendar = calendar;
        report.type = statistics.getStatsReportType(1);

        addAccountPersonTo(report);
        showCalendar(report);
    }

    /**
     * Scopes the report. In the accounts view the single current account is wrapped in an Accounts
     * list, with checkAll(false) for the all-account entry and checkAll(true) otherwise. In the
     * persons view the persons reference is shared as is. Any other view type leaves the report
     * unscoped.
     */
    private void addAccountPersonTo(Report report) {
        if (statistics.viewType == Statistics.STATISTICS_VIEW_ACCOUNTS) {
            ArrayList<Account> accs = new ArrayList<Account>();
            accs.add(statistics.account);
            report.accounts = new Accounts(accs);
            if (statistics.account.isAllAccount())
                report.accounts.checkAll(false);
            else
                report.accounts.checkAll(true);
        } else if (statistics.viewType == Statistics.STATISTICS_VIEW_PERSONS) {
            report.persons = statistics.persons;
        }
    }

    /**
     * Week, month and year drill-downs all pass through here, with the report under the "Report"
     * extra.
     */
    private void showCalendar(Report report) {
        Intent i = new Intent(getActivity(), CalendarActivity.class);
        i.putExtra("Report", report);
        startActivity(i);
    }

    /**
     * Stores the chosen account on statistics and saves its id as "pref_last_account_seen". It
     * does not refresh the views; onActivityResult hands statistics to the host for that.
     */
    private void setAccount(Account account) {
        statistics.account = account;

        Preference pref = new Preference();
        pref.setName("pref_last_account_seen");
        pref.setValue(String.valueOf(account.getId()));
        ORMPreference orm = new ORMPreference(getActivity().getApplicationContext(), null, pref);
        orm.update();

    }

    private void setPersons(Persons persons) {
        statistics.persons = persons;

        // A group with a positive id is remembered by its group id. Otherwise the group preference
        // is set to 0 and the first person's id is saved, so persons must hold at least one entry
        // in that case.
        if (persons.getGroup() != null && persons.getGroup().getId() > 0) {
            Preference pref = new Preference();
            pref.setName("pref_last_statistics_person_group_seen");
            pref.setValue(String.valueOf(persons.getGroup().getId()));
            ORMPreference orm = new ORMPreference(getActivity().getApplicationContext(), null, pref);
            orm.update();
        } else {
            Preference pref = new Preference();
            pref.setName("pref_last_statistics_person_group_seen");
            pref.setValue(String.valueOf(0));
            ORMPreference orm = new ORMPreference(getActivity().getApplicationContext(), null, pref);
            orm.update();

            Preference pref1 = new Preference();
            pref1.setName("pref_last_person_seen");
            pref1.setValue(String.valueOf(persons.get(0).getId()));
            ORMPreference orm1 = new ORMPreference(getActivity().getApplicationContext(), null, pref1);
            orm1.update();
        }
    }

    /**
     * Handles the two picker request codes. Results other than RESULT_OK are ignored, and a
     * successful result must carry "Account" or "Persons" in its extras.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                Account account = (Account) data.getExtras().getSerializable(
                        "Account");
                setAccount(account);

                // Only a MainActivity host gets the updated statistics. With any other host the
                // change stays on this fragment and in preferences, and the views are not redrawn
                // here.
                if (getActivity() instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    mainActivity.setStatistics(statistics);
                }
            }
        } else if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                Persons persons = (Persons) data.getExtras().getSerializable("Persons");
                setPersons(persons);

                if (getActivity() instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    mainActivity.setStatistics(statistics);
                }
            }
        }
    }

    /**
     * A visible view fades its alpha from 1 to 0 over 500 ms and becomes GONE only when the
     * animation ends. Any other state (GONE or INVISIBLE) is made VISIBLE first and faded in from
     * 0. The check reads the state at the moment of the call.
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
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    v.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
            anim.start();
        } else {
            v.setVisibility(View.VISIBLE);
            ObjectAnimator.ofFloat(v, "alpha", 0, 1).setDuration(500).start();
        }
    }

    /**
     * Index 1 maps to bit value 1 and index 2 to value 2. Example: with mVisibility 3 and index 2,
     * 3 & 2 equals 2, so the state becomes false and 3 & ~2 leaves 1. The result is stored only
     * for view types 1 and 2.
     */
    private void setToggleVisibility(int index) {

        int indexValue = 1 << (index - 1);
        boolean state = (mVisibility & indexValue) == indexValue;
        state = !state;
        if (state)
            mVisibility |= indexValue;
        else
            mVisibility &= ~indexValue;

        if (statistics.getViewType() == 1)
            SettingHelper.putInt(getActivity(), SettingHelper.ACCOUNT_VISIBILITY, mVisibility);
        else if (statistics.getViewType() == 2)
            SettingHelper.putInt(getActivity(), SettingHelper.PERSON_VISIBILITY, mVisibility);
    }

    /**
     * A missing setting returns -1, which cast to short sets every bit, so both sections start
     * expanded. For a view type other than 1 or 2, mVisibility keeps its current value, which is 0
     * on a new instance and hides both sections.
     */
    private void setVisibility() {

        if (statistics.getViewType() == 1)
            mVisibility = (short) SettingHelper.getInt(getActivity(), SettingHelper.ACCOUNT_VISIBILITY, -1);
        else if (statistics.getViewType() == 2)
            mVisibility = (short) SettingHelper.getInt(getActivity(), SettingHelper.PERSON_VISIBILITY, -1);

        int index = 1;
        int indexValue = 1 << (index - 1);
        // This only hides views; shown sections rely on the layout's default visibility.
        if ((mVisibility & indexValue) != indexValue) {
            viewLines[0].setVisibility(View.GONE);
            rows[0].setVisibility(View.GONE);
            rows[1].setVisibility(View.GONE);
            rows[2].setVisibility(View.GONE);
            rows[3].setVisibility(View.GONE);
        }

        index = 2;
        indexValue = 1 << (index - 1);
        if ((mVisibility & indexValue) != indexValue) {
            viewLines[1].setVisibility(View.GONE);
            rows[4].setVisibility(View.GONE);
            rows[5].setVisibility(View.GONE);
            rows[6].setVisibility(View.GONE);
            rows[7].setVisibility(View.GONE);
        }
    }

    /**
     * Adds nothing to the saved state; the fragment is retained instead.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Dispatches by view identity; the title cells and all eight rows were registered with this
     * listener in onCreateView.
     */
    @Override
    public void onClick(View v) {
        if (v == txtExpenses[0])
            onExpensesTitleClick();
        else if (v == txtIncomes[0])
            onIncomesTitleClick();
        else if (v == rows[0])
            OnTodayExpenseClick();
        else if (v == rows[1])
            OnThisWeekExpenseClick();
        else if (v == rows[2])
            OnThisMonthExpenseClick();
        else if (v == rows[3])
            OnThisYearExpenseClick();
        else if (v == rows[4])
            OnTodayIncomeClick();
        else if (v == rows[5])
            OnThisWeekIncomeClick();
        else if (v == rows[6])
            OnThisMonthIncomeClick();
        else if (v == rows[7])
            OnThisYearIncomeClick();

    }
}
