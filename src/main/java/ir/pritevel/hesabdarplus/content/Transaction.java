/*
 * Models one bookkeeping entry (expense, income, transfer, receivable/payable, payment, check or
 * initial balance) as a serializable set of public fields keyed by an integer type code. Form
 * handling works in two steps. getFromForm copies edited values out of a Bundle into the
 * Transaction stored there, and checkFormError reports the invalid fields of that form using the
 * same positional indices. Display helpers derive labels, colours, icons and a multi-line summary
 * from the type, the global Const.hesabdarMode setting and three amounts: amount1 for the account
 * side, amount2 for the person side and amount3 for what has been settled. Many helpers branch on
 * the parity of the type code, giving even codes the expense-side treatment and odd codes the
 * income-side one, with explicit exceptions.
 */
package ir.pritevel.hesabdarplus.content;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import ir.pritevel.hesabdarplus.Const;
import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.PersianCalendar;
import ir.pritevel.hesabdarplus.Price;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.widget.CounterIcon;

import java.io.Serializable;

/**
 * Implements Serializable so the whole object and its Account, Person, Checks, Category and Price
 * fields can be put into and read back from a Bundle, as getFromForm does.
 */
public class Transaction implements Serializable {

    /**
     * Values for viewType; new objects start as TRANSACTION_VIEW_NORMAL.
     */
    public static final int TRANSACTION_VIEW_NORMAL = 0;
    public static final int TRANSACTION_VIEW_TITLE = 1;

    /**
     * Fixed so that already serialized instances keep deserializing; changing it makes them fail
     * with InvalidClassException.
     */
    private static final long serialVersionUID = 8182180269200893995L;

    /**
     * Codes stored in type. Parity matters: getAccountAmountColorRes, getStatusPayName, toString
     * and others test (type & 1). Even codes (expense 0, transfer out 2, debit 4, pay 6 …) and odd
     * codes (income 1, transfer in 3, credit 5, payback 7 …) are treated as opposite sides, so
     * renumbering changes those results.
     */
    public static final int TRANSACTION_EXPENSE = 0;
    public static final int TRANSACTION_INCOME = 1;
    public static final int TRANSACTION_TRANSFER_OUT = 2;
    public static final int TRANSACTION_TRANSFER_IN = 3;
    public static final int TRANSACTION_DEBIT = 4;
    public static final int TRANSACTION_CREDIT = 5;
    public static final int TRANSACTION_PAY = 6;
    public static final int TRANSACTION_PAYBACK = 7;
    public static final int TRANSACTION_RECEIVE_CHECK = 8;
    public static final int TRANSACTION_PAY_CHECK = 9;
    public static final int TRANSACTION_PAY_CHECK_DONE = 10;
    public static final int TRANSACTION_RECEIVE_CHECK_DONE = 11;
    public static final int TRANSACTION_RECEIVE_CHECK_DISHONORED = 12;
    public static final int TRANSACTION_PAY_CHECK_DISHONORED = 13;
    public static final int TRANSACTION_INITIAL_BALANCE_OUT = 14;
    public static final int TRANSACTION_INITIAL_BALANCE = 15;

    public long id = 0;
    /**
     * Account-side amount, read through getAccountAmount together with account. It starts at zero
     * in Price.theUnit, so getters only need their null fallback after getFromForm assigns a null
     * taken from the Bundle.
     */
    public Price amount1 = new Price(0, Price.theUnit);
    /**
     * Person-side amount. For non-simple receivable/payable entries, getFromForm stores account
     * amount plus checks plus the extra entered amount here, so its difference from amount1 plus
     * checks is the interest.
     */
    public Price amount2 = new Price(0, Price.theUnit);
    /**
     * Amount settled so far against the person amount; getPersonStatus, getPersonAmountRemaining
     * and the percent helpers compare it with amount2.
     */
    public Price amount3 = new Price(0, Price.theUnit);
    public Account account = null;
    public Account account2 = null;
    public Checks checks = null;
    public Person person = null;
    /**
     * Defaults to the current date; because getTitle tests date first, the title is the date
     * unless a form sets date to null.
     */
    public PersianCalendar date = PersianCalendar.getNow();
    public Category category = null;
    public String description = null;
    public long parentId = 0;
    public int viewType = TRANSACTION_VIEW_NORMAL;

    /**
     * -1 means no type; each type switch then falls to its default (null, 0, or true in
     * isSystemGenerated).
     */
    public int type = -1;

    /**
     * The sign matters to getChecksCount: zero shows no icon, and negative and positive values
     * pick different CounterIcon variants with the absolute value as the count.
     */
    public int checksCount;
    /**
     * Checks total used when no Checks object is attached; getChecksAmount substitutes zero for
     * null.
     */
    public Price checksAmount;
    public Price checksDoneAmount;

