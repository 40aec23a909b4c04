/*
 * Builds the item layout, initial values and display settings of the data-entry screens for
 * transactions, checks, persons, accounts and reports. makeForm reads the edited object from the
 * incoming intent and picks a layout by form type, by transaction type, and by whether the app
 * runs in simple mode. Each layout method fills the same Form instance and also writes each item's
 * raw value back into that intent under keys "0", "1", … that match the item indices. Per-item
 * lists such as visibility, enabled and batch flags are filled to one entry per item before any
 * index is set. The static setFormState then shows or hides report items as list selections
 * change, using label arrays that createReportForm stores on the form.
 */
package ir.pritevel.hesabdarplus.content;

import android.content.Context;
import android.content.Intent;

import ir.pritevel.hesabdarplus.Const;
import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.Price;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.Utils;

import java.util.ArrayList;

/**
 * Stateful builder: makeForm stores the context, intent and form in fields that every private
 * create method reads, so one instance should finish one makeForm call before starting another.
 */
public class FormBuilder {

    /**
     * Context used for localized labels, month names and the global price unit; replaced on every
     * makeForm call.
     */
    private Context context;
    /**
     * The form being filled. makeForm creates it, and every create method adds to this same object
     * and returns it.
     */
    private Form form;
    /**
     * Set by makeForm. It is read for the edited object and then receives one extra per form item,
     * keyed by the item's index as a string.
     */
    private Intent data; //passed intent to a form-activity

    /**
     * Needs no setup; all state arrives through makeForm.
     */
    public FormBuilder() {

    }

    /**
     * Creates the form, records type and mode before any create method runs (they read getMode for
     * the title), then dispatches on formType. For a new transaction it dispatches again on the
     * transaction's type, and for expense, income, debit and credit also on Const.hesabdarMode.
     * The returned form is the one built here. A formType or transaction type with no case returns
     * it with no items.
     */
    public Form makeForm(Context context, int formType, int formMode, Intent data) {

        this.data = data;
        this.context = context;

        // Must be created before the switch, because each create method adds items to this field
        // rather than building its own form.
        form = new Form(context);
        form.setType(formType);
        form.setMode(formMode);

        switch (formType) {

            case Form.FORM_NEW_TRANSACTION:
                // The edited object travels as a Serializable extra under the class name, here
                // "Transaction". The cast requires the caller to have stored a Transaction under
                // that key. A missing extra gives null, and the switch on t.type then fails.
                Transaction t = (Transaction) data.getExtras().getSerializable("Transaction");

                // Read once here so the simple or full choice is the same for every transaction
                // branch below.
                int appMode = Const.hesabdarMode;

                switch (t.type) {

                    case Transaction.TRANSACTION_EXPENSE:
                        if (appMode == Const.HESABDAR_SIMPLE_MODE) {
                            // The create method returns this.form itself, so the assignment keeps
                            // the same object. It also covers a create method that returns a
                            // different one.
                            form = createSimpleExpenseForm(t);
                        } else {
                            form = createExpenseForm(t);
                        }
                        break;

                    case Transaction.TRANSACTION_INCOME:
                        if (appMode == Const.HESABDAR_SIMPLE_MODE) {
                            form = createSimpleIncomeForm(t);
                        } else {
                            form = createIncomeForm(t);
                        }
                        break;

                    // Outgoing and incoming transfers share one layout. The direction is not shown
                    // on the form, which lists the from-account and to-account separately.
                    case Transaction.TRANSACTION_TRANSFER_OUT:
                    case Transaction.TRANSACTION_TRANSFER_IN:
                        form = createTransferForm(t);
                        break;

                    case Transaction.TRANSACTION_DEBIT:
                        if (appMode == Const.HESABDAR_SIMPLE_MODE) {
                            form = createSimpleDebitForm(t);
                        } else {
                            form = createDebitForm(t);
                        }
                        break;

                    case Transaction.TRANSACTION_CREDIT:
                        if (appMode == Const.HESABDAR_SIMPLE_MODE) {
                            form = createSimpleCreditForm(t);
                        } else {
                            form = createCreditForm(t);
                        }
                        break;

                    // Pay and payback have no simple-mode variant and are built the same way in
                    // both modes.
                    case Transaction.TRANSACTION_PAY:
                        form = createPayForm(t);
                        break;


                    case Transaction.TRANSACTION_PAYBACK:
                        form = createPaybackForm(t);
                        break;

                }
                break;

            case Form.FORM_NEW_CHECK:
                // Checks use the key "Check". createCheckForm reads the check's type to pick
                // hidden items, title and color.
                Check check = (Check) data.getExtras().getSerializable("Check");
                form = createCheckForm(check);
                break;

            case Form.FORM_NEW_PERSON:
                // Persons use the key "Person". The layout does not depend on the app mode.
                Person person = (Person) data.getExtras().getSerializable("Person");
                form = createPersonForm(person);
                break;

            case Form.FORM_NEW_ACCOUNT:
                // Accounts use the key "Account". The form has only a name, a description and an
                // initial balance.
                Account account = (Account) data.getExtras().getSerializable("Account");
                form = createAccountForm(account);
                break;

            case Form.FORM_NEW_REPORT:
                // Reports use the key "Report". createReportForm also calls setFormState so that
                // the first visible items match the report's saved selections.
                Report report = (Report) data.getExtras().getSerializable("Report");
                form = createReportForm(report);
                break;
        }

        // For form types other than the five handled, this is the bare form with only type and
        // mode set.
        return form;
    }


    /**
     * Full-mode expense: amount withdrawn, account, checks total, amount owed to a creditor, the
     * creditor, category, date and description. Index order 0 to 7 is shared by addItem, the
     * intent keys and setValue, so a new item must be inserted at the same position in all three.
     */
    private Form createExpenseForm(Transaction t) {

        // Order of addItem calls fixes each item's index. Every later setValue, putExtra and state
        // index below assumes this order.
        form.addItem(Locale.getString(context, R.string.withdrawal), Form.FORM_ITEM_PRICE);
        form.addItem(Locale.getString(context, R.string.account), Form.FORM_ITEM_ACCOUNT);
        form.addItem(Locale.getString(context, R.string.checks), Form.FORM_ITEM_CHECK);
        form.addItem(Locale.getString(context, R.string.creditor_amount), Form.FORM_ITEM_PRICE);
        form.addItem(Locale.getString(context, R.string.creditor), Form.FORM_ITEM_PERSON);
        form.addItem(Locale.getString(context, R.string.category), Form.FORM_ITEM_CATEGORY);
        form.addItem(Locale.getString(context, R.string.date), Form.FORM_ITEM_DATE);
        form.addItem(Locale.getString(context, R.string.description), Form.FORM_ITEM_DESCRIPTION);


        /****** passes items data to a form-activity using intent ******/

        data.putExtra(String.valueOf(0), t.amount1);
        // Extras carry the raw objects, not display strings, so the receiving activity gets the
        // Account, Person or Price behind each index. Nulls are stored as they are.
        data.putExtra(String.valueOf(1), t.account);
        data.putExtra(String.valueOf(2), t.checks);
        data.putExtra(String.valueOf(3), t.amount2);
        data.putExtra(String.valueOf(4), t.person);
        data.putExtra(String.valueOf(5), t.category);
        data.putExtra(String.valueOf(6), t.date);
        data.putExtra(String.valueOf(7), t.description);

        /*****************************************************************************/

        form.setValue(0, Price.getGlobalUnit(context), t.amount1.getAmount());

        // A null account is shown through a one-element array holding null instead of a name. The
        // same pattern is used for every optional item in this class.
        if (t.account == null) {
            form.setValue(1, new String[1]);
        } else form.setValue(1, t.account.getName());

        //for creditors and debtors payment by check
        if (t.checks != null) {
            // Check value priority: an attached check list wins and shows its total. Otherwise a
            // non-null, non-zero stored checks amount is shown. Otherwise the item gets the null
            // entry. So a stored amount of zero shows as empty, not as 0.
            form.setValue(2, Price.getGlobalUnit(context), t.checks.getTotalPrice().getAmount());
        } else if (t.getChecksAmount() != null && !t.getChecksAmount().isZero()) {
            form.setValue(2, Price.getGlobalUnit(context), t.getChecksAmount().getAmount());
        } else {
            form.setValue(2, new String[1]);
        }

        // amount2 is shown with no null check, so the transaction must carry a Price here even
        // when nobody is owed anything.
        form.setValue(3, Price.getGlobalUnit(context), t.amount2.getAmount());

        if (t.person == null) {
            form.setValue(4, new String[1]);
        } else form.setValue(4, t.person.getName());

        if (t.category == null) {
            form.setValue(5, new String[1]);
        } else form.setValue(5, t.category.toString());


        // Date items take three strings: year, localized month name and day of month. t.date must
        // be non-null.
        form.setValue(6, String.valueOf(t.date.getYear()), String.valueOf(t.date.getMonthName(context)), String.valueOf(t.date.getDayOfMonth()));
        form.setValue(7, t.description);

        // One state entry per added item, here 8. The loop appends to lists that start empty, so
        // set(index) calls on them are only valid after it.
        int count = form.getSize();

        //initiate all items states as true
        for (int i = 0; i < count; i++) {

            // Every item starts visible and not in batch mode. This form adds no enabled-state
            // entries.
            form.getItemStates().add(true);
            form.getBatchModeItems().add(false);

        }

        // for simplicity
        if (Const.hesabdarMode == Const.HESABDAR_SIMPLE_MODE) {
            // In simple mode the checks, creditor amount and creditor items (indices 2 to 4) are
            // hidden. Their values and extras above are still filled.
            form.getItemStates().set(2, false);
            form.getItemStates().set(3, false);
            form.getItemStates().set(4, false);
        }

        //set title of the form
        if (form.getMode() == Form.FORM_MODE_NEW) {
            // The title depends on the mode stored by makeForm. Any mode other than new or update
            // leaves the title unset.
            form.setTitle(Locale.getString(context, R.string.new_expense));
        } else if (form.getMode() == Form.FORM_MODE_UPDATE) {
            form.setTitle(Locale.getString(context, R.string.edit_expense));
        }

        // Expense layouts share this icon and the expense color. Income layouts use their own
        // pair.
        form.setIconRes(R.drawable.ic_action_expense_form);
        form.setColorRes(R.color.expense);

        return form;
    }

