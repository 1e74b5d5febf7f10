package com.norvono.dirigible.module;

import com.norvono.dirigible.gear.file.properties.Parameter;
import com.norvono.dirigible.hold.db.DBSource;
import com.norvono.dirigible.hold.distribution.DispersedBasis;
import com.norvono.dirigible.instrument.DataBase;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Baseclass direct to roughly analog access process of spare-time.
 *
 * Perform from an outer concealment to the spare-time directly, expect:
 * 1.build
 * 2.modify
 * 3.remove
 * 4.delete
 * 5.search
 *
 */
public abstract class DBModule extends BaseModule {
	/**
	 * Postfix appended to a resource name to get its history table.
	 *
	 */
	public static String HISTORY_POSTFIX = "H";

	/**
	 * Build datas.
	 *
	 * @param dataBuddle The connection id.
	 * @param connectionCode The code of connection source.
	 * @param connection The connection.
	 * @param resource the resource name will be built.
	 * @param account The user id.
 	 * @param secret The user secret grades.
	 * @param secrecy The user secret grades.
	 * @param parameters The parameters.
	 * @param values The datas will be built.
	 * @return The datas built.
	 * @throws Exception The exception that has occurred.
	 */
	protected List<Map<String, Object>> build(
		String dataBuddle,
		String connectionCode,
		Connection connection,
		String resource,
		String account,
		String secret,
		String secrecy,
		Map<String, Object> parameters,
		List<Map<String, Object>> values
	) throws Exception {
		// Every row without a CODE receives a generated one before the insert, so the list
		// returned to the caller carries the key of each built row. Rows that already have a CODE
		// keep it unchanged.
		for (int index = 0; index < values.size(); index++) {
			Map<String, Object> value = values.get(index);

			if (value.get("CODE") == null) {
				value.put("CODE", DataBase.generateUnicode());
			}
		}

		// The code fill happens on the same map objects that are passed here, so the build call
		// and the returned list see identical keys.
		DBSource.getInstance().build(
				dataBuddle,
				resource,
				connectionCode,
				connection,
				values
			);

		return values;
	}

	/**
	 * Modify datas.
	 *
	 * @param buddle The connection id.
	 * @param connectionCode The code of connection source.
	 * @param connection the connection to modify.
	 * @param resource The resource name will be modified.
	 * @param account The user id.
	 * @param secret The user secret grades.
	 * @param secrecy The user secret grades.
	 * @param parameters the parameters.
	 * @param values The datas will be modified.
	 * @param oldDatas The conditions of the datas will be modified.
	 * @param conditionExpression The condition expression.
	 * @param records Current records before modified.
	 * @throws Exception The exception that has occurred.
	 */
	protected void modify(
		String buddle,
		String connectionCode,
		Connection connection,
		String resource,
		String account,
		String secret,
		String secrecy,
		Map<String, Object> parameters,
		List<Map<String, Object>> values,
		List<Map<String, Object>> oldDatas,
		String conditionExpression,
		List<Object[]> records
	) throws Exception {
		// Element 3 of the definition is read as a String array of column settings; checkHistory
		// and checkLogicDelete both decide from it.
		Object[] resourceDefinition = DBSource.getInstance().getResourceDefinition(buddle, resource);

		String conditionLogicSymbolInner = " AND ";

		if (parameters.get("LOGICSYMBOLINNER") != null) {
			// Any value other than "OR" in any case, ignoring surrounding blanks, falls back to "
			// AND ".
			conditionLogicSymbolInner = toLogicSymbol(parameters.get("LOGICSYMBOLINNER"));
		}

		// History rows are written only when each value has a matching prior record at the same
		// index; a null list or a size mismatch skips history for the whole batch.
		if (records != null && records.size() == values.size()) {
			for (int index = 0; index < values.size(); index++) {
				Map<String, Object> value = values.get(index);

				if (checkHistory((String[])resourceDefinition[3])) {
					Object[] record = records.get(index);
		
					// The prior record is turned into a history row before the update, so it must
					// come from the state before modification.
					Map<String, Object> oldValue = buildHistory(account, resource, (String[])resourceDefinition[3], record);

					List<Map<String, Object>> oldValues = new ArrayList<Map<String, Object>>();
					oldValues.add(oldValue);

					// The history table name is the resource name plus "_" plus HISTORY_POSTFIX,
					// for example "ORDER" becomes "ORDER_H". The connection code falls back to the
					// row's own CONNECTION_CODE when none is given.
					DBSource.getInstance().build(
							buddle, 
							new StringBuffer(resource).append("_").append(DBModule.HISTORY_POSTFIX).toString(),
							(null != connectionCode) ? connectionCode : (String)value.get("CONNECTION_CODE"),
							connection, 
							oldValues
						);

					// The updated row is linked to the history row it replaces through CHANGE_FROM
					// and CHANGE_NUMBER; this needs the history row to be built first so its CODE
					// and CHANGE_INDEX are set.
					value.put("CHANGE_FROM", oldValue.get("CODE"));
					value.put("CHANGE_NUMBER", oldValue.get("CHANGE_INDEX"));
				}
			}
		}

		// This runs for every row, whether or not history was written above, so START_DATE is
		// never overwritten on a resource that keeps history.
		for (int index = 0; index < values.size(); index++) {
			Map<String, Object> value = values.get(index);

			if (checkHistory((String[])resourceDefinition[3])) {
				value.remove("START_DATE");
			}
		}

		DBSource.getInstance().modify(
				buddle,
				connection,
				resource,
				values,
				oldDatas,
				conditionLogicSymbolInner,
				conditionExpression
			);
	}