    /**
     * Upper bound for pay/payback amounts in checkFormError: an account amount above it flags
     * field 0.
     */
    public Price previousPrice = new Price(0, Price.theUnit);

    public Transaction Clone() {
        Transaction t = new Transaction();
        return t;
    }

    /**
     * The category name replaces the generic label only for expense, income, debit and credit;
     * other types use fixed strings. Both transfer directions share one label, and
     * TRANSACTION_INITIAL_BALANCE_OUT and unknown codes return null.
     */
    public String getTransactionName(Context con) {
        switch (type) {
            case TRANSACTION_EXPENSE:
                return category != null ? category.toString() : Locale.getString(con, R.string.expense);
            case TRANSACTION_INCOME:
                return category != null ? category.toString() : Locale.getString(con, R.string.income);
            case TRANSACTION_TRANSFER_IN:
            case TRANSACTION_TRANSFER_OUT:
                return Locale.getString(con, R.string.amount_transfer);
            case TRANSACTION_DEBIT:
                return category != null ? category.toString() : Locale.getString(con, R.string.receivable);
            case TRANSACTION_CREDIT:
                return category != null ? category.toString() : Locale.getString(con, R.string.payable);
            case TRANSACTION_PAY:
                return Locale.getString(con, R.string.pay);
            case TRANSACTION_PAYBACK:
                return Locale.getString(con, R.string.payback);
            case TRANSACTION_RECEIVE_CHECK:
                return Locale.getString(con, R.string.receive_check);
            case TRANSACTION_PAY_CHECK:
                return Locale.getString(con, R.string.pay_check);
            case TRANSACTION_PAY_CHECK_DONE:
                return Locale.getString(con, R.string.pay_check_collection);
            case TRANSACTION_RECEIVE_CHECK_DONE:
                return Locale.getString(con, R.string.receive_check_collection);
            case TRANSACTION_RECEIVE_CHECK_DISHONORED:
                return Locale.getString(con, R.string.receive_check_dishonored);
            case TRANSACTION_PAY_CHECK_DISHONORED:
                return Locale.getString(con, R.string.pay_check_dishonored);
            case TRANSACTION_INITIAL_BALANCE:
                return Locale.getString(con, R.string.initial_balance);
            default:
                return null;
        }
    }

    /**
     * Non-null only for the four types listed in isMainType; toString uses this null test to
     * decide whether to print the category line.
     */
    public String getMainType(Context con) {
        switch (type) {
            case TRANSACTION_INCOME:
                return category != null ? category.toString() : getTransactionType(con);
            case TRANSACTION_EXPENSE:
                return category != null ? category.toString() : getTransactionType(con);
            case TRANSACTION_DEBIT:
                return category != null ? category.toString() : getTransactionType(con);
            case TRANSACTION_CREDIT:
                return category != null ? category.toString() : getTransactionType(con);
            default:
                return null;
        }
    }

    /**
     * Same labels as getTransactionName but ignoring the category, and debit/credit read as
     * debtor/creditor in simple mode versus receivable/payable otherwise.
     */
    public String getTransactionType(Context con) {
        switch (type) {
            case TRANSACTION_EXPENSE:
                return Locale.getString(con, R.string.expense);
            case TRANSACTION_INCOME:
                return Locale.getString(con, R.string.income);
            case TRANSACTION_TRANSFER_IN:
            case TRANSACTION_TRANSFER_OUT:
                return Locale.getString(con, R.string.amount_transfer);
            case TRANSACTION_DEBIT:
                if (Const.hesabdarMode == Const.HESABDAR_SIMPLE_MODE) {
                    return Locale.getString(con, R.string.debtor);
                } else {
                    return Locale.getString(con, R.string.receivable);
                }
            case TRANSACTION_CREDIT:
                if (Const.hesabdarMode == Const.HESABDAR_SIMPLE_MODE) {
                    return Locale.getString(con, R.string.creditor);
                } else {
                    return Locale.getString(con, R.string.payable);
                }
            case TRANSACTION_PAY:
                return Locale.getString(con, R.string.pay);
            case TRANSACTION_PAYBACK:
                return Locale.getString(con, R.string.payback);
            case TRANSACTION_RECEIVE_CHECK:
                return Locale.getString(con, R.string.receive_check);
            case TRANSACTION_PAY_CHECK:
                return Locale.getString(con, R.string.pay_check);
            case TRANSACTION_PAY_CHECK_DONE:
                return Locale.getString(con, R.string.pay_check_collection);
            case TRANSACTION_RECEIVE_CHECK_DONE:
                return Locale.getString(con, R.string.receive_check_collection);
            case TRANSACTION_RECEIVE_CHECK_DISHONORED:
                return Locale.getString(con, R.string.receive_check_dishonored);
            case TRANSACTION_PAY_CHECK_DISHONORED:
                return Locale.getString(con, R.string.pay_check_dishonored);
            case TRANSACTION_INITIAL_BALANCE:
                return Locale.getString(con, R.string.initial_balance);
            default:
                return null;
        }
    }