    /**
     * Full-mode income: same eight indices and rules as the expense layout, with deposit, debtor
     * amount and debtor labels, income title, icon and color. Index 3 shows amount2 and index 4
     * the debtor.
     */
    private Form createIncomeForm(Transaction t) {

        form.addItem(Locale.getString(context, R.string.deposit), Form.FORM_ITEM_PRICE);
        form.addItem(Locale.getString(context, R.string.account), Form.FORM_ITEM_ACCOUNT);
        form.addItem(Locale.getString(context, R.string.checks), Form.FORM_ITEM_CHECK);
        form.addItem(Locale.getString(context, R.string.debtor_amount), Form.FORM_ITEM_PRICE);
        form.addItem(Locale.getString(context, R.string.debtor), Form.FORM_ITEM_PERSON);
        form.addItem(Locale.getString(context, R.string.category), Form.FORM_ITEM_CATEGORY);
        form.addItem(Locale.getString(context, R.string.date), Form.FORM_ITEM_DATE);
        form.addItem(Locale.getString(context, R.string.description), Form.FORM_ITEM_DESCRIPTION);


        /****** passes items data to a form-activity using intent ******/

        data.putExtra(String.valueOf(0), t.amount1);
        data.putExtra(String.valueOf(1), t.account);
        data.putExtra(String.valueOf(2), t.checks);
        data.putExtra(String.valueOf(3), t.amount2);
        data.putExtra(String.valueOf(4), t.person);
        data.putExtra(String.valueOf(5), t.category);
        data.putExtra(String.valueOf(6), t.date);
        data.putExtra(String.valueOf(7), t.description);

        /*****************************************************************************/

        form.setValue(0, Price.getGlobalUnit(context), t.amount1.getAmount());

        // Null account is shown through the single-null array, as in the expense layout.
        if (t.account == null) {
            form.setValue(1, new String[1]);
        } else form.setValue(1, t.account.getName());

        //for creditors and debtors payment by checks
        if (t.checks != null) {
            // Same check priority as the expense form: attached check list total, then a non-zero
            // stored checks amount, then empty.
            form.setValue(2, Price.getGlobalUnit(context), t.checks.getTotalPrice().getAmount());
        } else if (t.getChecksAmount() != null && !t.getChecksAmount().isZero()) {
            form.setValue(2, Price.getGlobalUnit(context), t.getChecksAmount().getAmount());
        } else {
            form.setValue(2, new String[1]);
        }

        // Unguarded like the expense form, so amount2 must not be null.
        form.setValue(3, Price.getGlobalUnit(context), t.amount2.getAmount());

        if (t.person == null) {
            form.setValue(4, new String[1]);
        } else form.setValue(4, t.person.getName());

        if (t.category == null) {
            form.setValue(5, new String[1]);
        } else form.setValue(5, t.category.toString());


        form.setValue(6, String.valueOf(t.date.getYear()), String.valueOf(t.date.getMonthName(context)), String.valueOf(t.date.getDayOfMonth()));
        form.setValue(7, t.description);

        int count = form.getSize();

        //initiate all items states as true
        for (int i = 0; i < count; i++) {

            form.getItemStates().add(true);
            form.getBatchModeItems().add(false);

        }

        // for simplicity
        if (Const.hesabdarMode == Const.HESABDAR_SIMPLE_MODE) {
            // Checks, debtor amount and debtor are hidden in simple mode, with their extras still
            // set.
            form.getItemStates().set(2, false);
            form.getItemStates().set(3, false);
            form.getItemStates().set(4, false);
        }

        //set title of the form
        if (form.getMode() == Form.FORM_MODE_NEW) {
            form.setTitle(Locale.getString(context, R.string.new_income));
        } else if (form.getMode() == Form.FORM_MODE_UPDATE) {
            form.setTitle(Locale.getString(context, R.string.edit_income));
        }

        form.setIconRes(R.drawable.ic_action_income_form);
        form.setColorRes(R.color.income);

        return form;
    }

    /**
     * Simple-mode expense: amount, account, category, date and description only. Indices 0 to 4
     * here differ from the full layout, so category sits at 2 and date at 3.
     */
    private Form createSimpleExpenseForm(Transaction t) {

        form.addItem(Locale.getString(context, R.string.amount), Form.FORM_ITEM_PRICE);
        form.addItem(Locale.getString(context, R.string.account), Form.FORM_ITEM_ACCOUNT);
        form.addItem(Locale.getString(context, R.string.category), Form.FORM_ITEM_CATEGORY);
        form.addItem(Locale.getString(context, R.string.date), Form.FORM_ITEM_DATE);
        form.addItem(Locale.getString(context, R.string.description), Form.FORM_ITEM_DESCRIPTION);


        /****** passes items data to a form-activity using intent ******/

        data.putExtra(String.valueOf(0), t.amount1);
        // Keys follow this shorter layout. "2" now carries the category, not checks, so the reader
        // of these extras must know which layout was built.
        data.putExtra(String.valueOf(1), t.account);
        data.putExtra(String.valueOf(2), t.category);
        data.putExtra(String.valueOf(3), t.date);
        data.putExtra(String.valueOf(4), t.description);

        /*****************************************************************************/

        form.setValue(0, Price.getGlobalUnit(context), t.amount1.getAmount());

        // Optional account and category both fall back to the single-null array.
        if (t.account == null) {
            form.setValue(1, new String[1]);
        } else form.setValue(1, t.account.getName());

        if (t.category == null) {
            form.setValue(2, new String[1]);
        } else form.setValue(2, t.category.toString());

        // The date is split into year, month name and day, as in the other transaction layouts.
        form.setValue(3, String.valueOf(t.date.getYear()), String.valueOf(t.date.getMonthName(context)), String.valueOf(t.date.getDayOfMonth()));
        form.setValue(4, t.description);

        int count = form.getSize();

        //initiate all items states as true
        for (int i = 0; i < count; i++) {

            // Five items give five visible, non-batch entries. Nothing is hidden afterwards
            // because this layout has no person or check items.
            form.getItemStates().add(true);
            form.getBatchModeItems().add(false);

        }


        //set title of the form
        if (form.getMode() == Form.FORM_MODE_NEW) {
            // Simple and full expense forms share titles, icon and color, so the screen looks the
            // same in both modes.
            form.setTitle(Locale.getString(context, R.string.new_expense));
        } else if (form.getMode() == Form.FORM_MODE_UPDATE) {
            form.setTitle(Locale.getString(context, R.string.edit_expense));
        }

        form.setIconRes(R.drawable.ic_action_expense_form);
        form.setColorRes(R.color.expense);

        return form;
    }

