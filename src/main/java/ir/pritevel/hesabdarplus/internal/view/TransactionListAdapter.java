/*
 * Binds a flattened TransactionHierarchy to a ListView, where each position is either a title row
 * or a transaction card. getView picks one of two layouts through getItemViewType and builds a
 * TransactionViewHolder once per inflated row. On every bind it then shows or hides the account,
 * person, checks, interest and payment-status views based on the Transaction's fields,
 * reportViewType and Const.hesabdarMode. Each holder's positionHolder is the tag of the row's
 * three buttons and is rewritten with the current position on every bind. The shared click
 * listeners read that tag, look up the transaction at click time and launch ChecksActivity,
 * TransactionsActivity or FormActivity. setEditingItem marks one top-level row so that it gets a
 * highlighted background.
 */
package ir.pritevel.hesabdarplus.internal.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ir.pritevel.hesabdarplus.Const;
import ir.pritevel.hesabdarplus.Locale;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.Typefaces;
import ir.pritevel.hesabdarplus.app.ChecksActivity;
import ir.pritevel.hesabdarplus.app.FormActivity;
import ir.pritevel.hesabdarplus.app.TransactionsActivity;
import ir.pritevel.hesabdarplus.content.Form;
import ir.pritevel.hesabdarplus.content.Report;
import ir.pritevel.hesabdarplus.content.Transaction;
import ir.pritevel.hesabdarplus.content.TransactionHierarchy;

/**
 * The hierarchy given to the constructor or to setValues must not be null, because every adapter
 * method dereferences it.
 */
public class TransactionListAdapter extends BaseAdapter {

	/**
	 * Used for inflating, loading typefaces, resolving colors and starting activities from the
	 * click listeners.
	 */
	private Context context;
	private TransactionHierarchy transactions;
	private LayoutInflater mInflater;
	/**
	 * The value 1 selects the compact card that returns early from getView; 0, the default, also
	 * recolors the account amount of transfers.
	 */
	private int reportViewType = 0;
	/**
	 * Row to highlight, with null meaning none; a row matches only on its groupPos and a childPos
	 * of -1.
	 */
	private positionHolder editingItem;

	/**
	 * Position pair shared between a row holder and the tags of its buttons; this adapter always
	 * writes childPos as -1 because its rows are all top-level.
	 */
	public class positionHolder {
		public int groupPos;
		public int childPos;
	}

