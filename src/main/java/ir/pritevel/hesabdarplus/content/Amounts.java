/*
 * Groups the expense, income and transfer totals of a period as three public Price fields.
 */
package ir.pritevel.hesabdarplus.content;

import ir.pritevel.hesabdarplus.Price;

import java.io.Serializable;

public class Amounts implements Serializable{
	private static final long serialVersionUID = 1806031692736095259L;
	public Price expense;
	public Price income;
	public Price transfer;
	
	
	/**
	 * The given references are stored as they are; nothing is copied or checked for null.
	 */
	public Amounts(Price expense, Price income, Price transfer) {
		super();
		this.expense = expense;
		this.income = income;
		this.transfer = transfer;
	}
	
	/**
	 * All three start at zero in Price.theUnit; CalendarInfo.getTotals relies on this to leave
	 * transfer at zero.
	 */
	public Amounts() {
		super();
		this.expense = new Price(0, Price.theUnit);
		this.income = new Price(0, Price.theUnit);
		this.transfer = new Price(0, Price.theUnit);
	}	
	

}