    /**
     * Simple-mode income: same five items and indices as the simple expense layout, with income
     * title, icon and color.
     */
    private Form createSimpleIncomeForm(Transaction t) {

        form.addItem(Locale.getString(context, R.string.amount), Form.FORM_ITEM_PRICE);
        form.addItem(Locale.getString(context, R.string.account), Form.FORM_ITEM_ACCOUNT);
        form.addItem(Locale.getString(context, R.string.category), Form.FORM_ITEM_CATEGORY);
        form.addItem(Locale.getString(context, R.string.date), Form.FORM_ITEM_DATE);
        form.addItem(Locale.getString(context, R.string.description), Form.FORM_ITEM_DESCRIPTION);


        /****** passes items data to a form-activity using intent ******/

        data.putExtra(String.valueOf(0), t.amount1);
        // Same key layout as the simple expense: 0 amount, 1 account, 2 category, 3 date, 4
        // description.
        data.putExtra(String.valueOf(1), t.account);
        data.putExtra(String.valueOf(2), t.category);
        data.putExtra(String.valueOf(3), t.date);
        data.putExtra(String.valueOf(4), t.description);

        /*****************************************************************************/

        form.setValue(0, Price.getGlobalUnit(context), t.amount1.getAmount());

        // Null account or category is shown through the single-null array.
        if (t.account == null) {
            form.setValue(1, new String[1]);
        } else form.setValue(1, t.account.getName());

        if (t.category == null) {
            form.setValue(2, new String[1]);
        } else form.setValue(2, t.category.toString());

        form.setValue(3, String.valueOf(t.date.getYear()), String.valueOf(t.date.getMonthName(context)), String.valueOf(t.date.getDayOfMonth()));
        form.setValue(4, t.description);

        int count = form.getSize();

        //initiate all items states as true
        for (int i = 0; i < count; i++) {

            // All five items start visible. Batch mode is off for each.
            form.getItemStates().add(true);
            form.getBatchModeItems().add(false);

        }


        //set title of the form
        if (form.getMode() == Form.FORM_MODE_NEW) {
            // New or update mode selects the income title. Other modes leave it unset.
            form.setTitle(Locale.getString(context, R.string.new_income));
        } else if (form.getMode() == Form.FORM_MODE_UPDATE) {
            form.setTitle(Locale.getString(context, R.string.edit_income));
        }

        form.setIconRes(R.drawable.ic_action_income_form);
        form.setColorRes(R.color.income);

        return form;
    }

    /**
     * Full-mode receivable: lent amount, account, debtor, checks, interest, category, date and
     * description. Person sits at index 2 and checks at 3, the reverse of the expense layout.
     * Interest is derived here, not read from the transaction.
     */
    private Form createDebitForm(Transaction t) {

        form.addItem(Locale.getString(context, R.string.withdrawal), Form.FORM_ITEM_PRICE);
        form.addItem(Locale.getString(context, R.string.account), Form.FORM_ITEM_ACCOUNT);
        form.addItem(Locale.getString(context, R.string.debtor), Form.FORM_ITEM_PERSON);
        form.addItem(Locale.getString(context, R.string.checks), Form.FORM_ITEM_CHECK);
        form.addItem(Locale.getString(context, R.string.interest), Form.FORM_ITEM_PRICE);
        form.addItem(Locale.getString(context, R.string.category), Form.FORM_ITEM_CATEGORY);
        form.addItem(Locale.getString(context, R.string.date), Form.FORM_ITEM_DATE);
        form.addItem(Locale.getString(context, R.string.description), Form.FORM_ITEM_DESCRIPTION);

        //calculate interest
        Price ch;
        //for creditors and debtors payment by check
        if (t.checks != null) {
            // The checks part ch uses the same priority as the displayed check value: attached
            // list total, then a non-zero stored amount.
            ch = t.checks.getTotalPrice();
        } else if (t.getChecksAmount() != null && !t.getChecksAmount().isZero()) {
            ch = t.getChecksAmount();
        } else {
            // With no checks, a zero Price in Price.theUnit lets the interest formula below run
            // unchanged.
            ch = new Price(0L, Price.theUnit);
        }

        // Interest is the amount due minus what was handed over. With add and subtract as plain
        // arithmetic, amount2 1200, amount1 800 and checks 300 give 1200 - (800 + 300) = 100.
        Price interest = t.amount2.subtract(t.amount1.add(ch));


        /****** passes items data to a form-activity using intent ******/

        data.putExtra(String.valueOf(0), t.amount1);
        data.putExtra(String.valueOf(1), t.account);
        data.putExtra(String.valueOf(2), t.person);
        data.putExtra(String.valueOf(3), t.checks);
        // Key "4" carries the computed interest, not a Transaction field, so the receiver gets the
        // derived Price.
        data.putExtra(String.valueOf(4), interest);
        data.putExtra(String.valueOf(5), t.category);
        data.putExtra(String.valueOf(6), t.date);
        data.putExtra(String.valueOf(7), t.description);

        /*****************************************************************************/

        form.setValue(0, Price.getGlobalUnit(context), t.amount1.getAmount());

        if (t.account == null) {
            form.setValue(1, new String[1]);
        } else form.setValue(1, t.account.getName());

        if (t.person == null) {
            form.setValue(2, new String[1]);
        } else form.setValue(2, t.person.getName());

        // The check display repeats the ch choice above but shows an empty item instead of zero.
        if (t.checks != null) {
            form.setValue(3, Price.getGlobalUnit(context), t.checks.getTotalPrice().getAmount());
        } else if (t.getChecksAmount() != null && !t.getChecksAmount().isZero()) {
            form.setValue(3, Price.getGlobalUnit(context), t.getChecksAmount().getAmount());
        } else {
            form.setValue(3, new String[1]);
        }

        // Interest is shown in the global unit whatever unit ch had.
        form.setValue(4, Price.getGlobalUnit(context), interest.getAmount());

        if (t.category == null) {
            form.setValue(5, new String[1]);
        } else form.setValue(5, t.category.toString());


        form.setValue(6, String.valueOf(t.date.getYear()), String.valueOf(t.date.getMonthName(context)), String.valueOf(t.date.getDayOfMonth()));
        form.setValue(7, t.description);

        int count = form.getSize();

        //initiate all items states as true
        for (int i = 0; i < count; i++) {

            // All eight items start visible. Unlike the expense layout, no items are hidden in
            // simple mode here.
            form.getItemStates().add(true);
            form.getBatchModeItems().add(false);

        }

        //set title of the form
        if (form.getMode() == Form.FORM_MODE_NEW) {
            // Receivable titles and icon with the income color.
            form.setTitle(Locale.getString(context, R.string.new_receivable));
        } else if (form.getMode() == Form.FORM_MODE_UPDATE) {
            form.setTitle(Locale.getString(context, R.string.edit_receivable));
        }

        form.setIconRes(R.drawable.ic_action_receivable_form);
        form.setColorRes(R.color.income);


        return form;
    }

    /**
     * Full-mode payable: mirror of the receivable layout with deposit and creditor labels.
     * Interest is amount2 minus (amount1 plus the checks part).
     */
    private Form createCreditForm(Transaction t) {

        form.addItem(Locale.getString(context, R.string.deposit), Form.FORM_ITEM_PRICE);
        form.addItem(Locale.getString(context, R.string.account), Form.FORM_ITEM_ACCOUNT);
        form.addItem(Locale.getString(context, R.string.creditor), Form.FORM_ITEM_PERSON);
        form.addItem(Locale.getString(context, R.string.checks), Form.FORM_ITEM_CHECK);
        form.addItem(Locale.getString(context, R.string.interest), Form.FORM_ITEM_PRICE);
        form.addItem(Locale.getString(context, R.string.category), Form.FORM_ITEM_CATEGORY);
        form.addItem(Locale.getString(context, R.string.date), Form.FORM_ITEM_DATE);
        form.addItem(Locale.getString(context, R.string.description), Form.FORM_ITEM_DESCRIPTION);

        //calculate interest
        Price ch;
        //for creditors and debtors payment by check
        if (t.checks != null) {
            ch = t.checks.getTotalPrice();
        } else if (t.getChecksAmount() != null && !t.getChecksAmount().isZero()) {
            ch = t.getChecksAmount();
        } else {
            ch = new Price(0L, Price.theUnit);
        }

        // Same interest formula as the receivable form. For example amount2 500, amount1 450 and
        // no checks give 500 - (450 + 0) = 50.
        Price interest = t.amount2.subtract(t.amount1.add(ch));
        /****** passes items data to a form-activity using intent ******/

        data.putExtra(String.valueOf(0), t.amount1);
        data.putExtra(String.valueOf(1), t.account);
        data.putExtra(String.valueOf(2), t.person);
        data.putExtra(String.valueOf(3), t.checks);
        // Key "4" again holds the computed interest, so both debt layouts share one key scheme.
        data.putExtra(String.valueOf(4), interest);
        data.putExtra(String.valueOf(5), t.category);
        data.putExtra(String.valueOf(6), t.date);
        data.putExtra(String.valueOf(7), t.description);

        /*****************************************************************************/

        form.setValue(0, Price.getGlobalUnit(context), t.amount1.getAmount());

        if (t.account == null) {
            form.setValue(1, new String[1]);
        } else form.setValue(1, t.account.getName());

        // A null creditor falls back to the single-null array.
        if (t.person == null)
            form.setValue(2, new String[1]);
        else
            form.setValue(2, t.person.getName());

        // Check list total first, then a non-zero stored amount, else empty.
        if (t.checks != null) {
            form.setValue(3, Price.getGlobalUnit(context), t.checks.getTotalPrice().getAmount());
        } else if (t.getChecksAmount() != null && !t.getChecksAmount().isZero()) {
            form.setValue(3, Price.getGlobalUnit(context), t.getChecksAmount().getAmount());
        } else {
            form.setValue(3, new String[1]);
        }

        form.setValue(4, Price.getGlobalUnit(context), interest.getAmount());

        if (t.category == null) {
            form.setValue(5, new String[1]);
        } else form.setValue(5, t.category.toString());

        form.setValue(6, String.valueOf(t.date.getYear()), String.valueOf(t.date.getMonthName(context)), String.valueOf(t.date.getDayOfMonth()));
        form.setValue(7, t.description);

        int count = form.getSize();

        //initiate all items states as true
        for (int i = 0; i < count; i++) {

            // Eight visible, non-batch items. No enabled-state entries are added.
            form.getItemStates().add(true);
            form.getBatchModeItems().add(false);

        }

        //set title of the form
        if (form.getMode() == Form.FORM_MODE_NEW) {
            // Payable titles and icon with the expense color.
            form.setTitle(Locale.getString(context, R.string.new_payable));
        } else if (form.getMode() == Form.FORM_MODE_UPDATE) {
            form.setTitle(Locale.getString(context, R.string.edit_payable));
        }

        form.setIconRes(R.drawable.ic_action_payable_form);
        form.setColorRes(R.color.expense);

        return form;
    }