    public PersianCalendar getDate() {
        return date;
    }

    /**
     * Adds amount1 and amount2 directly rather than through the zero-defaulting getters.
     */
    public Price getTotalAmount() {
        return amount1.add(amount2);
    }

    /**
     * Each zero-defaulting getter returns a fresh zero Price when its field is null, so callers
     * can chain add/subtract without null checks.
     */
    public Price getAccountAmount() {
        return amount1 != null ? amount1 : new Price(0, Price.theUnit);
    }

    public Price getPersonAmount() {
        return amount2 != null ? amount2 : new Price(0, Price.theUnit);
    }

    /**
     * For debit/credit this shows the principal (account plus checks) and, when the person amount
     * differs from it, the extra part after " + ". Example: account 100, checks 50 and person 180
     * give tot 150, hasInterest true and the text "150 + 30" in getAmount's format. Other types
     * and entries without interest show only the person amount.
     */
    public String getPersonAndInterestAmount() {
        if (type == TRANSACTION_CREDIT || type == TRANSACTION_DEBIT) {
            Price tot = getAccountAmount().add(getChecksAmount());
            return hasInterest() ? (tot.getAmount() + " + " + getPersonAmount().subtract(tot).getAmount()) : getPersonAmount().getAmount();
        } else {
            return getPersonAmount().getAmount();
        }
    }

    /**
     * True whenever account plus checks is not equal to the person amount by Price.equals, in
     * either direction, so a person amount below the principal also counts.
     */
    public boolean hasInterest() {
        Price tot = getAccountAmount().add(getChecksAmount());
        return !tot.equals(getPersonAmount());
    }

    public Price getSumAmount() {
        return amount3 != null ? amount3 : new Price(0, Price.theUnit);
    }

    public Price getChecksAmount() {
        return checksAmount != null ? checksAmount : new Price(0, Price.theUnit);
    }

    public Price getChecksDoneAmount() {
        return checksDoneAmount != null ? checksDoneAmount : new Price(0, Price.theUnit);
    }

    /**
     * Prefers the total of the attached Checks object and falls back to the stored checksAmount
     * only when no object is attached; true when the chosen total is non-zero.
     */
    public boolean isChecksAvailable() {
        boolean checksExists = false;

        if (checks == null) {
            if (!getChecksAmount().isZero()) {
                checksExists = true;
            }
        } else {
            if (!checks.getTotalPrice().isZero()) {
                checksExists = true;
            }
        }

        return checksExists;
    }

    /**
     * Clamped at zero: a person amount of 500 with 700 settled gives -200, returned as 0.
     */
    public Price getPersonAmountRemaining() {
        Price price = getPersonAmount().subtract(getSumAmount());
        return price.isNegative() ? new Price(0, Price.theUnit) : price;
    }

    /**
     * Same clamp for checks: total 300 with 100 collected gives 200, and with 400 collected gives
     * 0.
     */
    public Price getChecksAmountRemaining() {
        Price price = getChecksAmount().subtract(getChecksDoneAmount());
        return price.isNegative() ? new Price(0, Price.theUnit) : price;
    }

    /**
     * In the full view this returns R.drawable.main_color for every type; otherwise it colours by
     * parity like getAccountAmountColorRes.
     */
    public int getAmountTransferColorRes(boolean isTransactionViewFull) {
        return isTransactionViewFull ? R.drawable.main_color :
                (type & 1) == 0 ? R.color.expense : R.color.income;
    }

    /**
     * Even codes use the expense colour and odd codes the income colour; for example, debit (4)
     * shows in the expense colour and credit (5) in the income colour.
     */
    public int getAccountAmountColorRes() {
        return (type & 1) == 0 ? R.color.expense : R.color.income;
    }

    /**
     * Only the four main types get expense or income colours (expense and debit one way, income
     * and credit the other); every other type uses black.
     */
    public int getChecksAmountColorRes() {
        return (type == TRANSACTION_EXPENSE || type == TRANSACTION_DEBIT) ? R.color.expense :
                (type == TRANSACTION_INCOME || type == TRANSACTION_CREDIT) ? R.color.income :
                        R.color.black;
    }

