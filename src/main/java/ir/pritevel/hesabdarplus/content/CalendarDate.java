/*
 * Holds one calendar cell or row: a name, optional expense and income prices, and separately
 * stored total strings. The string getters show "-" in place of a missing price, while the Price
 * getters return the raw value, which may be null, for summing.
 */
package ir.pritevel.hesabdarplus.content;

import ir.pritevel.hesabdarplus.Price;

import java.io.Serializable;

public class CalendarDate implements Serializable {
	private static final long serialVersionUID = 8682758074532850191L;
	private String name;
	private Price expense;
	private Price income;
	private String totalExpense;
	private String totalIncome;
	private int currentDate;

	public CalendarDate() {
		super();
		this.name = "";
		this.expense = null;
		this.income = null;
		this.totalExpense = "";
		this.totalIncome = "";
		// Unless setCurrentDate is called, currentDate defaults to 4.
		this.currentDate = 4;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public void setExpense(Price expense) {
		this.expense = expense;
	}

	/**
	 * Returns "-" when no expense was set, and otherwise the Price's own getAmount text.
	 */
	public String getExpense() {
		return expense == null ? "-" : expense.getAmount();
	}

	public void setIncome(Price income) {
		this.income = income;
	}

	public String getIncome() {
		return income == null ? "-" : income.getAmount();
	}

	public Price getExpensePrice() {
		return this.expense;
	}

	public Price getIncomePrice() {
		return this.income;
	}

	public void setTotalExpense(String totalExpense) {
		this.totalExpense = totalExpense;
	}

	public String getTotalExpense() {
		return this.totalExpense;
	}

	public void setTotalIncome(String totalIncome) {
		this.totalIncome = totalIncome;
	}

	public String getTotalIncome() {
		return this.totalIncome;
	}
	
	public void setCurrentDate(int currentDate) {
		this.currentDate = currentDate;
	}
	
	public int getCurrentDate() {
		return this.currentDate;
	}

}