    /**
     * Simple-mode receivable: amount, debtor, category, date and description, with no account or
     * checks. The amount shown is amount2, unlike the simple expense and income layouts, which
     * show amount1.
     */
    private Form createSimpleDebitForm(Transaction t) {

        form.addItem(Locale.getString(context, R.string.amount), Form.FORM_ITEM_PRICE);
        form.addItem(Locale.getString(context, R.string.debtor), Form.FORM_ITEM_PERSON);
        form.addItem(Locale.getString(context, R.string.category), Form.FORM_ITEM_CATEGORY);
        form.addItem(Locale.getString(context, R.string.date), Form.FORM_ITEM_DATE);
        form.addItem(Locale.getString(context, R.string.description), Form.FORM_ITEM_DESCRIPTION);


        /****** passes items data to a form-activity using intent ******/

        data.putExtra(String.valueOf(0), t.amount2);
        // Key "0" carries amount2, consistent with the displayed amount. Key "1" is the person
        // here, not an account.
        data.putExtra(String.valueOf(1), t.person);
        data.putExtra(String.valueOf(2), t.category);
        data.putExtra(String.valueOf(3), t.date);
        data.putExtra(String.valueOf(4), t.description);

        /*****************************************************************************/

        form.setValue(0, Price.getGlobalUnit(context), t.amount2.getAmount());

        // Null debtor or category is shown through the single-null array.
        if (t.person == null) {
            form.setValue(1, new String[1]);
        } else form.setValue(1, t.person.getName());

        if (t.category == null) {
            form.setValue(2, new String[1]);
        } else form.setValue(2, t.category.toString());

        form.setValue(3, String.valueOf(t.date.getYear()), String.valueOf(t.date.getMonthName(context)), String.valueOf(t.date.getDayOfMonth()));
        form.setValue(4, t.description);

        int count = form.getSize();

        //initiate all items states as true
        for (int i = 0; i < count; i++) {

            // Five visible items. None are hidden or disabled in this layout.
            form.getItemStates().add(true);
            form.getBatchModeItems().add(false);

        }

        //set title of the form
        if (form.getMode() == Form.FORM_MODE_NEW) {
            // Title keys differ between new (new_debtor) and update (edit_debit).
            form.setTitle(Locale.getString(context, R.string.new_debtor));
        } else if (form.getMode() == Form.FORM_MODE_UPDATE) {
            form.setTitle(Locale.getString(context, R.string.edit_debit));
        }

        form.setIconRes(R.drawable.ic_action_receivable_form);
        form.setColorRes(R.color.income);

        return form;
    }

    /**
     * Simple-mode payable: same five items as the simple receivable, built from amount2 and the
     * creditor, with expense color.
     */
    private Form createSimpleCreditForm(Transaction t) {

        form.addItem(Locale.getString(context, R.string.amount), Form.FORM_ITEM_PRICE);
        form.addItem(Locale.getString(context, R.string.creditor), Form.FORM_ITEM_PERSON);
        form.addItem(Locale.getString(context, R.string.category), Form.FORM_ITEM_CATEGORY);
        form.addItem(Locale.getString(context, R.string.date), Form.FORM_ITEM_DATE);
        form.addItem(Locale.getString(context, R.string.description), Form.FORM_ITEM_DESCRIPTION);


        /****** passes items data to a form-activity using intent ******/

        data.putExtra(String.valueOf(0), t.amount2);
        // Keys match the simple receivable layout: 0 amount2, 1 person, 2 category, 3 date, 4
        // description.
        data.putExtra(String.valueOf(1), t.person);
        data.putExtra(String.valueOf(2), t.category);
        data.putExtra(String.valueOf(3), t.date);
        data.putExtra(String.valueOf(4), t.description);

        /*****************************************************************************/

        form.setValue(0, Price.getGlobalUnit(context), t.amount2.getAmount());

        // A null creditor shows as the single-null array.
        if (t.person == null) {
            form.setValue(1, new String[1]);
        } else form.setValue(1, t.person.getName());

        if (t.category == null) {
            form.setValue(2, new String[1]);
        } else form.setValue(2, t.category.toString());

        form.setValue(3, String.valueOf(t.date.getYear()), String.valueOf(t.date.getMonthName(context)), String.valueOf(t.date.getDayOfMonth()));
        form.setValue(4, t.description);

        int count = form.getSize();

        //initiate all items states as true
        for (int i = 0; i < count; i++) {

            // Each of the five items starts visible and not in batch mode.
            form.getItemStates().add(true);
            form.getBatchModeItems().add(false);

        }

        //set title of the form
        if (form.getMode() == Form.FORM_MODE_NEW) {
            // Creditor titles with the payable icon.
            form.setTitle(Locale.getString(context, R.string.new_creditor));
        } else if (form.getMode() == Form.FORM_MODE_UPDATE) {
            form.setTitle(Locale.getString(context, R.string.edit_credit));
        }

        form.setIconRes(R.drawable.ic_action_payable_form);
        form.setColorRes(R.color.expense);


        return form;
    }

    /**
     * Transfer: amount, source account, destination account, date and description. account is the
     * source and account2 the destination in both the values and the extras.
     */
    private Form createTransferForm(Transaction t) {

        form.addItem(Locale.getString(context, R.string.amount), Form.FORM_ITEM_PRICE);
        form.addItem(Locale.getString(context, R.string.from_account), Form.FORM_ITEM_ACCOUNT);
        form.addItem(Locale.getString(context, R.string.to_account), Form.FORM_ITEM_ACCOUNT);
        form.addItem(Locale.getString(context, R.string.date), Form.FORM_ITEM_DATE);
        form.addItem(Locale.getString(context, R.string.description), Form.FORM_ITEM_DESCRIPTION);

        /****** passes items data to a form-activity using intent ******/

        data.putExtra(String.valueOf(0), t.amount1);
        data.putExtra(String.valueOf(1), t.account);
        // Key "2" carries the destination account. Both account items use FORM_ITEM_ACCOUNT, so
        // the index is what separates them.
        data.putExtra(String.valueOf(2), t.account2);
        data.putExtra(String.valueOf(3), t.date);
        data.putExtra(String.valueOf(4), t.description);


        /*****************************************************************************/

        form.setValue(0, Price.getGlobalUnit(context), t.amount1.getAmount());

        // Either account may be missing. Each falls back to the single-null array independently.
        if (t.account == null) {
            form.setValue(1, new String[1]);
        } else form.setValue(1, t.account.getName());

        if (t.account2 == null) {
            form.setValue(2, new String[1]);
        } else form.setValue(2, t.account2.getName());

        form.setValue(3, String.valueOf(t.date.getYear()), String.valueOf(t.date.getMonthName(context)), String.valueOf(t.date.getDayOfMonth()));
        form.setValue(4, t.description);

        int count = form.getSize();

        //initiate all items states as true
        for (int i = 0; i < count; i++) {

            // All five items start visible.
            form.getItemStates().add(true);
            form.getBatchModeItems().add(false);

        }

        //set title of the form
        if (form.getMode() == Form.FORM_MODE_NEW) {
            form.setTitle(Locale.getString(context, R.string.amount_transfer));
        } else if (form.getMode() == Form.FORM_MODE_UPDATE) {
            form.setTitle(Locale.getString(context, R.string.edit_amount_transafer));
        }

        form.setIconRes(R.drawable.ic_action_transfer);
        // Unlike the other layouts, the color here is passed a drawable resource id.
        form.setColorRes(R.drawable.main_color);

        return form;
    }

