/*
 * Checks Decimal arithmetic and formatting, Weight parsing and conversion, and PackedValues
 * encoding and labels, all as plain objects. The expected strings show the rules the program's
 * numbers keep. Results carry at most nine places, and format rounds halves away from zero. Packed
 * values keep three places and top out at 16383.4.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The numbers the food values, portions and totals rest on.
 */
public class ValuesTest {
	@Test
	public void decimalsAddMultiplyDivideAndRound() {
		// A sum keeps the longer scale, so 1.5 + 0.25 gives 1.75. Mixed signs give -1.25 and
		// -0.75.
		assertEquals("1.75", new Decimal("1.5").add(new Decimal("0.25")).toString());
		assertEquals("-1.25", new Decimal("-1.5").add(new Decimal("0.25")).toString());
		assertEquals("-0.75", new Decimal("0.5").add(new Decimal("-1.25")).toString());
		// A product adds the scales: one place and two places give 3.375.
		assertEquals("3.375", new Decimal("1.5").multiply(new Decimal("2.25")).toString());
		// ten places round to nine
		assertEquals("0.150000000", new Decimal("0.15000").multiply(new Decimal("1.00000")).toString());
		// Division stops at nine places.
		assertEquals("0.333333333", new Decimal(1).divide(new Decimal(3)).toString());
		// a consumed total: quantity * value per 100 / 100
		assertEquals("30", new Decimal(250).multiply(new Decimal(12)).divide(new Decimal(100)).toString());
		// Halves round away from zero: 1.25 gives 1.3 and -1.25 gives -1.3.
		assertEquals("1.3", new Decimal("1.25").format(1));
		assertEquals("-1.3", new Decimal("-1.25").format(1));
		// The second argument is the number of places, so 105 with 2 is 1.05.
		assertEquals("1.05", new Decimal(105, 2).toString());
		// wholePart drops the fraction toward zero, so -1.75 gives -1.
		assertEquals(-1, new Decimal("-1.75").wholePart());
		// A blank string reads as zero, yet .5 with no leading digit throws.
		assertEquals("0", new Decimal("  ").toString());
	}

	@Test
	public void badDecimalsThrow() {
		try {
			new Decimal(".5");
			fail();
		} catch (NumberFormatException expected) {
		}
		try {
			new Decimal("1.a");
			fail();
		} catch (NumberFormatException expected) {
		}
		try {
			new Decimal(1).divide(new Decimal(0));
			fail();
		} catch (ArithmeticException expected) {
		}
	}

	@Test
	public void weightsParseStepAndConvert() {
		// Grams count in 10g steps: 250g is 25 steps, and 30 steps are 300g.
		Weight grams = new Weight("250g");
		assertEquals(25, grams.roundedAmount());
		grams.setAmount(30);
		assertEquals(" [300g]", Weight.withBrackets(grams));
		// A bare number, spaces and all, is taken as grams.
		Weight odd = new Weight(" 25 ");
		assertEquals(25, odd.roundedAmount());
		odd.setAmount(30);
		assertEquals("30g", odd.toString());
		// Ounces keep two places and count in quarters, so 1.5oz is 6 steps. At 28.35g an ounce,
		// 1.5oz is 42.525g and 8oz is 226.800g.
		Weight ounces = new Weight("1.5oz");
		assertEquals("1.50oz", ounces.toString());
		assertEquals(6, ounces.roundedAmount());
		assertEquals("42.525", ounces.toQuantity().toString());
		assertEquals("226.800", new Weight("8oz").toQuantity().toString());
	}

	@Test
	public void packedValuesKeepFourteenBitsAndThreePlaces() {
		// Read back with three places, 12345.67 rounds to a whole number, -4 becomes 0 and 0.0005
		// rounds up to 0.001.
		Decimal[] values = { new Decimal("30.8"), new Decimal("12345.67"), new Decimal(0),
				new Decimal(-4), new Decimal("0.0005") };
		byte[] packed = new PackedValues("FIG".getBytes(), values).toByteArray();
		assertEquals("FIG", PackedValues.stringFrom(packed));
		Decimal[] back = new PackedValues(packed).toValues();
		assertEquals("30.800", back[0].toString());
		assertEquals("12346.000", back[1].toString());
		assertEquals("0.000", back[2].toString());
		assertEquals("0.000", back[3].toString());
		assertEquals("0.001", back[4].toString());
	}

	@Test
	public void onlyAmountsThatPackAreTaken() throws Exception {
		// 16383.4 is the highest amount accepted. 16383.5 is refused with a message naming the
		// input.
		assertEquals("16383.4", PackedValues.parseLimited("16383.4").toString());
		try {
			PackedValues.parseLimited("16383.5");
			fail();
		} catch (Exception e) {
			assertEquals("16383.5 is too high", e.getMessage());
		}
	}

	@Test
	public void unitsAndAmountsFormatPerLabel() {
		assertEquals("Calories (Kcal)", PackedValues.formatUnit(0, false));
		assertEquals("Fat  (g)", PackedValues.formatUnit(1, false));
		// The ounce flag switches the unit in the label from g to oz.
		assertEquals("Fibre  (oz)", PackedValues.formatUnit(4, true));
		// Calories format as whole numbers, so 51.5 gives 52, and other labels to one place. In
		// ounces, 28.35g gives 1.00, and a negative shows as 0.0.
		assertEquals("52", PackedValues.formatAmount(0, new Decimal("51.5"), false));
		assertEquals("0.3", PackedValues.formatAmount(1, new Decimal("0.25"), false));
		assertEquals("1.00", PackedValues.formatAmount(1, new Decimal("28.35"), true));
		assertEquals("0.0", PackedValues.formatAmount(2, new Decimal(-3), false));
	}
}
