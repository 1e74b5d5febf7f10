/*
 * Evaluates expressions whose operands may be decimals or text. checkData turns each operand into
 * a BigDecimal when it parses as one and keeps it as text otherwise. operate then pops one
 * operator and two operands from the base class's stacks and combines them.
 */
package com.norvono.dirigible.instrument.expression;

import com.norvono.dirigible.gear.exception.BaseException;
import com.norvono.dirigible.gear.expression.NormalExpression;
import com.norvono.dirigible.gear.file.properties.Configuration;

import java.io.File;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Map;

/**
 * Arithmetic over numbers (+ - * / and brackets), with + joining texts; the operators and their
 * precedence come from conf/expression.xml.
 */
public class UniversalExpression extends NormalExpression {

	/**
	 * For example "3" becomes BigDecimal 3 and "abc" stays the String "abc". A null datum becomes
	 * the text "null" through String.valueOf.
	 */
	protected Object checkData(Object data, Map<String, Object> parameters) throws Exception {
		String text = String.valueOf(data);
		try {
			return new BigDecimal(text);
		} catch (NumberFormatException e) {
			return text;
		}
	}

	protected Object operate() throws Exception {
		String operator = operatorStack.pop();
		// The right operand is on top, so it is popped first. For 6 / 3, second is 3 and first is
		// 6.
		Object second = dataStack.pop();
		Object first = dataStack.pop();
		if (first instanceof BigDecimal && second instanceof BigDecimal) {
			BigDecimal left = (BigDecimal) first;
			BigDecimal right = (BigDecimal) second;
			if ("+".equals(operator)) {
				return left.add(right);
			} else if ("-".equals(operator)) {
				return left.subtract(right);
			} else if ("*".equals(operator)) {
				return left.multiply(right);
			} else if ("/".equals(operator)) {
				// DECIMAL64 rounds to 16 significant digits, so 1 / 3 gives 0.3333333333333333.
				// Exact division would throw for a non-terminating quotient. Division by zero
				// still throws.
				return left.divide(right, MathContext.DECIMAL64);
			}
		} else if ("+".equals(operator)) {
			// When either side is not numeric, only + is accepted, and it joins the two as text:
			// "a" + 1 gives "a1". Any other operator falls through to the exception below.
			return String.valueOf(first) + String.valueOf(second);
		}
		throw new BaseException(first + operator + second, "com.norvono.dirigible.instrument.expression.UniversalExpression.DataIsNotNumeric");
	}

	protected File getAlgorithmFile() throws Exception {
		return Configuration.getConfigurationFile("conf", "expression.xml");
	}
}