    /**
     * Check: amount, person, account, check date and description. It is the only layout whose
     * visibility and enabled state depend on fields of the edited object, namely type and
     * isPersonEnable.
     */
    private Form createCheckForm(Check c) {

        form.addItem(Locale.getString(context, R.string.amount), Form.FORM_ITEM_PRICE);
        form.addItem(Locale.getString(context, R.string.person), Form.FORM_ITEM_PERSON);
        form.addItem(Locale.getString(context, R.string.account), Form.FORM_ITEM_ACCOUNT);
        form.addItem(Locale.getString(context, R.string.check_date), Form.FORM_ITEM_DATE);
        form.addItem(Locale.getString(context, R.string.description), Form.FORM_ITEM_DESCRIPTION);

        /****** passes items data to a form-activity using intent ******/

        data.putExtra(String.valueOf(0), c.getAmount());
        // Extras come from getters. Amount and date are dereferenced below without null checks, so
        // both must be set on the check.
        data.putExtra(String.valueOf(1), c.getPerson());
        data.putExtra(String.valueOf(2), c.getAccount());
        data.putExtra(String.valueOf(3), c.getDate());
        data.putExtra(String.valueOf(4), c.getDescription());

        /*****************************************************************************/

        form.setValue(0, Price.getGlobalUnit(context), c.getAmount().getAmount());

        // Person and account are optional and fall back to the single-null array.
        if (c.getPerson() == null) {
            form.setValue(1, new String[1]);
        } else form.setValue(1, c.getPerson().getName());

        if (c.getAccount() == null) {
            form.setValue(2, new String[1]);
        } else form.setValue(2, c.getAccount().getName());


        form.setValue(3, String.valueOf(c.getDate().getYear()), String.valueOf(c.getDate().getMonthName(context)), String.valueOf(c.getDate().getDayOfMonth()));
        form.setValue(4, c.getDescription());

        int count = form.getSize();

        //initiate all items states as true
        for (int i = 0; i < count; i++) {

            // This layout also fills enabledItemStates, needed before set(1, false) below can run.
            form.getItemStates().add(true);
            form.getBatchModeItems().add(false);
            form.getEnabledItemStates().add(true);

        }

        // received check: hide the account item
        if (c.getType() == Check.CHECK_RECEIVE) {
            // A received check hides the account item (index 2). Paid checks keep it.
            form.getItemStates().set(2, false);
        }

        if (!c.isPersonEnable()) {
            // When the check says its person is not editable, the person item stays visible but
            // disabled.
            form.getEnabledItemStates().set(1, false);
        }

        //set title of the form
        if (form.getMode() == Form.FORM_MODE_NEW) {
            // In new mode the title and color follow the check type: pay uses the expense color,
            // receive the income color, and any other type gets a generic title with no color set.
            // In update mode only the title changes.
            if (c.getType() == Check.CHECK_PAY) {
                form.setTitle(Locale.getString(context, R.string.pay_check));
                form.setColorRes(R.color.expense);
            } else if (c.getType() == Check.CHECK_RECEIVE) {
                form.setTitle(Locale.getString(context, R.string.receive_check));
                form.setColorRes(R.color.income);
            } else form.setTitle(Locale.getString(context, R.string.new_check));
        } else if (form.getMode() == Form.FORM_MODE_UPDATE) {
            form.setTitle(Locale.getString(context, R.string.edit_check));
        }

        form.setIconRes(R.drawable.ic_action_cheque);


        return form;
    }

    /**
     * Account: free-text name, description and initial balance. Values are set straight from the
     * getters, so getInitialBalance must not return null.
     */
    private Form createAccountForm(Account account) {

        form.addItem(Locale.getString(context, R.string.name), Form.FORM_ITEM_INPUT);
        form.addItem(Locale.getString(context, R.string.description), Form.FORM_ITEM_DESCRIPTION);
        form.addItem(Locale.getString(context, R.string.initial_balance), Form.FORM_ITEM_PRICE);

        /****** passes items data to a form-activity using intent ******/

        data.putExtra(String.valueOf(0), account.getName());
        // Keys 0 to 2 hold name, description and the initial balance as a Price.
        data.putExtra(String.valueOf(1), account.getDescription());
        data.putExtra(String.valueOf(2), account.getInitialBalance());

        /*****************************************************************************/

        form.setValue(0, account.getName());
        // Description may be null and is passed through unchanged.
        form.setValue(1, account.getDescription());
        form.setValue(2, Price.getGlobalUnit(context), account.getInitialBalance().getAmount());

        int count = form.getSize();

        //initiate all items states as true
        for (int i = 0; i < count; i++) {

            // Three items, all visible and not batched.
            form.getItemStates().add(true);
            form.getBatchModeItems().add(false);

        }

        //set title of the form
        if (form.getMode() == Form.FORM_MODE_NEW) {
            // New or update title. The account layout sets an icon but no color.
            form.setTitle(Locale.getString(context, R.string.new_account));
        } else if (form.getMode() == Form.FORM_MODE_UPDATE) {
            form.setTitle(Locale.getString(context, R.string.edit_account));
        }

        form.setIconRes(R.drawable.ic_action_account);

        return form;
    }

    /**
     * Person: name, phone, email and description as text items. The per-item lists are filled
     * before the values here, the reverse of the other layouts.
     */
    private Form createPersonForm(Person person) {

        form.addItem(Locale.getString(context, R.string.name), Form.FORM_ITEM_INPUT);
        form.addItem(Locale.getString(context, R.string.tel), Form.FORM_ITEM_INPUT);
        form.addItem(Locale.getString(context, R.string.email), Form.FORM_ITEM_INPUT);
        form.addItem(Locale.getString(context, R.string.description), Form.FORM_ITEM_DESCRIPTION);

        /****** passes items data to a form-activity using intent ******/

        data.putExtra(String.valueOf(0), person.getName());
        // Keys 0 to 3 hold name, tel, email and description strings.
        data.putExtra(String.valueOf(1), person.getTel());
        data.putExtra(String.valueOf(2), person.getEmail());
        data.putExtra(String.valueOf(3), person.getDescription());

        /*****************************************************************************/

        int count = form.getSize();

        //initiate all items states as true
        for (int i = 0; i < count; i++) {

            form.getItemStates().add(true);
            form.getBatchModeItems().add(false);
            // listDialogItems gets an empty list per item so set(1, …) below has an entry to
            // replace.
            form.getListDialogItems().add(new ArrayList<String>());

        }

        ArrayList<String> stateTypes = new ArrayList<>();
        stateTypes.add(Locale.getString(context, R.string.creditor));
        stateTypes.add(Locale.getString(context, R.string.debtor));
        // The creditor and debtor choices are attached to index 1, which holds the phone item in
        // this layout.
        form.getListDialogItems().set(1, stateTypes);

        // Values are taken as is. Null strings are passed through rather than replaced by the
        // single-null array.
        form.setValue(0, person.getName());
        form.setValue(1, person.getTel());
        form.setValue(2, person.getEmail());
        form.setValue(3, person.getDescription());

        //set title of the form
        if (form.getMode() == Form.FORM_MODE_NEW) {
            // Person titles and icon. No color is set.
            form.setTitle(Locale.getString(context, R.string.new_person));
        } else if (form.getMode() == Form.FORM_MODE_UPDATE) {
            form.setTitle(Locale.getString(context, R.string.edit_person));
        }

        form.setIconRes(R.drawable.ic_action_person);

        return form;
    }