	/**
	 * Get old datas.
	 *
	 * @param user The buddle id.
	 * @param role The catalog id.
	 * @param dataBuddle The connection id.
	 * @param connection The connection.
	 * @param connectionCode The code of connection source.
	 * @param resource the resource name will be searched.
	 * @param parameters The user parameter.
	 * @param isHistory Whether the history records are searched.
	 * @param permitCondition The search statement.
	 * @param conditionExpression The condition expression.
	 * @return The first record found, or null when none is found.
	 * @throws Exception The exception that has occurred.
	 */
	protected Object[] getOldData(
		String user,
		String role,
		String dataBuddle,
		Connection connection,
		String connectionCode,
		String resource,
		Map<String, Object> parameters,
		boolean isHistory,
		String permitCondition,
		String conditionExpression
	) throws Exception {
		String conditionLogicSymbolInner = " AND ";
		if (parameters.get("LOGICSYMBOLINNER") != null) {
			conditionLogicSymbolInner = toLogicSymbol(parameters.get("LOGICSYMBOLINNER"));
		}
		String conditionLogicSymbolOuter = " AND ";
		if (parameters.get("LOGICSYMBOLOUTER") != null) {
			conditionLogicSymbolOuter = toLogicSymbol(parameters.get("LOGICSYMBOLOUTER"));
		}
		// The flag is false unless ISILLEGIBILITY is present; Boolean.valueOf makes any text other
		// than "true", in any case, false.
		boolean grandTotal = false;
		if (parameters.get("ISILLEGIBILITY") != null) {
			grandTotal = Boolean.valueOf(String.valueOf(parameters.get("ISILLEGIBILITY")));
		}
		// The account and secret default to "0" when SECRET or SECRECY is absent.
		String account = String.valueOf("0");
		if (parameters.get("SECRET") != null) {
			account = String.valueOf(parameters.get("SECRET"));
		}
		String secret = String.valueOf("0");
		if (parameters.get("SECRECY") != null) {
			secret = String.valueOf(parameters.get("SECRECY"));
		}
		// The caller's parameter map is changed here: the MANAGER setting is stored under
		// "account.norvono" before the search.
		parameters.put("account.norvono",
			Parameter.getStringItem("systematism","conf","parameter.properties","MANAGER"));
		// Page number and record count are both 0, and only the first row of the result is used.
		Object[] result = DBSource.getInstance().search(
				user,
				role,
				dataBuddle,
				resource,
				connection,
				connectionCode,
				parameters,
				0,
				0,
				account,
				secret,
				permitCondition,
				null,
				conditionLogicSymbolInner,
				conditionLogicSymbolOuter,
				grandTotal,
				conditionExpression,
				new String(),
				null,
				false,
				isHistory,
				false,
				DataBase.getIdentifier(new String[] {DispersedBasis.getResourceIdentifier(dataBuddle), resource})
			);
		
		// Element 0 of the search result holds the matched rows.
		List<Object[]> current = (ArrayList<Object[]>)result[0];

		if (current.size() > 0) {
			Object[] record = current.get(0);
			// Element 6 of the returned row is set to "0", and this changes the row object taken
			// from the result list.
			record[6] = "0";
			
			return record;
		}else {
			return null;
		}
	}
	