    /**
     * Matches the account colour for expense and income but flips it for the other types. Debit
     * (4) is even yet gets the income colour, credit (5) is odd yet gets the expense colour, and
     * likewise pay (6) gets income and payback (7) gets expense.
     */
    public int getPersonAmountColorRes() {
        return (type & 1) == 0 ? (type == TRANSACTION_EXPENSE ? R.color.expense : R.color.income) :
                (type == TRANSACTION_INCOME ? R.color.income : R.color.expense);
    }

    /**
     * Done when compareTo yields 0 or 1, that is, when the collected amount reaches or passes the
     * checks total; with both at zero it reports done.
     */
    public boolean getChecksStatus() {
        int status = getChecksDoneAmount().compareTo(getChecksAmount());
        return status == 0 || status == 1;
    }

    /**
     * Settled when amount3 reaches or passes the person amount, by the same compareTo test.
     */
    public boolean getPersonStatus() {
        int status = getSumAmount().compareTo(getPersonAmount());
        return status == 0 || status == 1;
    }

    /**
     * Delegates to Price.getPercent with the person amount as argument;
     * getPersonStatusAmountAndPercent prints it as " ( %N)" after the settled amount.
     */
    public int getPersonStatusPercent() {
        return getSumAmount().getPercent(getPersonAmount());
    }

    public String getPersonStatusAmountAndPercent() {
        return getSumAmount().getAmount() + " ( %" + getPersonStatusPercent() + ")";
    }

    public int getChecksStatusPercent() {
        // Same as the person percent, but for collected checks against the checks total;
        // getChecksStatusAmountAndPercent formats it alike.
        return getChecksDoneAmount().getPercent(getChecksAmount());
    }

    public String getChecksStatusAmountAndPercent() {
        return getChecksDoneAmount().getAmount() + " ( %" + getChecksStatusPercent() + ")";
    }

    /**
     * Label for a settlement action: expense gives pay, income gives payback, other even codes
     * give payback and other odd codes give pay, so debit gives payback and credit gives pay.
     * getStatusPaidsName applies the same rule with plural strings.
     */
    public String getStatusPayName(Context con) {
        return (type & 1) == 0 ?
                (type == TRANSACTION_EXPENSE ? Locale.getString(con, R.string.pay) : Locale.getString(con, R.string.payback))
                : (type == TRANSACTION_INCOME ? Locale.getString(con, R.string.payback) : Locale.getString(con, R.string.pay));
    }

    public String getStatusPaidsName(Context con) {
        return (type & 1) == 0 ?
                (type == TRANSACTION_EXPENSE ? Locale.getString(con, R.string.pays) : Locale.getString(con, R.string.paybacks))
                : (type == TRANSACTION_INCOME ? Locale.getString(con, R.string.paybacks) : Locale.getString(con, R.string.pays));
    }

    /**
     * Person amount minus (account plus checks). Under getFromForm's non-simple debit/credit rule
     * this equals the extra amount entered, e.g. 180 − (100 + 50) = 30.
     */
    public Price getInterest() {
        Price alp = getAccountAmount().add(getChecksAmount());
        return amount2.subtract(alp);
    }

    /**
     * Same interest as getInterest, turned into a percentage of the principal alp by
     * Price.getPercent and prefixed with "%".
     */
    public String getInterestPercent() {
        Price alp = getAccountAmount().add(getChecksAmount());
        Price interest = getPersonAmount().subtract(alp);
        return "%" + interest.getPercent(alp);
    }

    /**
     * Counter icon background: red shape for credit, green for debit, 0 (no resource) otherwise.
     */
    public int getInterestDrawableRes() {
        return type == TRANSACTION_CREDIT ? R.drawable.counter_icon_red_shape :
                type == TRANSACTION_DEBIT ? R.drawable.counter_icon_green_shape : 0;
    }

    /**
     * Empty string instead of null, so callers can set text directly.
     */
    public String getDescription() {
        return description == null ? "" : description;
    }