    /**
     * Pay (settling a debt to a creditor): amount, account, creditor, date and description. The
     * creditor is shown but locked.
     */
    private Form createPayForm(Transaction t) {

        form.addItem(Locale.getString(context, R.string.amount), Form.FORM_ITEM_PRICE);
        form.addItem(Locale.getString(context, R.string.account), Form.FORM_ITEM_ACCOUNT);
        form.addItem(Locale.getString(context, R.string.creditor), Form.FORM_ITEM_PERSON);
        form.addItem(Locale.getString(context, R.string.date), Form.FORM_ITEM_DATE);
        form.addItem(Locale.getString(context, R.string.description), Form.FORM_ITEM_DESCRIPTION);


        /****** passes items data to a form-activity using intent ******/

        data.putExtra(String.valueOf(0), t.amount1);
        // Keys follow the five-item order: amount1, account, person, date, description.
        data.putExtra(String.valueOf(1), t.account);
        data.putExtra(String.valueOf(2), t.person);
        data.putExtra(String.valueOf(3), t.date);
        data.putExtra(String.valueOf(4), t.description);


        /*****************************************************************************/

        form.setValue(0, Price.getGlobalUnit(context), t.amount1.getAmount());

        // Null account or person falls back to the single-null array.
        if (t.account == null) {
            form.setValue(1, new String[1]);
        } else form.setValue(1, t.account.getName());

        if (t.person == null) {
            form.setValue(2, new String[1]);
        } else form.setValue(2, t.person.getName());

        form.setValue(3, String.valueOf(t.date.getYear()), String.valueOf(t.date.getMonthName(context)), String.valueOf(t.date.getDayOfMonth()));
        form.setValue(4, t.description);

        int count = form.getSize();

        //initiate all items states as true
        for (int i = 0; i < count; i++) {

            form.getItemStates().add(true);
            // enabledItemStates is filled here because index 2 is disabled right after.
            form.getEnabledItemStates().add(true);
            form.getBatchModeItems().add(false);

        }

        //can't edit creditor
        form.getEnabledItemStates().set(2, false);

        //set title of the form
        if (form.getMode() == Form.FORM_MODE_NEW) {
            // Pay titles with the expense color.
            form.setTitle(Locale.getString(context, R.string.pay));
        } else if (form.getMode() == Form.FORM_MODE_UPDATE) {
            form.setTitle(Locale.getString(context, R.string.edit_pay));
        }

        form.setIconRes(R.drawable.ic_action_pay_form);
        form.setColorRes(R.color.expense);

        return form;
    }

    /**
     * Payback (a debtor repaying): same layout as pay with a debtor label, income color and the
     * debtor locked.
     */
    private Form createPaybackForm(Transaction t) {

        form.addItem(Locale.getString(context, R.string.amount), Form.FORM_ITEM_PRICE);
        form.addItem(Locale.getString(context, R.string.account), Form.FORM_ITEM_ACCOUNT);
        form.addItem(Locale.getString(context, R.string.debtor), Form.FORM_ITEM_PERSON);
        form.addItem(Locale.getString(context, R.string.date), Form.FORM_ITEM_DATE);
        form.addItem(Locale.getString(context, R.string.description), Form.FORM_ITEM_DESCRIPTION);


        /****** passes items data to a form-activity using intent ******/

        data.putExtra(String.valueOf(0), t.amount1);
        // Keys mirror the pay form, with the debtor's Person under "2".
        data.putExtra(String.valueOf(1), t.account);
        data.putExtra(String.valueOf(2), t.person);
        data.putExtra(String.valueOf(3), t.date);
        data.putExtra(String.valueOf(4), t.description);

        /*****************************************************************************/

        form.setValue(0, Price.getGlobalUnit(context), t.amount1.getAmount());

        // Null account or debtor is shown as the single-null array.
        if (t.account == null) {
            form.setValue(1, new String[1]);
        } else form.setValue(1, t.account.getName());

        if (t.person == null) {
            form.setValue(2, new String[1]);
        } else form.setValue(2, t.person.getName());

        form.setValue(3, String.valueOf(t.date.getYear()), String.valueOf(t.date.getMonthName(context)), String.valueOf(t.date.getDayOfMonth()));
        form.setValue(4, t.description);

        int count = form.getSize();

        //initiate all items states as true
        for (int i = 0; i < count; i++) {

            form.getItemStates().add(true);
            // Enabled states are needed so the debtor item can be locked below.
            form.getEnabledItemStates().add(true);
            form.getBatchModeItems().add(false);

        }

        //can't edit debitor
        form.getEnabledItemStates().set(2, false);

        //set title of the form
        if (form.getMode() == Form.FORM_MODE_NEW) {
            // Payback titles and receive icon.
            form.setTitle(Locale.getString(context, R.string.payback));
        } else if (form.getMode() == Form.FORM_MODE_UPDATE) {
            form.setTitle(Locale.getString(context, R.string.edit_payback));
        }

        form.setIconRes(R.drawable.ic_action_receive_form);
        form.setColorRes(R.color.income);


        return form;
    }