	/**
	 * Remove datas.
	 *
	 * @param dataBuddle Current buddle.
	 * @param connectionId The connection id.
	 * @param connection Current connection.
	 * @param resource The resource name will be removed.
	 * @param parameters The user parameter.
	 * @param oldDatas The conditions of the datas will be removed.
	 * @param conditionExpression The condition expression.
	 * @param substituteConnections The substitute connections.
	 * @throws Exception The exception that has occurred.
	 */
	protected void remove(
		String dataBuddle,
		String connectionId,
		Connection connection,
		String resource,
		Map<String, Object> parameters,
		List<Map<String, Object>> oldDatas,
		String conditionExpression,
		Map<String, Connection> substituteConnections
	) throws Exception {
		Object[] resourceDefinition = DBSource.getInstance().getResourceDefinition(connectionId, resource);
		List<Map<String, Object>> values = new ArrayList<Map<String, Object>>();

		// On a history resource, one update map is built per old row, each with an END_DATE set to
		// the current epoch milliseconds.
		if (checkHistory((String[])resourceDefinition[3])) {
			for (int index = 0; index < oldDatas.size(); index++) {
				Map<String, Object> value = new HashMap<String, Object>();
	
				// IS_ACTIVE becomes "true" only when the parameter reads "true" in any case;
				// absent or any other value gives "false".
				value.put("IS_ACTIVE", String.valueOf(Boolean.valueOf(String.valueOf(parameters.get("IS_ACTIVE")))));
				value.put("END_DATE", String.valueOf(System.currentTimeMillis()));
	
				values.add(value);
			}
		}

		// Without history, a non-empty condition expression still gets one map that only sets
		// IS_ACTIVE. A null conditionExpression throws here.
		if (values.size() == 0 && conditionExpression.length() > 0) {
			Map<String, Object> value = new HashMap<String, Object>();

			value.put("IS_ACTIVE", String.valueOf(Boolean.valueOf(String.valueOf(parameters.get("IS_ACTIVE")))));

			values.add(value);
		}

		// In preview mode nothing is written.
		if (!Boolean.valueOf(String.valueOf(parameters.get("isPreview.norvono")))) {
			// A logically deleted resource is updated in place with the maps built above;
			// otherwise its rows are removed.
			if (checkLogicDelete((String[])resourceDefinition[3])) {
				DBSource.getInstance().modify(
						connectionId,
						connection, 
						resource, 
						values,
						oldDatas,
						" AND ",
						conditionExpression
					);
			} else {
				// The preview flag passed here is always false, because this branch is reached
				// only when preview is off.
				DBSource.getInstance().remove(
						connectionId, 
						connection, 
						resource, 
						oldDatas,
						" AND ",
						conditionExpression,
						substituteConnections,
						Boolean.valueOf(
							String.valueOf(
								parameters.get("isPreview.norvono")
							)
						).booleanValue()
					);
			}
		}
	}