	public TransactionListAdapter(Context context, TransactionHierarchy transactions) {
		this.context = context;
		this.transactions = transactions;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Swaps the data without notifying the list, so the caller must call notifyDataSetChanged to
	 * rebind rows; until then the click listeners already resolve stored positions against the new
	 * hierarchy.
	 */
	public void setValues(TransactionHierarchy transactions) {
		this.transactions = transactions;
	}

	/**
	 * Takes effect on the next bind only, since no notify is issued here.
	 */
	public void setReportViewType(int type) {
		reportViewType = type;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		// Title rows count as positions too, because the hierarchy exposes them as Transaction
		// entries whose viewType marks them as titles.
		return transactions.getTransactionsCount();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return transactions.getTransaction(position);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so an id does not follow its item when the hierarchy changes.
		return position;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.BaseAdapter#getItemViewType(int)
	 */
	@Override
	public int getItemViewType(int position) {
		// Type 0 is a title row and 1 a transaction card; returned values must stay within 0 to
		// getViewTypeCount() minus 1.
		Transaction t = transactions.getTransaction(position);
		if (t.viewType == Transaction.TRANSACTION_VIEW_TITLE)
			return 0;
		else
			return 1;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.BaseAdapter#getViewTypeCount()
	 */
	@Override
	public int getViewTypeCount() {
		// With two types, ListView only hands back a recycled view of the same type, which keeps
		// the holder cast in getView valid and mTitle non-null on title rows.
		return 2;
	}

	/**
	 * Looks up every view of a transaction_item layout once, so later binds only set values on
	 * cached references. The three buttons get a listener and the holder's positionHolder as their
	 * tag. That object is mutated rather than replaced, so the tag stays current after recycling.
	 */
	private void setViews(TransactionViewHolder holder, View convertView,
			int position) {
		holder.mName = (TextView) convertView.findViewById(R.id.name);
		holder.mDate = (TextView) convertView.findViewById(R.id.date);

		holder.mAccount = (TextView) convertView.findViewById(R.id.account);
		holder.mAccountAmount = (TextView) convertView
				.findViewById(R.id.account_amount);

		holder.mChecks = (TextView) convertView.findViewById(R.id.checks);
		holder.mChecksAmount = (TextView) convertView
				.findViewById(R.id.checks_amount);

		holder.mPerson = (TextView) convertView.findViewById(R.id.person);
		holder.mPersonAmount = (TextView) convertView
				.findViewById(R.id.person_amount);

		holder.mBtnPay = (TextView) convertView.findViewById(R.id.status_pay);
		holder.mBtnPay.setOnClickListener(clickListener);
		holder.mBtnPay.setTag(holder.poses);
		holder.mBtnPaids = (TextView) convertView
				.findViewById(R.id.status_paids);
		holder.mBtnPaids.setOnClickListener(onStatusPaidsClickListener);
		holder.mBtnPaids.setTag(holder.poses);

		holder.mBtnChecks = (TextView) convertView
				.findViewById(R.id.btn_checks);
		holder.mBtnChecks.setOnClickListener(onCheckClickListener);
		holder.mBtnChecks.setTag(holder.poses);
		holder.mPersonStatusAmount = (TextView) convertView
				.findViewById(R.id.status_amount);
		holder.mChecksStatusAmount = (TextView) convertView
				.findViewById(R.id.checks_status_amount);

		holder.mDescription = (TextView) convertView
				.findViewById(R.id.description);

		holder.mPersonProgress = (ProgressBar) convertView
				.findViewById(R.id.progress);
		holder.mChecksProgress = (ProgressBar) convertView
				.findViewById(R.id.checks_progress);

		holder.mIcon = (ImageView) convertView.findViewById(R.id.icon);

		holder.mInterestPercent = (TextView) convertView
				.findViewById(R.id.interest_percent);

		holder.mIndicatorIcon = (ImageView) convertView
				.findViewById(R.id.indicator);
		holder.mDoneIcon = (ImageView) convertView.findViewById(R.id.done_icon);
		holder.mChecksDoneIcon = (ImageView) convertView
				.findViewById(R.id.checks_done_icon);

		holder.separator1 = convertView.findViewById(R.id.separator1);
		holder.separator2 = convertView.findViewById(R.id.separator2);
		holder.separator3 = convertView.findViewById(R.id.separator3);

		// set fonts for text boxes.
		holder.mName.setTypeface(Typefaces.get(context, "BTitrBd"));
		holder.mDate.setTypeface(Typefaces.get(context, "BKoodkBd"));
		holder.mAccount.setTypeface(Typefaces.get(context, "BKoodkBd"));
		holder.mAccountAmount.setTypeface(Typefaces.get(context, "BTitrBd"));
		holder.mChecks.setTypeface(Typefaces.get(context, "BKoodkBd"));
		holder.mChecksAmount.setTypeface(Typefaces.get(context, "BTitrBd"));
		holder.mPerson.setTypeface(Typefaces.get(context, "BKoodkBd"));
		holder.mPersonAmount.setTypeface(Typefaces.get(context, "BTitrBd"));
		holder.mInterestPercent.setTypeface(Typefaces.get(context, "BTitrBd"));
		holder.mBtnPay.setTypeface(Typefaces.get(context, "BKoodkBd"));
		holder.mBtnPaids.setTypeface(Typefaces.get(context, "BKoodkBd"));
		holder.mBtnChecks.setTypeface(Typefaces.get(context, "BKoodkBd"));
		holder.mPersonStatusAmount.setTypeface(Typefaces.get(context, "BKoodkBd"));
		holder.mChecksStatusAmount.setTypeface(Typefaces.get(context, "BKoodkBd"));
		holder.mDescription.setTypeface(Typefaces.get(context, "BKoodkBd"));
	}

	/**
	 * Title rows fill only mTitle and separator0, and card rows fill every other field; each field
	 * is non-null only on rows of its own view type.
	 */
	class TransactionViewHolder {
		TextView mName, mDate;
		TextView mAccount, mAccountAmount;
		TextView mChecks, mChecksAmount;
		TextView mPerson, mPersonAmount;
		TextView mBtnPay, mBtnPaids, mBtnChecks;
		TextView mDescription;
		ProgressBar mPersonProgress, mChecksProgress;
		TextView mPersonStatusAmount, mChecksStatusAmount;
		TextView mInterestPercent;
		ImageView mIcon, mIndicatorIcon, mDoneIcon, mChecksDoneIcon;
		TextView mTitle;
		View separator0, separator1, separator2, separator3;
		/**
		 * One instance per holder, shared with the button tags and overwritten at the end of every
		 * getView.
		 */
		positionHolder poses = new positionHolder();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Transaction t = transactions.getTransaction(position);

		TransactionViewHolder holder;
		if (convertView == null) {
			holder = new TransactionViewHolder();

			// The layout is chosen only on first inflation; a recycled convertView already has the
			// right layout because of the view-type contract.
			if (getItemViewType(position) == 0) {
				convertView = mInflater.inflate(R.layout.transaction_title_item,
						null);
				holder.mTitle = (TextView) convertView.findViewById(R.id.title);
				holder.mTitle.setTypeface(Typefaces.get(context, "BYekan"));
				holder.separator0 = convertView.findViewById(R.id.separator0);
			} else {
				convertView = mInflater.inflate(R.layout.transaction_item, null);
				setViews(holder, convertView, position);
			}
			// Stores the holder so recycled views skip the findViewById lookups.
			convertView.setTag(holder);
		} else
			holder = (TransactionViewHolder) convertView.getTag();

		if (getItemViewType(position) == 0) {
			holder.mTitle.setVisibility(View.VISIBLE);
			holder.separator0.setVisibility(View.VISIBLE);
			// Resource 0 clears any background, so a title row shows no card selector left over
			// from earlier state.
			convertView.setBackgroundResource(0);
			holder.mTitle.setText(Locale.getString(t.getTitle(context)));
		} else {
			// Set "name"
			String name = t.getTransactionName(context);
			// A null name hides the field instead of leaving text from a previous binding of this
			// recycled view.
			if (name != null) {
				holder.mName.setText(Locale.getString(name));
				holder.mName.setVisibility(View.VISIBLE);
			} else
				holder.mName.setVisibility(View.GONE);

			// Set Date
			if (t.date != null) {
				holder.mDate.setText(t.getDate().toFullString());
				holder.mDate.setVisibility(View.VISIBLE);
			} else
				// this will set visibility of date
				holder.mDate.setVisibility(View.GONE);

			// Set Account and AccountAmount
			if (t.account != null) {
				holder.mAccount.setText(Locale.getString(t.account.getName()));
				holder.mAccountAmount.setText(t.getAccountAmount().getAmount());
				holder.mAccountAmount.setTextColor(context.getResources().getColor(
						t.getAccountAmountColorRes()));
				holder.mAccount.setVisibility(View.VISIBLE);
				holder.mAccountAmount.setVisibility(View.VISIBLE);
			} else {
				holder.mAccount.setVisibility(View.GONE);
				holder.mAccountAmount.setVisibility(View.GONE);
			}

			// Set person and persons amount
			if (t.person != null) {
				holder.mPerson.setText(Locale.getString(t.person.getName()));
				holder.mPerson.setVisibility(View.VISIBLE);
			} else
				holder.mPerson.setVisibility(View.GONE);
			// The person amount depends only on the amount, not on whether a person is set, and is
			// hidden only when the amount is zero.
			if (!t.getPersonAmount().isZero()) {
				holder.mPersonAmount.setText(t.getPersonAmount().getAmount());
				holder.mPersonAmount.setTextColor(context.getResources().getColor(
						t.getPersonAmountColorRes()));
				holder.mPersonAmount.setVisibility(View.VISIBLE);
			} else
				holder.mPersonAmount.setVisibility(View.GONE);

			// Set description and its separator
			if (t.description != null) {
				holder.mDescription.setText(Locale.getString(t.description));
				holder.mDescription.setVisibility(View.VISIBLE);
				// Separator3 uses the mAccount and mPerson visibility set just above; the transfer
				// branch further down can still change mPerson after this check.
				if ((holder.mAccount.getVisibility() == View.VISIBLE)
						|| (holder.mPerson.getVisibility() == View.VISIBLE))
					holder.separator3.setVisibility(View.VISIBLE);
				else
					holder.separator3.setVisibility(View.GONE);
			} else {
				holder.mDescription.setVisibility(View.GONE);
				holder.separator3.setVisibility(View.GONE);
			}

			// simple view: only name, date, account, person and description
			if (reportViewType == 1) {
				// In compact mode every status, checks and icon view is hidden. The method returns
				// before the sticky-note background and the editing highlight are applied, so the
				// editing row gets no highlight in this mode.
				convertView.setBackgroundResource(R.drawable.item_simple_selector);
				holder.mChecks.setVisibility(View.GONE);
				holder.mChecksAmount.setVisibility(View.GONE);
				holder.mBtnPay.setVisibility(View.GONE);
				holder.mBtnPaids.setVisibility(View.GONE);
				holder.mBtnChecks.setVisibility(View.GONE);
				holder.mPersonStatusAmount.setVisibility(View.GONE);
				holder.mChecksStatusAmount.setVisibility(View.GONE);
				holder.mPersonProgress.setVisibility(View.GONE);
				holder.mChecksProgress.setVisibility(View.GONE);
				holder.mIcon.setVisibility(View.GONE);
				holder.mInterestPercent.setVisibility(View.GONE);
				holder.mIndicatorIcon.setVisibility(View.GONE);
				holder.mDoneIcon.setVisibility(View.GONE);
				holder.mChecksDoneIcon.setVisibility(View.GONE);
				holder.separator1.setVisibility(View.GONE);
				holder.separator2.setVisibility(View.GONE);

				// Positions are recorded here because this early return skips the assignment at
				// the end of the method.
				holder.poses.groupPos = position;
				holder.poses.childPos = -1;
				return convertView;
			}
			// Default card background; the editing-item check at the end of this branch sets the
			// background again.
			convertView
					.setBackgroundResource(R.drawable.item_sticky_note_simple_selector);
			// these types (or this mode) show no status bar
			if (((t.type != Transaction.TRANSACTION_EXPENSE) && (t.type != Transaction.TRANSACTION_INCOME) && (t.type != Transaction.TRANSACTION_CREDIT) && (t.type != Transaction.TRANSACTION_DEBIT))
					|| (Const.hesabdarMode == Const.HESABDAR_SIMPLE_MODE)) {
				// Only expense, income, credit and debit carry a status bar, and simple app mode
				// hides it for every type.
				holder.mChecks.setVisibility(View.GONE);
				holder.mChecksAmount.setVisibility(View.GONE);
				holder.mChecksDoneIcon.setVisibility(View.GONE);
				holder.mBtnChecks.setVisibility(View.GONE);
				holder.mChecksStatusAmount.setVisibility(View.GONE);
				holder.mChecksProgress.setVisibility(View.GONE);
				holder.mDoneIcon.setVisibility(View.GONE);
				holder.mBtnPay.setVisibility(View.GONE);
				holder.mBtnPaids.setVisibility(View.GONE);
				holder.mPersonStatusAmount.setVisibility(View.GONE);
				holder.mPersonProgress.setVisibility(View.GONE);
				holder.separator2.setVisibility(View.GONE);
				holder.mInterestPercent.setVisibility(View.GONE);
				// Pay and payback rows force the person amount visible, even when it was hidden
				// above for a zero amount.
				if ((t.type == Transaction.TRANSACTION_PAY)
						|| (t.type == Transaction.TRANSACTION_PAYBACK)) {
					holder.mPersonAmount.setVisibility(View.VISIBLE);
					if (t.person != null) {
						holder.mPerson.setText(Locale
								.getString(t.person.getName()));
						holder.mPerson.setVisibility(View.VISIBLE);
					} else
						holder.mPerson.setVisibility(View.GONE);
				} else if ((t.type == Transaction.TRANSACTION_TRANSFER_OUT)
						|| (t.type == Transaction.TRANSACTION_TRANSFER_IN)) {
					// person field is used for showing the second account
					if (reportViewType == 0)
						holder.mAccountAmount.setTextColor(context
								.getResources().getColor(
										t.getAmountTransferColorRes(true)));
					// For transfers, reportViewType is never 1 here because of the early return,
					// so the recolor above applies only when it is 0; without account2 the person
					// row is hidden.
					if (t.account2 != null) {
						holder.mPerson.setText(Locale.getString(t.account2
								.getName()));
						holder.mPerson.setVisibility(View.VISIBLE);
					} else
						holder.mPerson.setVisibility(View.GONE);
				}
			} else {
				// Credit and debit with interest overwrite the person amount text set earlier with
				// the combined person-and-interest figure and show the percent badge with its
				// drawable.
				if ((t.type == Transaction.TRANSACTION_CREDIT)
						|| (t.type == Transaction.TRANSACTION_DEBIT)) {
					if (t.hasInterest()) {
						holder.mPersonAmount.setText(t
								.getPersonAndInterestAmount());
						holder.mInterestPercent.setText(t.getInterestPercent());
						holder.mInterestPercent
								.setBackgroundResource(t.getInterestDrawableRes());
						holder.mInterestPercent.setVisibility(View.VISIBLE);
					} else
						holder.mInterestPercent.setVisibility(View.GONE);
				} else
					holder.mInterestPercent.setVisibility(View.GONE);
				// if neither AMOUNTS are exists.
				if (t.getPersonAmount().isZero() && t.getChecksAmount().isZero()) {
					// With both amounts zero there is nothing to track, so the whole status area
					// and its separator are hidden.
					holder.mChecks.setVisibility(View.GONE);
					holder.mChecksAmount.setVisibility(View.GONE);
					holder.mChecksDoneIcon.setVisibility(View.GONE);
					holder.mBtnChecks.setVisibility(View.GONE);
					holder.mChecksStatusAmount.setVisibility(View.GONE);
					holder.mChecksProgress.setVisibility(View.GONE);
					holder.mDoneIcon.setVisibility(View.GONE);
					holder.mBtnPay.setVisibility(View.GONE);
					holder.mBtnPaids.setVisibility(View.GONE);
					holder.mPersonStatusAmount.setVisibility(View.GONE);
					holder.mPersonProgress.setVisibility(View.GONE);
					holder.separator2.setVisibility(View.GONE);
				} else { // choosing between PERSON_AMOUNT | CHECK_AMOUNT
					// Separator2 divides the account and person rows from the status area. For
					// example, no account, no person, a checks amount of 0 and a non-zero person
					// amount leave it hidden, while any non-zero checks amount shows it.
					if ((t.account == null) && (t.person == null)) {
						if (t.checksAmount.isZero())
							holder.separator2.setVisibility(View.GONE);
						else
							holder.separator2.setVisibility(View.VISIBLE);
					} else {
						holder.separator2.setVisibility(View.VISIBLE);
					}
					// check the existence of checks amount first
					if (!t.getChecksAmount().isZero()) {
						// The checks section shows its label, the amount in its own color, a done
						// icon when the checks status is true, and a status text with a progress
						// bar.
						holder.mChecks.setText(Locale.getString(context,
								R.string.checks));
						holder.mChecksAmount.setText(t.getChecksAmount()
								.getAmount());
						holder.mChecksAmount.setTextColor(context.getResources()
								.getColor(t.getChecksAmountColorRes()));
						holder.mChecks.setVisibility(View.VISIBLE);
						holder.mChecksAmount.setVisibility(View.VISIBLE);
						if (t.getChecksStatus())
							holder.mChecksDoneIcon.setVisibility(View.VISIBLE);
						else
							holder.mChecksDoneIcon.setVisibility(View.GONE);
						holder.mBtnChecks.setText(Locale.getString(context,
								R.string.checks));
						holder.mChecksStatusAmount.setText(t
								.getChecksStatusAmountAndPercent());
						// With a max of 100 the status percent maps directly onto the bar; for
						// example, 40 fills two fifths of it.
						holder.mChecksProgress.setMax(100);
						holder.mChecksProgress.setProgress(t
								.getChecksStatusPercent());
						holder.mBtnChecks.setVisibility(View.VISIBLE);
						holder.mChecksStatusAmount.setVisibility(View.VISIBLE);
						holder.mChecksProgress.setVisibility(View.VISIBLE);
					} else {
						holder.mChecks.setVisibility(View.GONE);
						holder.mChecksAmount.setVisibility(View.GONE);
						holder.mChecksDoneIcon.setVisibility(View.GONE);
						holder.mBtnChecks.setVisibility(View.GONE);
						holder.mChecksStatusAmount.setVisibility(View.GONE);
						holder.mChecksProgress.setVisibility(View.GONE);
					}
					// now the case for existence of person amount
					if (!t.getPersonAmount().isZero()) {
						// A settled person amount shows the done icon in place of the pay button;
						// otherwise the button shows the status pay name.
						if (t.getPersonStatus()) {
							holder.mDoneIcon.setVisibility(View.VISIBLE);
							holder.mBtnPay.setVisibility(View.GONE);
						} else {
							holder.mDoneIcon.setVisibility(View.GONE);
							holder.mBtnPay.setText(t.getStatusPayName(context));
							holder.mBtnPay
									.setBackgroundResource(R.drawable.pay_button_selector);
							holder.mBtnPay.setVisibility(View.VISIBLE);
						}
						holder.mBtnPaids.setText(t.getStatusPaidsName(context));
						// The paids button appears only when getSumAmount is non-zero.
						if (t.getSumAmount().isZero())
							holder.mBtnPaids.setVisibility(View.GONE);
						else
							holder.mBtnPaids.setVisibility(View.VISIBLE);
						holder.mPersonStatusAmount.setText(t
								.getPersonStatusAmountAndPercent());
						// Same 0 to 100 scale as the checks bar, fed by getPersonStatusPercent.
						holder.mPersonProgress.setMax(100);
						holder.mPersonProgress.setProgress(t
								.getPersonStatusPercent());
						holder.mPersonStatusAmount.setVisibility(View.VISIBLE);
						holder.mPersonProgress.setVisibility(View.VISIBLE);
					} else {
						holder.mDoneIcon.setVisibility(View.GONE);
						holder.mBtnPay.setVisibility(View.GONE);
						holder.mBtnPaids.setVisibility(View.GONE);
						holder.mPersonStatusAmount.setVisibility(View.GONE);
						holder.mPersonProgress.setVisibility(View.GONE);
					}
				}
			}
			// Set icon
			holder.mIcon.setBackgroundResource(t.getTransactionDrawableRes());

			// Separator1 is hidden only when account, person, checks label, description and person
			// status amount are all gone, that is, when nothing sits below the card header.
			if ((holder.mAccount.getVisibility() == View.GONE)
					&& (holder.mPerson.getVisibility() == View.GONE)
					&& (holder.mChecks.getVisibility() == View.GONE)
					&& (holder.mDescription.getVisibility() == View.GONE)
					&& (holder.mPersonStatusAmount.getVisibility() == View.GONE))
				holder.separator1.setVisibility(View.GONE);
			else
				holder.separator1.setVisibility(View.VISIBLE);

			// Sub transaction!
			if (transactions.hasSubTransaction(position))
				holder.mIndicatorIcon.setVisibility(View.VISIBLE);
			else
				holder.mIndicatorIcon.setVisibility(View.GONE);

			// Handle selection of item
			if ((editingItem != null) && (editingItem.groupPos == position)
					&& (editingItem.childPos == -1))
				convertView
						.setBackgroundResource(R.drawable.item_sticky_note_selected_selector);
			else
				convertView
						.setBackgroundResource(R.drawable.item_sticky_note_simple_selector);
		}

		// Every path reaches here except the compact early return, which sets the same values; the
		// button listeners read these on click.
		holder.poses.groupPos = position;
		holder.poses.childPos = -1;

		return convertView;
	}

	/**
	 * Opens the checks screen in full view for the transaction of the clicked row.
	 */
	private View.OnClickListener onCheckClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// To Checks Activity
			positionHolder poses = (positionHolder) v.getTag();
			int groupIndex = poses.groupPos;
			// The transaction is fetched at click time from the stored position, not captured at
			// bind time.
			Transaction t = transactions.getTransaction(groupIndex);
			Intent i = new Intent(context, ChecksActivity.class);
			i.putExtra("Transaction", t);
			i.putExtra("ChecksViewFull", true);
			context.startActivity(i);
		}
	};

	/**
	 * Opens a transaction list filtered by a Report whose parent is this transaction's id; its
	 * other fields are fixed values.
	 */
	private View.OnClickListener onStatusPaidsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			positionHolder poses = (positionHolder) v.getTag();
			int groupIndex = poses.groupPos;
			Transaction t = transactions.getTransaction(groupIndex);
			// report of the payments made for this transaction
			Report report = new Report();
			report.amountType = 0;
			report.dateType = 5;
			report.type = 11;
			report.parent = t.id;
			Intent i = new Intent(context, TransactionsActivity.class);
			i.putExtra("Report", report);
			context.startActivity(i);
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {
		// Opens a payment form for the remaining person amount.
		@Override
		public void onClick(View v) {
			positionHolder poses = (positionHolder) v.getTag();
			int groupIndex = poses.groupPos;
			Transaction trans = transactions.getTransaction(groupIndex);
			// Types 0 and 5 open a form for a new transaction of type 6, types 1 and 4 open one of
			// type 7, and any other type does nothing. Both forms are prefilled with the same
			// person, the remaining person amount as amount1 and previousPrice, and a parentId
			// pointing at the source transaction.
			if ((trans.type != 0)
					&& (trans.type != 5)) {
				if ((trans.type == 1)
						|| (trans.type == 4)) {
					Transaction t = new Transaction();
					t.person = trans.person;
					t.amount1 = trans.getPersonAmountRemaining();
					t.previousPrice = trans.getPersonAmountRemaining();
					t.type = 7;
					t.parentId = trans.id;
					Intent i = new Intent(context, FormActivity.class);
					i.putExtra("FormType", Form.FORM_NEW_TRANSACTION);
					i.putExtra("Transaction", t);
					context.startActivity(i);
				}
			} else {
				Transaction t = new Transaction();
				t.person = trans.person;
				t.amount1 = trans.getPersonAmountRemaining();
				t.previousPrice = trans.getPersonAmountRemaining();
				t.type = 6;
				t.parentId = trans.id;
				Intent i = new Intent(context, FormActivity.class);
				i.putExtra("FormType", Form.FORM_NEW_TRANSACTION);
				i.putExtra("Transaction", t);
				context.startActivity(i);
			}
		}
	};

	// set editing item.
	public void setEditingItem(positionHolder position) {
		// getView compares the stored object by its field values, and notifyDataSetChanged rebinds
		// the rows so the highlight moves; passing null clears it.
		editingItem = position;
		notifyDataSetChanged();
	}

	// get editing item.
	public positionHolder getEditingItem() {
		// Returns the stored reference itself, so changing its fields changes what the next bind
		// compares against.
		return editingItem;
	}
}