    /**
     * Report filter: name, source type, category, accounts, destination accounts, persons,
     * included transaction kinds, date range and amount range, 14 items (0 to 13). Choice items
     * get option lists. Most filters start hidden, and setFormState then shows the ones that match
     * the saved type, date and amount choices.
     */
    private Form createReportForm(Report report) {

        //filter items
        form.addItem(Locale.getString(context, R.string.name), Form.FORM_ITEM_INPUT);
        // SELECT items at 1, 7 and 10 open single-choice lists. Their indices are fixed:
        // setFormState keys its rules to 1, 7 and 10 and toggles items 2 to 6, 8, 9, 11 and 12.
        form.addItem(Locale.getString(context, R.string.report_from), Form.FORM_ITEM_SELECT);
        form.addItem(Locale.getString(context, R.string.category), Form.FORM_ITEM_CATEGORY);
        form.addItem(Locale.getString(context, R.string.account), Form.FORM_ITEM_ACCOUNT);
        form.addItem(Locale.getString(context, R.string.to_account), Form.FORM_ITEM_ACCOUNT);
        form.addItem(Locale.getString(context, R.string.person), Form.FORM_ITEM_PERSON);
        form.addItem(Locale.getString(context, R.string.including), Form.FORM_ITEM_MULTI_SELECT);
        form.addItem(Locale.getString(context, R.string.date), Form.FORM_ITEM_SELECT);
        form.addItem(Locale.getString(context, R.string.from_date), Form.FORM_ITEM_DATE);
        form.addItem(Locale.getString(context, R.string.to_date), Form.FORM_ITEM_DATE);
        form.addItem(Locale.getString(context, R.string.amount), Form.FORM_ITEM_SELECT);
        form.addItem(Locale.getString(context, R.string.from_amount), Form.FORM_ITEM_PRICE);
        form.addItem(Locale.getString(context, R.string.to_amount), Form.FORM_ITEM_PRICE);
        form.addItem(Locale.getString(context, R.string.expression), Form.FORM_ITEM_DESCRIPTION);



        /****** passes items data to a form-activity using intent ******/

        int typeIndex = Report.getFormReportTypeIndex(report.type);
        // transactionTypesBits packs the checked kinds into one int. It is stored as the extra for
        // item 6 and decoded below into per-entry flags.
        int transactionTypesBits = Report.getTransactionTypesCheckedItems(report);

        data.putExtra(String.valueOf(0), report.name);
        data.putExtra(String.valueOf(1), typeIndex);
        data.putExtra(String.valueOf(2), report.categories);
        data.putExtra(String.valueOf(3), report.accounts);
        data.putExtra(String.valueOf(4), report.destinationAccounts);
        data.putExtra(String.valueOf(5), report.persons);
        data.putExtra(String.valueOf(6), transactionTypesBits);
        // Date type 5 is sent as 0. The date list below has only entries 0 to 4.
        data.putExtra(String.valueOf(7), report.dateType == 5 ? 0 : report.dateType);
        data.putExtra(String.valueOf(8), report.dateA);
        data.putExtra(String.valueOf(9), report.dateB);
        data.putExtra(String.valueOf(10), report.amountType);
        data.putExtra(String.valueOf(11), report.amountA);
        data.putExtra(String.valueOf(12), report.amountB);
        data.putExtra(String.valueOf(13), report.description);

        /*****************************************************************************/

        int count = form.getSize();

        //initiate all items states as true
        for (int i = 0; i < count; i++) {

            // Each of the 14 items starts visible and non-batched, with an empty option list, so
            // set(1), set(6), set(7) and set(10) below have entries to replace.
            form.getItemStates().add(true);
            form.getBatchModeItems().add(false);
            form.getListDialogItems().add(new ArrayList<String>());

        }

        // list dialog items:
        //(1) report from
        ArrayList<String> transTypes = new ArrayList<>();

        // Source-type options depend on mode: 7 entries in simple mode, 8 in full mode. typeIndex
        // selects from this list, and setFormState reads its value with the same mode-specific
        // numbering.
        if (Const.hesabdarMode == Const.HESABDAR_SIMPLE_MODE) {
            transTypes.add(Locale.getString(context, R.string.expenses_and_incomes)); // 0
            transTypes.add(Locale.getString(context, R.string.expenses)); // 1
            transTypes.add(Locale.getString(context, R.string.incomes)); // 2
            transTypes.add(Locale.getString(context, R.string.persons_bill)); // 3
            transTypes.add(Locale.getString(context, R.string.creditors)); // 4
            transTypes.add(Locale.getString(context, R.string.debtors)); // 5
            transTypes.add(Locale.getString(context, R.string.amount_transfer)); // 6
        } else {
            transTypes.add(Locale.getString(context, R.string.expenses_and_incomes)); // 0
            transTypes.add(Locale.getString(context, R.string.expenses)); // 1
            transTypes.add(Locale.getString(context, R.string.incomes)); // 2
            transTypes.add(Locale.getString(context, R.string.payables)); // 3
            transTypes.add(Locale.getString(context, R.string.receivables)); // 4
            transTypes.add(Locale.getString(context, R.string.bill)); // 5
            transTypes.add(Locale.getString(context, R.string.persons_bill)); // 6
            transTypes.add(Locale.getString(context, R.string.amount_transfer)); // 7
        }

        // The option list for item 1 is set before form.setValue(1, …) looks up typeIndex in it,
        // so typeIndex must be below 7 in simple mode and below 8 in full mode.
        form.getListDialogItems().set(1, transTypes);

        //(2) Including, create array here to add and remove some items later
        ArrayList<String> transactionTypes = new ArrayList<>();
        // The six base "including" kinds. setFormState appends extra kinds to this same list, so
        // it must stay a modifiable list.
        transactionTypes.add(Locale.getString(context, R.string.expense));
        transactionTypes.add(Locale.getString(context, R.string.income));
        transactionTypes.add(Locale.getString(context, R.string.payable));
        transactionTypes.add(Locale.getString(context, R.string.receivable));
        transactionTypes.add(Locale.getString(context, R.string.pay));
        transactionTypes.add(Locale.getString(context, R.string.payback));

        //handle when the type is BILL.we use a temp array to keep items
        form.temp = new String[6];
        // Extra labels are kept on the form because the static setFormState has no context to
        // resolve strings. Entries 0 and 1 are the check kinds and 2 to 5 the collection, transfer
        // and initial-balance kinds.
        form.temp[0] = Locale.getString(context, R.string.pay_check);
        form.temp[1] = Locale.getString(context, R.string.receive_check);
        form.temp[2] = Locale.getString(context, R.string.pay_check_collection);
        form.temp[3] = Locale.getString(context, R.string.receive_check_collection);
        form.temp[4] = Locale.getString(context, R.string.amount_transfer);
        form.temp[5] = Locale.getString(context, R.string.initial_balance);

        // Item 6 starts with only the six base kinds until setFormState adds extras for bill or
        // person-bill selections.
        form.getListDialogItems().set(6, transactionTypes);

        //(3) date type
        ArrayList<String> dateTypes = new ArrayList<>();
        // Date choices 0 to 4. Only 4 (from/to) makes setFormState show the from and to date items
        // 8 and 9.
        dateTypes.add(Locale.getString(context, R.string.today)); // 0
        dateTypes.add(Locale.getString(context, R.string.this_week)); // 1
        dateTypes.add(Locale.getString(context, R.string.this_month)); // 2
        dateTypes.add(Locale.getString(context, R.string.this_year)); // 3
        dateTypes.add(Locale.getString(context, R.string.from__to__)); //4

        form.getListDialogItems().set(7, dateTypes);

        //(4) amount type
        ArrayList<String> amountTypes = new ArrayList<>();
        // Amount choices 0 to 3 drive items 11 and 12: 0 shows neither, 1 and 2 show the lower
        // bound only, 3 shows both.
        amountTypes.add(Locale.getString(context, R.string.all_amounts)); // 0
        amountTypes.add(Locale.getString(context, R.string.equals_to__)); // 1
        amountTypes.add(Locale.getString(context, R.string.from__to_up)); // 2
        amountTypes.add(Locale.getString(context, R.string.from__to__)); //3

        form.getListDialogItems().set(10, amountTypes);


        int itemsCount = 0;
        // Decoding width depends on report type: 18 reads 10 flags, 19 reads 8, and any other type
        // reads 0. 10 and 8 are the same totals setFormState builds for bill (6 + 4) and person
        // bill (6 + 2).
        if (report.type == 18) {
            itemsCount = 10;// 6 + 4 extra items
        } else if (report.type == 19) {
            itemsCount = 8; // 6 + 2(check types)
        }

        //getting states of "Including"
        boolean[] transactionTypesState = Utils.getStatesFromBits(transactionTypesBits, itemsCount);

        // The display text for item 6 is derived from the decoded flags, not from the option list,
        // so it does not depend on what setFormState later appends.
        String includingName = Report.getReportIncludingTypesName(context, transactionTypesState);


        form.setValue(0, report.name);

        // Item 1 shows the label at typeIndex in the mode's list, not the raw number.
        form.setValue(1, form.getListDialogItems().get(1).get(typeIndex));

        // Each multi-choice filter (categories, accounts, destination accounts, persons) shows its
        // short string, or the single-null array when absent.
        if (report.categories == null) {
            form.setValue(2, new String[1]);
        } else {
            form.setValue(2, report.categories.getShortString(context));
        }

        if (report.accounts == null) {
            form.setValue(3, new String[1]);
        } else {
            form.setValue(3, report.accounts.getShortString(context));
        }

        if (report.destinationAccounts == null) {
            form.setValue(4, new String[1]);
        } else {
            form.setValue(4, report.destinationAccounts.getShortString(context));
        }

        if (report.persons == null) {
            form.setValue(5, new String[1]);
        } else {
            form.setValue(5, report.persons.getShortString(context));
        }


        // report.dateType is rewritten in place so the list lookup below and setFormState at the
        // end both see 0 instead of 5, matching the extra sent for item 7.
        if (report.dateType == 5)
            report.dateType = 0;
        form.setValue(6, includingName);
        // dateType indexes the five-entry date list, so it must be 0 to 4 here.
        form.setValue(7, form.getListDialogItems().get(7).get(report.dateType));

        form.setValue(8, String.valueOf(report.dateA.getYear()), String.valueOf(report.dateA.getMonthName(context)), String.valueOf(report.dateA.getDayOfMonth()));
        form.setValue(9, String.valueOf(report.dateB.getYear()), String.valueOf(report.dateB.getMonthName(context)), String.valueOf(report.dateB.getDayOfMonth()));

        // amountType indexes the four-entry amount list and must be 0 to 3.
        form.setValue(10, form.getListDialogItems().get(10).get(report.amountType));

        // From and to amounts are shown in the global unit. amountA and amountB must both be set,
        // as must dateA and dateB above.
        form.setValue(11, Price.getGlobalUnit(context), report.amountA.getAmount());
        form.setValue(12, Price.getGlobalUnit(context), report.amountB.getAmount());

        form.setValue(13, report.description);


        //set batch
        form.getBatchModeItems().set(2, true);
        // With the call above, the four multi-choice filters at indices 2 to 5 are put in batch
        // mode. Other items stay single-value.
        form.getBatchModeItems().set(3, true);
        form.getBatchModeItems().set(4, true);
        form.getBatchModeItems().set(5, true);

        //set states for initial states of some items

        form.getItemStates().set(2, false);
        // Defaults before setFormState: categories, both account filters, including, both dates
        // and both amounts start hidden. Persons (5) stays visible until the type rule decides.
        form.getItemStates().set(3, false);
        form.getItemStates().set(4, false);
        form.getItemStates().set(6, false);
        form.getItemStates().set(8, false);
        form.getItemStates().set(9, false);
        form.getItemStates().set(11, false);
        form.getItemStates().set(12, false);

        //set states for initial states of some items related to list dialog selections

        setFormState(form, 1, typeIndex);
        // These calls must follow the defaults above: each overrides the hidden flags for its
        // group. For example, amountType 3 re-shows items 11 and 12, and full-mode typeIndex 5
        // shows accounts and the including item and appends four kinds to item 6's list.
        setFormState(form, 7, report.dateType);
        setFormState(form, 10, report.amountType);


        //set title of the form
        if (form.getMode() == Form.FORM_MODE_NEW) {
            // Report titles and document icon. No color is set.
            form.setTitle(Locale.getString(context, R.string.new_report));
        } else if (form.getMode() == Form.FORM_MODE_UPDATE) {
            form.setTitle(Locale.getString(context, R.string.edit_report));
        }

        form.setIconRes(R.drawable.ic_action_document);

        return form;
    }