    /**
     * Returns the first available value in the fixed order date, amount1, amount2, account,
     * account2, person, category, then a type label. Since date and amount1 start non-null, the
     * later branches run only after a form has nulled them. Transfers get a source or destination
     * suffix here, and "..." is returned only when everything is null and type is below 0.
     */
    public String getTitle(Context con) {

        if (date != null) {
            return date.toFullString();
        } else if (amount1 != null) {
            return amount1.getAmount();
        } else if (amount2 != null) {
            return amount2.getAmount();
        } else if (account != null) {
            return account.getName();
        } else if (account2 != null) {
            return account2.getName();
        } else if (person != null) {
            return person.getName();
        } else if (category != null) {
            return category.getMainCategory();
        } else if (type > -1) {
            switch (type) {
                case TRANSACTION_EXPENSE:
                    return Locale.getString(con, R.string.expense);
                case TRANSACTION_INCOME:
                    return Locale.getString(con, R.string.income);
                case TRANSACTION_TRANSFER_IN:
                    return Locale.getString(con, R.string.amount_transfer) + " " + Locale.getString(con, R.string.destination_account);
                case TRANSACTION_TRANSFER_OUT:
                    return Locale.getString(con, R.string.amount_transfer) + " " + Locale.getString(con, R.string.source_account);
                case TRANSACTION_DEBIT:
                    if (Const.hesabdarMode == Const.HESABDAR_SIMPLE_MODE) {
                        return Locale.getString(con, R.string.debtor);
                    } else {
                        return Locale.getString(con, R.string.receivable);
                    }
                case TRANSACTION_CREDIT:
                    if (Const.hesabdarMode == Const.HESABDAR_SIMPLE_MODE) {
                        return Locale.getString(con, R.string.creditor);
                    } else {
                        return Locale.getString(con, R.string.payable);
                    }
                case TRANSACTION_PAY:
                    return Locale.getString(con, R.string.pay);
                case TRANSACTION_PAYBACK:
                    return Locale.getString(con, R.string.payback);
                case TRANSACTION_RECEIVE_CHECK:
                    return Locale.getString(con, R.string.receive_check);
                case TRANSACTION_PAY_CHECK:
                    return Locale.getString(con, R.string.pay_check);
                case TRANSACTION_PAY_CHECK_DONE:
                    return Locale.getString(con, R.string.pay_check_collection);
                case TRANSACTION_RECEIVE_CHECK_DONE:
                    return Locale.getString(con, R.string.receive_check_collection);
                case TRANSACTION_RECEIVE_CHECK_DISHONORED:
                    return Locale.getString(con, R.string.receive_check_dishonored);
                case TRANSACTION_PAY_CHECK_DISHONORED:
                    return Locale.getString(con, R.string.pay_check_dishonored);
                case TRANSACTION_INITIAL_BALANCE:
                    return Locale.getString(con, R.string.initial_balance);
                default:
                    return null;
            }
        } else {
            return "...";
        }

    }

    /**
     * Icons exist only for codes 0–7; check, balance and unknown codes return 0, meaning no
     * resource.
     */
    public int getTransactionDrawableRes() {
        switch (type) {
            case TRANSACTION_EXPENSE:
                return R.drawable.ic_transaction_expense;
            case TRANSACTION_INCOME:
                return R.drawable.ic_transaction_income;
            case TRANSACTION_TRANSFER_IN:
                return R.drawable.ic_transaction_transfer;
            case TRANSACTION_TRANSFER_OUT:
                return R.drawable.ic_transaction_transfer;
            case TRANSACTION_DEBIT:
                return R.drawable.ic_transaction_debtor;
            case TRANSACTION_CREDIT:
                return R.drawable.ic_transaction_creditor;
            case TRANSACTION_PAY:
                return R.drawable.ic_transaction_pay;
            case TRANSACTION_PAYBACK:
                return R.drawable.ic_transaction_payback;
            default:
                return 0;
        }
    }

    /**
     * True for every code outside 0–7, including the check codes, both initial balance codes and
     * the unset -1.
     */
    public boolean isSystemGenerated() {
        switch (type) {
            case TRANSACTION_EXPENSE:
                return false;
            case TRANSACTION_INCOME:
                return false;
            case TRANSACTION_TRANSFER_OUT:
                return false;
            case TRANSACTION_TRANSFER_IN:
                return false;
            case TRANSACTION_DEBIT:
                return false;
            case TRANSACTION_CREDIT:
                return false;
            case TRANSACTION_PAY:
                return false;
            case TRANSACTION_PAYBACK:
                return false;
            default:
                return true;
        }
    }

    /**
     * No icon for a zero count. The sign selects the third CounterIcon argument (0 for negative, 1
     * for positive), and the icon always gets the absolute value.
     */
    public Drawable getChecksCount(Context con) {
        return checksCount == 0 ? null : checksCount < 0 ? CounterIcon.getCounterIcon(con, Math.abs(checksCount), 0) : CounterIcon.getCounterIcon(con, checksCount, 1);
    }