	/**
	 * Delete datas.
	 *
	 * @param pool Current buddle.
	 * @param connection SQL connection to update.
	 * @param buddle The connection id.
	 * @param resource The delete resource.
	 * @param parameters The user parameter.
	 * @param oldDatas The conditions of the datas will be deleted.
	 * @param conditionExpression The condition expression.
	 * @param substituteConnections The substitute connections.
	 * @throws Exception The exception that has occurred.
	 */
	protected void delete(
		String pool,
		Connection connection,
		String buddle,
		String resource,
		Map<String, Object> parameters,
		List<Map<String, Object>> oldDatas,
		String conditionExpression,
		Map<String, Connection> substituteConnections
	) throws Exception {
		Object[] resourceDefinition = DBSource.getInstance().getResourceDefinition(buddle, resource);
		List<Map<String, Object>> values = new ArrayList<Map<String, Object>>();

		// The maps built here are not passed to the remove call below, which always removes
		// physically.
		if (checkHistory((String[])resourceDefinition[3])) {
			for (int index = 0; index < oldDatas.size(); index++) {
				Map<String, Object> value = new HashMap<String, Object>();
	
				value.put("IS_ACTIVE", String.valueOf(Boolean.valueOf(String.valueOf(parameters.get("IS_ACTIVE")))));
				value.put("END_DATE", String.valueOf(System.currentTimeMillis()));
	
				values.add(value);
			}
		}
		
		DBSource.getInstance().remove(
				buddle, 
				connection, 
				resource, 
				oldDatas,
				" AND ",
				conditionExpression,
				substituteConnections,
				Boolean.valueOf(
					String.valueOf(parameters.get("isPreview.norvono"))).booleanValue()
			);
	}

	/**
	 * Search datas.
	 *
	 * @param pool The buddle id.
	 * @param context The catalog id.
	 * @param scope The connection id.
	 * @param connection SQL connection to search.
	 * @param connectionCode The code of connection source.
	 * @param resource The search resource.
	 * @param parameters The search conditions.
	 * @param pageNumber The page number.
	 * @param recordNumber The record count each page.
	 * @param secret The secret of current user depend.
	 * @param secrecy The secrecy of current user depend.
	 * @param permitCondition The search statement.
	 * @param condition The default condition.
	 * @param conditionExpression The condition expression.
	 * @param secretExpression The secret expression.
	 * @param orders The order by's columns.
	 * @param isDescend Whether the order's sorted method is descend.
	 * @param isHistory Whether the history records are searched.
	 * @param isPermit Whether the privilege control is effect.
	 * @param root The resource identifier.
	 * @return The searched datas.
	 * @throws Exception The exception that has occurred.
	 */
	protected Object[] search(
		String pool,
		String context,
		String scope,
		Connection connection,
		String connectionCode,
		String resource,
		Map<String, Object> parameters,
		int pageNumber, 
		int recordNumber,
		String secret,
		String secrecy,
		String permitCondition,
		Map<String, Object> condition,
		String conditionExpression,
		String secretExpression,
		String[] orders,
		boolean isDescend,
		boolean isHistory,
		boolean isPermit,
		String root
	) throws Exception {
		String conditionLogicSymbolInner = " AND ";
		if (parameters.get("LOGICSYMBOLINNER") != null) {
			conditionLogicSymbolInner = toLogicSymbol(parameters.get("LOGICSYMBOLINNER"));
		}
		String conditionLogicSymbolOuter = " AND ";
		if (parameters.get("LOGICSYMBOLOUTER") != null) {
			conditionLogicSymbolOuter = toLogicSymbol(parameters.get("LOGICSYMBOLOUTER"));
		}
		// Same defaults as in getOldData: AND for both joins, and the total flag off unless
		// "true".
		boolean grandTotal = false;
		if (parameters.get("ISILLEGIBILITY") != null) {
			grandTotal = Boolean.valueOf(String.valueOf(parameters.get("ISILLEGIBILITY")));
		}
		
		return DBSource.getInstance().search(pool,
		    context,
			scope,
			resource,
			connection,
			connectionCode,
			parameters, 
			pageNumber, 
			recordNumber,
			secret,
			secrecy,
			permitCondition,
			condition,
			conditionLogicSymbolInner,
			conditionLogicSymbolOuter,
			grandTotal,
			conditionExpression,
			secretExpression,
			orders,
			isDescend,
			isHistory,
			isPermit,
			root
		);
	}

	/**
	 * Map a requested logic symbol to the SQL operator joining conditions.
	 *
	 * @param value The requested logic symbol.
	 * @return " AND " or " OR ".
	 */
	private static String toLogicSymbol(Object value) {
		// Locale.ROOT keeps upper-casing independent of the default locale, for example the
		// Turkish dotless i.
		String symbol = String.valueOf(value).trim().toUpperCase(Locale.ROOT);

		if ("OR".equals(symbol)) {
			return " OR ";
		}

		return " AND ";
	}
}
