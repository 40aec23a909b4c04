/*
 * Holds the data for one bar chart: bar values, horizontal labels, vertical-axis ticks, a
 * horizontal title and a bar shape resource. Values and ticks are formatted through Price in its
 * current unit.
 */
package ir.pritevel.hesabdarplus.content;

import ir.pritevel.hesabdarplus.Price;

import java.io.Serializable;
import java.util.ArrayList;

public class ChartInfo implements Serializable {

	private static final long serialVersionUID = 4119249906893896393L;
	public static final int TYPE_WEEK = 0, TYPE_MONTH = 1, TYPE_YEAR = 2;
	public ArrayList<String> horValues = new ArrayList<String>();
	public ArrayList<Long> values;
	public ArrayList<Long> verValues = new ArrayList<Long>();
	public String horTitle;
	public int barShapeRes;

	public ChartInfo() {
		this(new ArrayList<Long>());
		horValues = new ArrayList<String>();
		verValues = new ArrayList<Long>();
	}

	/**
	 * Leaves verValues untouched; only setValues() computes the ticks.
	 */
	public ChartInfo(ArrayList<Long> values) {
		this.values = values;
	}

	/**
	 * Builds 10 evenly spaced ticks. For a maximum of 0 to 10 the ticks are 1 to 10. Otherwise,
	 * for a maximum of 347: log10 gives 2, so length is 3; 3/1.2 truncates to 2, giving a step of
	 * 100. Rounding gives 300, which is below 347, so the top becomes 400 and the ticks run 40,
	 * 80, up to 400.
	 */
	public void setValues(ArrayList<Long> values) {
		this.values = values;
		long max = getMaxValue();
		verValues = new ArrayList<Long>();
		long i, step;
		if (max <= 10 && max >= 0) {

			for (i = 0; i < 10; i++)
				verValues.add(i + 1);

			return;
		}

		step = (long) Math.log10(max);
		int length = (int) (step + 1);
		step = (long) Math.pow(10, (int) (length / 1.2F));
		max = (max + step / 2) / step * step;
		if (max < getMaxValue())
			max += step;
		step = max / 10;

		for (i = 0; i < 10; i++) {
			verValues.add((i + 1) * step);
		}
	}

	/**
	 * Starts at 0, so an empty list or one with only non-positive values returns 0.
	 */
	public long getMaxValue() {
		long max = 0L, value;
		int len = values.size();
		for (int i = 0; i < len; i++) {
			value = values.get(i);
			if (value > max) {
				max = value;
			}
		}
		return max;
	}

	public String getValue(int item) {
		Price p = new Price(values.get(item), Price.theUnit);
		return p.getAmount();
	}

	public String getVerValue(int item) {
		Price p = new Price(verValues.get(item), Price.theUnit);
		return p.getAmount();
	}

}