    /**
     * Builds a newline-separated summary. nl records whether anything has been written, so each
     * later section starts with "\n" only when needed; amounts have their spaces stripped and the
     * global unit appended.
     */
    public String toString(Context con) {
        StringBuilder builder = new StringBuilder();
        boolean nl = false;
        String str;

        // str only tests whether this is a main type; the printed value comes from
        // getTransactionName, which also prefers the category.
        if ((str = getMainType(con)) != null) {
            nl = true;
            builder.append(Locale.getString(con, R.string.category));
            builder.append(" : ");
            builder.append(Locale.getString(getTransactionName(con)));
        }
        if (date != null) {
            if (nl) {
                builder.append("\n");
            } else {
                nl = true;
            }
            builder.append(Locale.getString(con, R.string.date));
            builder.append(" : ");
            builder.append(date.toFullString());
        }
        if (account != null) {
            if (nl) {
                builder.append("\n");
            } else {
                nl = true;
            }
            // Transfers and simple mode print the neutral amount label; otherwise even codes print
            // withdrawal and odd codes print deposit.
            if (type == TRANSACTION_TRANSFER_IN || type == TRANSACTION_TRANSFER_OUT || Const.hesabdarMode == Const.HESABDAR_SIMPLE_MODE) {
                builder.append(Locale.getString(con, R.string.amount));
            } else if ((type & 1) == 0) {
                builder.append(Locale.getString(con, R.string.withdrawal));
            } else {
                builder.append(Locale.getString(con, R.string.deposit));
            }
            str = amount1.getAmount().replace(" ", "");
            builder.append(" : ");
            builder.append(str);
            builder.append(" ");
            builder.append(Price.getGlobalUnit(con));
        }
        // Repeats the account test so the account name line follows the amount line.
        if (account != null) {
            if (nl) {
                builder.append("\n");
            } else {
                nl = true;
            }
            str = account.getName();
            builder.append(Locale.getString(con, R.string.account));
            builder.append(" : ");
            builder.append(Locale.getString(str));
        }
        if (account2 != null) {
            if (nl) {
                builder.append("\n");
            } else {
                nl = true;
            }
            str = account2.getName();
            builder.append(Locale.getString(con, R.string.to_account));
            builder.append(" : ");
            builder.append(Locale.getString(str));
        }
        if (person != null) {
            if (nl) {
                builder.append("\n");
            } else {
                nl = true;
            }
            // Creditor label for expense and for every odd code except income (credit, transfer
            // in, payback …); debtor for income and the other even codes such as debit.
            if (type == TRANSACTION_EXPENSE || (type & 1) == 1 && type != TRANSACTION_INCOME) {
                builder.append(Locale.getString(con, R.string.creditor));
            } else {
                builder.append(Locale.getString(con, R.string.debtor));
            }
            str = amount2.getAmount().replace(" ", "");
            builder.append(" : ");
            builder.append(str);
            builder.append(" ");
            builder.append(Price.getGlobalUnit(con));
            builder.append("\n");
            if (Const.hesabdarMode != Const.HESABDAR_SIMPLE_MODE && isMainType()) {
                builder.append(Locale.getString(con, R.string.remaining));
                // Computed without the zero clamp of getPersonAmountRemaining, so an entry settled
                // beyond its person amount prints a negative remainder.
                str = getPersonAmount().subtract(getSumAmount()).getAmount().replace(" ", "");
                builder.append(" : ");
                builder.append(str);
                builder.append(" ");
                builder.append(Price.getGlobalUnit(con));
                builder.append("\n");
            }
            str = person.getName();
            builder.append(Locale.getString(con, R.string.person));
            builder.append(" : ");
            builder.append(Locale.getString(str));
        }
        // Driven by the stored checksAmount, not by the Checks object that isChecksAvailable
        // prefers.
        if (!getChecksAmount().isZero()) {
            if (nl) {
                builder.append("\n");
            } else {
                nl = true;
            }
            builder.append(Locale.getString(con, R.string.checks));
            str = getChecksAmount().getAmount().replace(" ", "");
            builder.append(" : ");
            builder.append(str);
            builder.append(" ");
            builder.append(Price.getGlobalUnit(con));
            builder.append("\n");
            builder.append(Locale.getString(con, R.string.remaining_checks));
            str = getChecksAmount().subtract(getChecksDoneAmount()).getAmount().replace(" ", "");
            builder.append(" : ");
            builder.append(str);
            builder.append(" ");
            builder.append(Price.getGlobalUnit(con));
        }
        // The description is always the last section, so it does not need to set nl.
        if (description != null) {
            if (nl) {
                builder.append("\n");
            }
            builder.append(Locale.getString(con, R.string.description));
            builder.append(" : ");
            builder.append(Locale.getString(description));
        }

        return builder.toString();
    }

    /**
     * The four types whose names and labels can come from the category; getMainType and the
     * remaining line in toString depend on this set.
     */
    public boolean isMainType() {
        return type == TRANSACTION_EXPENSE || type == TRANSACTION_INCOME || type == TRANSACTION_CREDIT
                || type == TRANSACTION_DEBIT;
    }

