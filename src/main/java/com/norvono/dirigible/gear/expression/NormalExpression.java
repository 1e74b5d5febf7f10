/*
 * Evaluates infix expressions by operator-precedence parsing, with the operators and their
 * pairwise precedence read from an XML file that a subclass supplies through getAlgorithmFile.
 * getResult and getSymbols both call check first. check loads or reloads the static symbol map,
 * ordered symbol list and relation table whenever the file is newer than the last load, and every
 * instance and subclass shares those tables. getNormalResult splits the text into data tokens and
 * operators, converts each data token with the subclass's checkData, and passes operators to
 * pushOperator. pushOperator either stacks an operator or has the subclass's operate reduce the
 * stacks. Each instance keeps its own operator and data stacks, so one instance evaluates one
 * expression at a time.
 */
package com.norvono.dirigible.gear.expression;

import com.norvono.dirigible.gear.exception.BaseException;
import com.norvono.dirigible.gear.file.properties.Config;
import com.norvono.dirigible.gear.xml.XMLBase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public abstract class NormalExpression {
	public static final String OPERATOR_TAG = "operator";
	/**
	 * Child element names of each operator definition. loadOperator reads the values in this
	 * order: the symbol, its numeric table index, then comma-separated lists of symbols this one
	 * ranks greater than, equal to and less than.
	 */
	public static final String OPERATOR_CHILD[] = { "symbol", "index", "great", "equale", "little" };

	public static final String SPACE = " ";
	/**
	 * A data token spelled exactly like this becomes a single space through the default parameters
	 * getResult builds, because blanks inside data tokens are otherwise dropped.
	 */
	public static final String SPACE_ESCAPE = "_20_";
	/**
	 * Matches the literal "#" that getNormalResult puts at both ends of each expression; the file
	 * has to define it as an operator, otherwise those marks are read as data characters.
	 */
	protected static final String END_OPERATOR = "#";

	/**
	 * Relation codes stored in operatorRelationTable; a cell the file never sets stays 0 and
	 * matches none of them.
	 */
	protected static final int ERROR = -1;
	protected static final int LITTLE = 1;
	protected static final int EQUAL = 2;
	protected static final int GREAT = 3;

	/**
	 * Loaded tables: symbol to row/column index, symbols in file order, and the relation of the
	 * stacked operator (row) to the incoming one (column).
	 */
	protected static Map<Object, Integer> symbols = null;
	protected static List<Object> symbolsIndex = null;
	protected static int operatorRelationTable[][] = null;

	protected Stack<String> operatorStack = new Stack<String>();
	protected Stack<Object> dataStack = new Stack<Object>();

	public Object[] getSymbols() throws Exception {
		check();
		// Symbols come back in the order their definitions appear in the file.
		return symbolsIndex.toArray();
	}

	public Object getResult(String description, Map<String, Object> parameters, int maxOperator) throws Exception {
		check();
		// A null map is replaced by one that only maps the space escape; a caller's own map gets
		// no such entry.
		if (parameters == null) {
			parameters = new HashMap<String, Object>();
			parameters.put(SPACE_ESCAPE, SPACE);
		}
		return getNormalResult(description, parameters, maxOperator);
	}

	/**
	 * Modification time of the algorithm file at the last check, shared like the tables.
	 */
	private static long lastModifyTime = 0l;

	private void check() throws Exception {
		File file = getAlgorithmFile();
		if (file == null || (!file.exists())) {
			throw new BaseException(file.getAbsolutePath(), "com.norvono.dirigible.gear.expression.NormalExpression.AlgorithmIsNotDefined");
		}
		// Reloads on first use or when the file changed after the last check; the map and list are
		// created fresh here because load only adds to them.
		if (symbols == null || (file.exists() && file.lastModified() > lastModifyTime)) {
			symbols = new HashMap<Object, Integer>();
			symbolsIndex = new ArrayList<Object>();
			load(file);
		}
		if (file.exists()) {
			lastModifyTime = file.lastModified();
		}
	}

	private Object getNormalResult(String description, Map<String, Object> parameters, int maxOperator) throws Exception {
		// Null or empty text, or a lookahead width below 1, returns the description unchanged.
		if (description != null && (!description.equals("")) && maxOperator > 0) {
			// What an evaluation that threw left on the stacks is not carried into this one.
			operatorStack.clear();
			dataStack.clear();
			// Example: "a+b" becomes "#a+b#", so the first token is always the opening marker and
			// the last one the closing marker.
			StringBuffer expression = new StringBuffer("#");
			expression.append(description).append("#");
			List<Character> dataArray = new ArrayList<Character>();
			for (int i = 0; i < expression.length(); i++) {
				Character currentChar = new Character(expression.charAt(i));
				if (!Character.isWhitespace(currentChar)) {
					// Collects up to maxOperator non-blank characters starting here, skipping
					// blanks, so an operator written with blanks inside still matches; slots left
					// unfilled near the end keep the zero char.
					char[] symbolChar = new char[maxOperator];
					symbolChar[0] = currentChar;
					int prepareRead = 1;
					for (int index = 1; prepareRead < maxOperator && i < (expression.length() - index); index++) {
						if (!Character.isWhitespace(expression.charAt(i + index))) {
							symbolChar[prepareRead] = expression.charAt(i + index);
							prepareRead++;
						}
					}
					boolean isOperator = false;
					// Tries the longest candidate first: with maxOperator 2 and both ">=" and ">"
					// defined, "a > = b" matches ">=" at '>' before ">" is tried.
					for (int j = symbolChar.length; j > 0; j--) {
						if (symbols.containsKey(new String(symbolChar, 0, j))) {
							isOperator = true;
							// Characters gathered since the last operator form one data token; a
							// token equal to a parameter key is replaced by that key's value
							// before checkData converts it.
							if (dataArray.size() > 0) {
								char dataChar[] = new char[dataArray.size()];
								for (int m = 0; m < dataArray.size(); m++) {
									dataChar[m] = dataArray.get(m);
								}
								Object data = new String(dataChar);
								if (parameters.containsKey(data)) {
									data = parameters.get(data);
								}
								data = checkData(data, parameters);
								dataStack.push(data);
								dataArray = new ArrayList<Character>();
							}
							pushOperator(new String(symbolChar, 0, j));
							if (j > 1) {
								// Skips the rest of the matched operator and the blanks inside it.
								for (int skipped = 1; skipped < j;) {
									if (!Character.isWhitespace(expression.charAt(++i))) {
										skipped++;
									}
								}
								break;
							}
						}
					}
					if (!isOperator) {
						// Blanks were never added to dataArray, so "1 2+3" yields the data token
						// "12".
						dataArray.add(currentChar);
					}
				}
			}
			// Returns whatever the reductions left on top of the data stack; an empty stack makes
			// pop throw EmptyStackException.
			return dataStack.pop();
		}
		return description;
	}

	protected abstract Object checkData(Object data, Map<String, Object> parameters) throws Exception;

	/**
	 * Classic precedence parsing: LITTLE shifts, GREAT reduces via operate() and retries, EQUAL
	 * pops the matching pair such as brackets or the two end markers.
	 */
	private void pushOperator(String operator) throws Exception {
		if (operatorStack.isEmpty()) {
			operatorStack.push(operator);
		} else {
			// Both operators come from the symbol map's keys, so their indexes are always found.
			int lastOperatorIndex = symbols.get(operatorStack.lastElement()).intValue();
			int currentOperatorIndex = symbols.get(operator).intValue();

			if (operatorRelationTable[lastOperatorIndex][currentOperatorIndex] == LITTLE) {
				operatorStack.push(operator);
			} else if (operatorRelationTable[lastOperatorIndex][currentOperatorIndex] == GREAT) {
				// The reduced value goes back on the data stack, and the same incoming operator is
				// compared again with the new top for as long as the relation stays GREAT.
				dataStack.push(operate());
				pushOperator(operator);
			} else if (operatorRelationTable[lastOperatorIndex][currentOperatorIndex] == EQUAL) {
				// The incoming operator is not pushed; it cancels the stacked one.
				operatorStack.pop();
			} else if (operatorRelationTable[lastOperatorIndex][currentOperatorIndex] == ERROR) {
				throw new BaseException(operatorStack.lastElement() + " : " + operator);
			}
		}
	}

	protected abstract Object operate() throws Exception;

	/**
	 * 获取与数据计算有关的算法定义文件
	 */
	protected abstract File getAlgorithmFile() throws Exception;

	private void load(File file) throws Exception {
		if (file == null || (!file.exists())) {
			return;
		}
		Document document = XMLBase.build(file);
		loadOperator(document);
	}

	/**
	 * 载入operator定义
	 */
	private void loadOperator(Document document) throws Exception {
		if (document == null) {
			return;
		}
		NodeList nodeList = document.getElementsByTagName(OPERATOR_TAG);
		Map<Object, Object[]> definitionList = new HashMap<Object, Object[]>();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Object[] children = Config.loadSimpleNode(nodeList.item(i), OPERATOR_CHILD);
			// The index text must parse as an integer below the number of distinct symbols,
			// because the table is sized by that count.
			symbols.put(children[0], Integer.valueOf((String) children[1]));
			// A repeated symbol overwrites its map entry but is added to the list again.
			symbolsIndex.add(children[0]);
			definitionList.put(children[0], children);
		}
		operatorRelationTable = new int[definitionList.size()][definitionList.size()];

		Object[] definitionKeys = definitionList.keySet().toArray();
		for (int i = 0; i < definitionKeys.length; i++) {
			Object definitionKey = definitionKeys[i];
			Object[] definition = definitionList.get(definitionKey);
			// When a child is absent, the code and list from the previous child carry over, so
			// those cells are just written again with the same value.
			int relationIndex = ERROR;
			String relationSymbols = new String();
			if (definition[2] != null) {
				relationIndex = GREAT;
				relationSymbols = (String) definition[2];
			}
			loadOperatorRelation(definitionKey, relationIndex, relationSymbols);
			if (definition[3] != null) {
				relationIndex = EQUAL;
				relationSymbols = (String) definition[3];
			}
			loadOperatorRelation(definitionKey, relationIndex, relationSymbols);
			if (definition[4] != null) {
				relationIndex = LITTLE;
				relationSymbols = (String) definition[4];
			}
			loadOperatorRelation(definitionKey, relationIndex, relationSymbols);
		}
	}

	private void loadOperatorRelation(Object selfSymbol, int relationIndex, String relationSymbols) throws Exception {
		// Splits the comma-separated list, e.g. "+,-" sets the selfSymbol row at the '+' then '-'
		// columns. Each name before the last comma must be a defined symbol, while the final name
		// is used only if both it and selfSymbol are defined; a list starting with a comma skips
		// the loop because indexOf then returns 0.
		while (relationSymbols.indexOf(',') > 0) {
			String relationSymbol = relationSymbols.substring(0, relationSymbols.indexOf(','));
			relationSymbols = relationSymbols.substring(relationSymbols.indexOf(',') + 1);
			operatorRelationTable[symbols.get(selfSymbol)][symbols.get(relationSymbol)] = relationIndex;
		}
		if (symbols.containsKey(selfSymbol) && symbols.containsKey(relationSymbols)) {
			operatorRelationTable[symbols.get(selfSymbol)][symbols.get(relationSymbols)] = relationIndex;
		}
	}
}