    /**
     * Applies visibility rules to report items after a choice changes. item is the index of the
     * choice item (1, 7 or 10) and value the picked option. Other item numbers change nothing. The
     * indices assume the report layout above, and for item 1 it may also rewrite item 6's option
     * list using form.temp.
     */
    public static void setFormState(Form form, int item, int value) {


        // All five form types fall through to the same rules, so the type only filters out
        // unlisted values. The rules always act on report indices.
        switch (form.getType()) {

            case Form.FORM_NEW_CHECK:
            case Form.FORM_NEW_ACCOUNT:
            case Form.FORM_NEW_PERSON:
            case Form.FORM_NEW_REPORT:
            case Form.FORM_NEW_TRANSACTION:

                //report from
                if (item == 1) {

                    // Option numbering for item 1 depends on the mode, so Const.hesabdarMode must
                    // be the one used when the list was built.
                    if (Const.hesabdarMode == Const.HESABDAR_SIMPLE_MODE) {

                        switch (value) {

                            // Simple mode, option 0: only the account filter is shown, persons are
                            // hidden. Simple mode never touches item 6.
                            case 0:
                                //"Expenses and incomes" is set
                                form.getItemStates().set(2, false);// categories
                                form.getItemStates().set(3, true);// accounts
                                form.getItemStates().set(4, false);// destination accounts
                                form.getItemStates().set(5, false);// persons

                                break;

                            case 1:
                                //"Expenses" is set
                                //user can filter by account as well as category
                                form.getItemStates().set(2, true);
                                form.getItemStates().set(3, true);
                                form.getItemStates().set(4, false);
                                form.getItemStates().set(5, false);
                                break;

                            case 2:
                                //"Incomes" is set
                                //user can filter by account as well as category
                                form.getItemStates().set(2, true);
                                form.getItemStates().set(3, true);
                                form.getItemStates().set(4, false);
                                form.getItemStates().set(5, false);
                                break;

                            // Simple mode, persons bill: only the person filter is shown.
                            case 3:
                                //"Persons Bill" is set
                                form.getItemStates().set(2, false);
                                form.getItemStates().set(3, false);
                                form.getItemStates().set(4, false);
                                form.getItemStates().set(5, true);
                                break;

                            // Creditors and debtors (4 and 5) show category and person filters and
                            // hide accounts.
                            case 4:
                                //"Creditors" is set
                                form.getItemStates().set(2, true);
                                form.getItemStates().set(3, false);
                                form.getItemStates().set(4, false);
                                form.getItemStates().set(5, true);
                                break;

                            case 5:
                                //"Debtors" is set
                                form.getItemStates().set(2, true);
                                form.getItemStates().set(3, false);
                                form.getItemStates().set(4, false);
                                form.getItemStates().set(5, true);
                                break;

                            // Simple-mode transfer: source and destination account filters are
                            // shown.
                            case 6:
                                //"Amount Transfer" is set
                                form.getItemStates().set(2, false);
                                form.getItemStates().set(3, true);
                                form.getItemStates().set(4, true);
                                form.getItemStates().set(5, false);
                                break;


                        }

                    } else {
                        // Full mode covers options 0 to 7. Every branch also sets item 6, which is
                        // shown only for the two bill options.
                        switch (value) {

                            // Full mode option 0: account and person filters, no categories. This
                            // differs from simple mode, which hides persons.
                            case 0:
                                //"Expenses and incomes" is set
                                form.getItemStates().set(2, false);// categories
                                form.getItemStates().set(3, true);// accounts
                                form.getItemStates().set(4, false);// destination accounts
                                form.getItemStates().set(5, true);// persons
                                form.getItemStates().set(6, false);// including items
                                break;

                            // Options 1 to 4 (expenses, incomes, payables, receivables) share one
                            // rule: categories, accounts and persons shown, destination account
                            // and including hidden.
                            case 1:
                                //"Expenses" is set
                                //user can filter by person and account as well as category
                                form.getItemStates().set(2, true);
                                form.getItemStates().set(3, true);
                                form.getItemStates().set(4, false);
                                form.getItemStates().set(5, true);
                                form.getItemStates().set(6, false);
                                break;

                            case 2:
                                //"Incomes" is set
                                //user can filter by person and account as well as category
                                form.getItemStates().set(2, true);
                                form.getItemStates().set(3, true);
                                form.getItemStates().set(4, false);
                                form.getItemStates().set(5, true);
                                form.getItemStates().set(6, false);
                                break;

                            case 3:
                                //"payable" is set
                                //user can filter by person and account as well as category
                                form.getItemStates().set(2, true);
                                form.getItemStates().set(3, true);
                                form.getItemStates().set(4, false);
                                form.getItemStates().set(5, true);
                                form.getItemStates().set(6, false);
                                break;

                            case 4:
                                //"Receivable" is set
                                //user can filter by person and account as well as category
                                form.getItemStates().set(2, true);
                                form.getItemStates().set(3, true);
                                form.getItemStates().set(4, false);
                                form.getItemStates().set(5, true);
                                form.getItemStates().set(6, false);
                                break;

                            // Bill: accounts and including are shown. Item 6's list is first cut
                            // back to the six base kinds, then temp[2] to temp[5] are appended,
                            // giving 10 entries.
                            case 5:
                                //"Bill" is set
                                //categories and persons are disabled
                                form.getItemStates().set(2, false);
                                form.getItemStates().set(3, true);
                                form.getItemStates().set(4, false);
                                form.getItemStates().set(5, false);
                                form.getItemStates().set(6, true);

                                // Trimming first keeps repeated calls from stacking extras when
                                // the user switches between bill options.
                                int count = form.getListDialogItems().get(6).size();

                                if (count > 6) {
                                    // Removes from the end: with 10 entries, i = 0 to 3 removes
                                    // indices 9, 8, 7 and 6, so earlier indices never shift during
                                    // the loop.
                                    for (int i = 0; i < count - 6; i++) {
                                        form.getListDialogItems().get(6).remove(count - 1 - i);
                                    }
                                }

                                // Appended in temp order: pay-check collection, receive-check
                                // collection, transfer, initial balance.
                                form.getListDialogItems().get(6).add(form.temp[2]);
                                form.getListDialogItems().get(6).add(form.temp[3]);
                                form.getListDialogItems().get(6).add(form.temp[4]);
                                form.getListDialogItems().get(6).add(form.temp[5]);

                                break;

                            // Person bill: person filter and including are shown, categories and
                            // accounts hidden. The list is trimmed to six and then gets the two
                            // check kinds, giving 8 entries.
                            case 6:
                                //"Person Bill" is set
                                //categories and accounts are disabled
                                form.getItemStates().set(2, false);
                                form.getItemStates().set(3, false);
                                form.getItemStates().set(4, false);
                                form.getItemStates().set(5, true);
                                form.getItemStates().set(6, true);

                                count = form.getListDialogItems().get(6).size();

                                if (count > 6) {
                                    for (int i = 0; i < count - 6; i++) {
                                        form.getListDialogItems().get(6).remove(count - 1 - i);
                                    }
                                }

                                // temp[0] and temp[1] are the pay-check and receive-check labels
                                // stored by createReportForm. Calling this before temp is set
                                // would throw.
                                form.getListDialogItems().get(6).add(form.temp[0]);
                                form.getListDialogItems().get(6).add(form.temp[1]);

                                break;

                            // Full-mode transfer: source and destination accounts are shown,
                            // persons and including hidden.
                            case 7:
                                //"Amount Transfer" is set
                                //destination account is enabled
                                form.getItemStates().set(2, false);
                                form.getItemStates().set(3, true);
                                form.getItemStates().set(4, true);
                                form.getItemStates().set(5, false);
                                form.getItemStates().set(6, false);
                                break;


                        }
                    }
                }

                //Date = 7, from date = 8, to date = 9
                else if (item == 7) {
                    // Date choice 4 shows both date bounds. Any other value, including an
                    // out-of-range one, hides them.
                    if (value == 4) {
                        form.getItemStates().set(8, true);
                        form.getItemStates().set(9, true);
                    } else {
                        form.getItemStates().set(8, false);
                        form.getItemStates().set(9, false);
                    }
                }

                //Amount = 10 from amount = 11 to amount = 12
                else if (item == 10) {

                    //all amounts
                    if (value == 0) {
                        // All amounts: both bounds hidden.
                        form.getItemStates().set(11, false);
                        form.getItemStates().set(12, false);
                    }

                    //equal to
                    else if (value == 1) {
                        // Equal to: one value, entered in the from amount item.
                        form.getItemStates().set(11, true);
                        form.getItemStates().set(12, false);
                    }

                    //from..
                    else if (value == 2) {
                        // From (open upper end): only the lower bound is shown, the same item
                        // states as equal-to.
                        form.getItemStates().set(11, true);
                        form.getItemStates().set(12, false);
                    }

                    //from.. to..
                    else if (value == 3) {
                        // From and to: both bounds shown. Values above 3 leave items 11 and 12 as
                        // they were.
                        form.getItemStates().set(11, true);
                        form.getItemStates().set(12, true);
                    }
                }

                // Reached for every listed form type. An unlisted type skips every rule.
                break;

        }
    }
}
