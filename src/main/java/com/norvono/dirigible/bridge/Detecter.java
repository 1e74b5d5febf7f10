package com.norvono.dirigible.bridge;

import com.norvono.dirigible.gear.file.properties.Parameter;
import com.norvono.dirigible.hold.distribution.DispersedBasis;
import com.norvono.dirigible.hold.distribution.DispersedResource;

import java.util.List;
import java.util.Map;

/**
 * 识别：语言、目录数据与引用，取自系统数据库载入内存的 LANGUAGE、CATALOG_DATA、DATA_QUOTE 记录。
 */
public class Detecter {

	private static Detecter detecter = new Detecter();

	public static Detecter getInstance() {
		return detecter;
	}

	/**
	 * The LANGUAGE record of the first tag of the Accept-Language header that has one, else the
	 * record of DEFAULT_LANGUAGE: [12] encoding, [13] language.
	 */
	public Object[] detectLanguage(String acceptLanguage) throws Exception {
		// Tags are tried in header order, and any quality value after ';' is dropped rather than
		// used for ranking. For example, "zh-CN;q=0.9, en" tries "zh-CN" first and then "en". The
		// header must not be null.
		for (String tag : acceptLanguage.split(",")) {
			List<Object[]> languages = detect("LANGUAGE", tag.split(";")[0].trim());
			if (languages != null && languages.size() > 0) {
				return languages.get(0);
			}
		}
		// This is the fallback: the first LANGUAGE list whose first record has [13] equal to
		// DEFAULT_LANGUAGE.
		String defaultLanguage = Parameter.getStringItem("systematism", "conf", "parameter.properties", "DEFAULT_LANGUAGE");
		Map<String, List<Object[]>> languages = getRecords("LANGUAGE");
		if (languages != null) {
			for (List<Object[]> records : languages.values()) {
				if (records.size() > 0 && defaultLanguage.equals(records.get(0)[13])) {
					return records.get(0);
				}
			}
		}
		// Reached only when no header tag and no record of the default language is found.
		throw new Exception(new StringBuilder("The default language is not defined: ").append(defaultLanguage).toString());
	}

	/**
	 * The CATALOG_DATA rows of a catalog, in their sequence.
	 */
	public List<Object[]> detectData(String buddleId, String catalogId) throws Exception {
		// The index is "buddleId.catalogId"; for example, "sales" and "order" give "sales.order".
		return detect("CATALOG_DATA", new StringBuilder(buddleId).append(".").append(catalogId).toString());
	}

	/**
	 * The DATA_QUOTE rows of a catalog data.
	 */
	public List<Object[]> detectQuote(String dataCode) throws Exception {
		return detect("DATA_QUOTE", dataCode);
	}

	/**
	 * The records of a system table under one index value.
	 */
	List<Object[]> detect(String tableName, String index) {
		// Gives null both when the table is not loaded and when no rows sit under the index. It is
		// package-private because Rudder also reads CATALOG through it.
		Map<String, List<Object[]>> records = getRecords(tableName);
		return records == null ? null : records.get(index);
	}

	/**
	 * The table's in-memory records under the default connection of COMPASS_IDENTIFIER, keyed by
	 * index value.
	 */
	private Map<String, List<Object[]>> getRecords(String tableName) {
		return DispersedResource.resourceRecords.get(DispersedBasis.getConnectionResourceId(DispersedBasis.getConnectionDefaultIdentifier(
				Parameter.getStringItem("systematism", "conf", "parameter.properties", "COMPASS_IDENTIFIER")), tableName));
	}
}
