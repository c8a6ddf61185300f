/*
 * Holds a portion weight, either in whole grams or in quarter ounces. It is parsed from text such
 * as "150g" or "2.5oz", and text with no unit counts as grams. In grams, setAmount and
 * roundedAmount scale by a step of 10 or 1, chosen from whether the parsed amount is a multiple of
 * ten.
 */
package unnamed;

public final class Weight {
	private int amount;
	private boolean metric;
	private Decimal rounding = new Decimal(10);
	private Weight() {
	}
	
	public Weight(int amount, boolean metric) {
		this.amount = amount;
		this.metric = metric;
	}
	
	public Weight(String weight) {
		weight = weight.trim();
		boolean metric = true;
		int len = weight.length();
		if (weight.endsWith("g")) {
			weight = weight.substring(0, len-1);
		} else if (weight.endsWith("oz")) {
			weight = weight.substring(0, len-2);
			metric = false;
		}
		weight = weight.trim();
		{
			Decimal d = new Decimal(weight);
			this.metric = metric;
			if (metric) {
				this.amount = d.rescale(0).wholePart();
				// Set rounding:
				if (this.amount % 10 == 0) {
					// Whole ten multiple; add in steps of ten:
					rounding = new Decimal(10);
				} else {
					rounding = new Decimal(1);
				}
			} else {
				// In quarters:
				d.multiply(new Decimal(4));
				this.amount = d.rescale(0).wholePart();	
			}
		}
	}
	
	public final boolean isMetric() {
		return metric;
	}
	
	public final String toString() {
		return formatAmount() + (metric ? "g" : "oz");
	}
	
	public final String formatAmount() {
		if (metric) {
			return "" + amount;
		} else {
			int whole = amount / 4;
			int rem = amount % 4;
			// A remainder is shown as hundredths: 10 quarters gives "2.50" and 9 quarters gives
			// "2.25".
			return "" + whole + (rem == 0 ? "" : ("." + (25 * rem)));
		}
	}
	
	public static String withBrackets(Weight weight) {
		return " [" + weight.toString() + "]";
	}
	
	/**
	 * In grams, the argument counts steps, so with a step of 10, setAmount(15) stores 150 grams.
	 */
	public final void setAmount(int amount) {
		if (metric) {
			Decimal d = new Decimal(amount);
			d.multiply(rounding);
			this.amount = d.rescale(0).wholePart();
		} else {
			this.amount = amount;
		}
	}
	
	/**
	 * Reverses setAmount: 150 grams with a step of 10 gives 15.
	 */
	public final int roundedAmount() {
		int result = amount;
		if (metric) {
			Decimal d = new Decimal(amount);
			d.divide(rounding);
			result = d.rescale(0).wholePart();
		}
		return result;
	}
	
	public final Decimal toQuantity() {
		Decimal quantity;
		// Assumed: amount is always in quarter-ounces when !isMetric()
		if (!isMetric()) {
			// Uses 28350 thousandths of a gram per ounce, so 10 quarters gives 70875, read as
			// 70.875.
			quantity = new Decimal(28350 * amount / 4, 3);
		} else {
			quantity = new Decimal(amount);
		}
		return quantity;
	}
}
