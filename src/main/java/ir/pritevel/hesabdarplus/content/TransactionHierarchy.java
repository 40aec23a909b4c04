/*
 * Wraps a list of transactions together with their Amounts totals for list display. The list is
 * stored by reference, so later changes made by the caller show through.
 */
package ir.pritevel.hesabdarplus.content;

import java.io.Serializable;
import java.util.ArrayList;

public class TransactionHierarchy implements Serializable {

	private static final long serialVersionUID = 1649942543311147555L;

	private ArrayList<Transaction> transactions;
	private ArrayList<ArrayList<Transaction>> subTransactions;
	private Amounts totals;

	public TransactionHierarchy(ArrayList<Transaction> transactions, Amounts totals) {
		super();
		this.transactions = transactions;
		this.totals = totals;
	}

	public ArrayList<Transaction> getTransactions() {
		return transactions;
	}

	/**
	 * The position must lie between zero and getTransactionsCount() minus one, or ArrayList throws
	 * IndexOutOfBoundsException.
	 */
	public Transaction getTransaction(int position) {
		return transactions.get(position);
	}

	public Transaction getSubTransaction(int parentPos, int childPos) {
		return subTransactions.get(parentPos).get(childPos);
	}

	public int getSubTransactionsCount(int parentPos) {
		return subTransactions.get(parentPos).size();
	}

	public int getTransactionsCount() {
		return transactions.size();
	}

	/**
	 * Always returns false whatever the position, so every transaction is reported as having no
	 * children.
	 */
	public boolean hasSubTransaction(int position) {
		return false;
	}

	public Amounts getTotals() {
		return totals;
	}

	public void setTotals(Amounts totals) {
		this.totals = totals;
	}

}
