/*
 * Checks UniversalExpression.getResult on arithmetic and text, with PRICE, AMOUNT and NAME passed
 * in as strings.
 */
package com.norvono.dirigible.instrument.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.norvono.dirigible.gear.exception.BaseException;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class UniversalExpressionTest {

	private static Object evaluate(String expression) throws Exception {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("PRICE", "2.5");
		parameters.put("AMOUNT", "3");
		parameters.put("NAME", "ab");
		return new UniversalExpression().getResult(expression, parameters, 3);
	}

	@Test
	public void followsPrecedenceAndBrackets() throws Exception {
		// compareTo is used rather than equals, so 12.5 matches whatever scale the result carries.
		// 2.5*(3+2) gives 12.5, while without the brackets precedence would give 2.5*3+2 = 9.5.
		assertEquals(0, new BigDecimal("12.5").compareTo((BigDecimal) evaluate("PRICE*(AMOUNT+2)")));
		assertEquals(0, new BigDecimal("4.5").compareTo((BigDecimal) evaluate("PRICE*AMOUNT-6/2")));
		// With a text operand, + joins rather than adds. c is not a parameter and stands as
		// literal text.
		assertEquals("abc", evaluate("NAME+c"));
	}

	@Test(expected = BaseException.class)
	public void refusesArithmeticOnText() throws Exception {
		evaluate("NAME*2");
	}

	@Test
	public void startsAfreshAfterAFailure() throws Exception {
		UniversalExpression expression = new UniversalExpression();
		try {
			expression.getResult("1+NAME*2", null, 3);
			fail();
		} catch (BaseException e) {
		}
		assertEquals(0, new BigDecimal("6").compareTo((BigDecimal) expression.getResult("2*3", null, 3)));
	}
}