    /**
     * Returns the indices of invalid form fields, or {-1} when the form is valid, t is null or the
     * type has no rules (check and balance types). Indices equal the Bundle keys getFromForm reads
     * for the same type and mode, so the two must change together. Only the first failing rule is
     * reported, and new int[1] is {0}, the amount field.
     */
    public static int[] checkFormError(Transaction t) {
        if (t == null) {
            return new int[]{-1};
        }

        if (t.type == TRANSACTION_EXPENSE || t.type == TRANSACTION_INCOME) {
            if (Const.hesabdarMode == Const.HESABDAR_SIMPLE_MODE) {

                if (t.getAccountAmount().isZero()) {
                    return new int[1];
                } else if (t.account == null) {
                    return new int[]{1};
                } else if (t.category == null) {
                    return new int[]{2};
                }

            } else {

                // With everything empty it flags amount1 (0), checks (2) and amount2 (3) together.
                // After that, an account is required only if an account amount is given, and a
                // person only if a person amount is given.
                if (t.getAccountAmount().isZero() && t.getPersonAmount().isZero() && t.account == null && t.person == null && !t.isChecksAvailable()) {
                    return new int[]{0, 2, 3};
                } else if (!t.getAccountAmount().isZero() && t.account == null) {
                    return new int[]{1};
                } else if (!t.getPersonAmount().isZero() && t.person == null) {
                    return new int[]{4};
                } else if (t.category == null) {
                    return new int[]{5};
                }

            }
        } else if (t.type == TRANSACTION_DEBIT || t.type == TRANSACTION_CREDIT) {
            if (Const.hesabdarMode == Const.HESABDAR_SIMPLE_MODE) {

                if (t.getPersonAmount().isZero()) {
                    return new int[1];
                } else if (t.person == null) {
                    return new int[]{1};
                } else if (t.category == null) {
                    return new int[]{2};
                }

            } else {
                // Needs an account amount, an account or checks. An account chosen without an
                // amount flags field 0, and an amount without an account flags field 1; the person
                // (2) is always required here.
                if (t.getAccountAmount().isZero() && t.account == null && !t.isChecksAvailable()) {
                    return new int[]{0, 3};
                } else if (t.getAccountAmount().isZero() && t.account != null) {
                    return new int[1];
                } else if (!t.getAccountAmount().isZero() && t.account == null) {
                    return new int[]{1};
                } else if (t.person == null) {
                    return new int[]{2};
                } else if (t.category == null) {
                    return new int[]{5};
                }
            }
        } else if (t.type == TRANSACTION_TRANSFER_IN || t.type == TRANSACTION_TRANSFER_OUT) {
            if (t.getAccountAmount().isZero()) {
                return new int[1];
            } else if (t.account != null && t.account2 != null && t.account.getId() == t.account2.getId()) {
                return new int[]{1, 2};
            } else if (t.account == null) {
                return new int[]{1};
            } else if (t.account2 == null) {
                return new int[]{2};
            }
        } else if (t.type == TRANSACTION_PAY || t.type == TRANSACTION_PAYBACK) {

            if (t.getAccountAmount().isZero()) {
                return new int[1];
            } else if (t.getAccountAmount().compareTo(t.previousPrice) == 1) {
                return new int[1];
            } else if (t.account == null) {
                return new int[]{1};
            } else if (t.person == null) {
                return new int[]{2};
            }
        }

        return new int[]{-1};
    }

    /**
     * Precondition: args holds the edited Transaction under "Transaction". Its fields are
     * overwritten from keys "0" to "7", whose meaning depends on type and Const.hesabdarMode, and
     * the same object is returned. A key missing from the Bundle makes getSerializable return
     * null, which is stored as is.
     */
    public static Transaction getFromForm(Bundle args) {
        Transaction t = (Transaction) args.getSerializable("Transaction");

        if (t.type == TRANSACTION_EXPENSE || t.type == TRANSACTION_INCOME) {
            if (Const.hesabdarMode == Const.HESABDAR_SIMPLE_MODE) {

                Price amount = (Price) args.getSerializable(String.valueOf(0));
                Account account = (Account) args.getSerializable(String.valueOf(1));
                Category category = (Category) args.getSerializable(String.valueOf(2));

                PersianCalendar date = (PersianCalendar) args.getSerializable(String.valueOf(3));
                String description = (String) args.getSerializable(String.valueOf(4));

                // Simple mode writes only the account side; amount2, person and checks keep their
                // previous values.
                t.amount1 = amount;
                t.account = account;
                t.category = category;

                t.date = date;
                t.description = description;

            } else {

                Price amount1 = (Price) args.getSerializable(String.valueOf(0));
                Account account = (Account) args.getSerializable(String.valueOf(1));
                Checks checks = (Checks) args.getSerializable(String.valueOf(2));
                Price amount2 = (Price) args.getSerializable(String.valueOf(3));
                Person person = (Person) args.getSerializable(String.valueOf(4));
                Category category = (Category) args.getSerializable(String.valueOf(5));

                PersianCalendar date = (PersianCalendar) args.getSerializable(String.valueOf(6));
                String description = (String) args.getSerializable(String.valueOf(7));

                t.amount1 = amount1;
                t.amount2 = amount2;
                t.account = account;
                t.person = person;
                t.checks = checks;
                t.category = category;

                t.date = date;
                t.description = description;
                // checksCount changes only when a Checks object came back; otherwise the earlier
                // count stays.
                if (checks != null) {
                    t.checksCount = checks.getCount();
                }
            }
        } else if (t.type == TRANSACTION_DEBIT || t.type == TRANSACTION_CREDIT) {
            if (Const.hesabdarMode == Const.HESABDAR_SIMPLE_MODE) {

                Price amount = (Price) args.getSerializable(String.valueOf(0));
                Person person = (Person) args.getSerializable(String.valueOf(1));
                Category category = (Category) args.getSerializable(String.valueOf(2));
                PersianCalendar date = (PersianCalendar) args.getSerializable(String.valueOf(3));
                String description = (String) args.getSerializable(String.valueOf(4));

                t.amount2 = amount;
                t.person = person;
                t.category = category;

                t.date = date;
                t.description = description;

            } else {
                Price amount1 = (Price) args.getSerializable(String.valueOf(0));
                Account account = (Account) args.getSerializable(String.valueOf(1));
                Person person = (Person) args.getSerializable(String.valueOf(2));
                Checks checks = (Checks) args.getSerializable(String.valueOf(3));
                Price amount2 = (Price) args.getSerializable(String.valueOf(4));
                Category category = (Category) args.getSerializable(String.valueOf(5));
                PersianCalendar date = (PersianCalendar) args.getSerializable(String.valueOf(6));
                String description = (String) args.getSerializable(String.valueOf(7));

                t.amount1 = amount1;
                t.checks = checks;
                // Turns amount2 into the full person amount: the entered extra plus the account
                // amount plus the checks total, preferring the Checks object over the stored
                // checksAmount. Example: 100 + 30 + 50 in checks = 180, which hasInterest and
                // getInterest later split back into 150 and 30.
                if (t.checks != null)
                    t.amount2 = amount1.add(amount2).add(checks.getTotalPrice());
                else if (t.getChecksAmount() != null && !t.getChecksAmount().isZero()) {
                    t.amount2 = amount1.add(amount2).add(t.getChecksAmount());
                } else {
                    t.amount2 = amount1.add(amount2);
                }
                t.account = account;
                t.person = person;
                t.category = category;

                t.date = date;
                t.description = description;
                if (checks != null) {
                    t.checksCount = checks.getCount();
                }
            }
        } else if (t.type == TRANSACTION_TRANSFER_IN || t.type == TRANSACTION_TRANSFER_OUT) {
            Price amount = (Price) args.getSerializable(String.valueOf(0));
            Account account = (Account) args.getSerializable(String.valueOf(1));
            Account account2 = (Account) args.getSerializable(String.valueOf(2));
            PersianCalendar date = (PersianCalendar) args.getSerializable(String.valueOf(3));
            String description = (String) args.getSerializable(String.valueOf(4));

            t.amount1 = amount;
            // Transfers carry no person side, so any earlier person amount is reset to zero.
            t.amount2 = new Price(0, Price.theUnit);
            t.account = account;
            t.account2 = account2;

            t.date = date;
            t.description = description;
        } else if (t.type == TRANSACTION_PAY || t.type == TRANSACTION_PAYBACK) {
            Price amount = (Price) args.getSerializable(String.valueOf(0));
            // amount1 and amount2 refer to the same Price instance, so the account and person
            // amounts of a payment are equal.
            t.amount1 = amount;
            t.amount2 = amount;
            Account account = (Account) args.getSerializable(String.valueOf(1));
            Person person = (Person) args.getSerializable(String.valueOf(2));
            PersianCalendar date = (PersianCalendar) args.getSerializable(String.valueOf(3));
            String description = (String) args.getSerializable(String.valueOf(4));

            t.account = account;
            t.person = person;

            t.date = date;
            t.description = description;
        }
        return t;
    }

}
