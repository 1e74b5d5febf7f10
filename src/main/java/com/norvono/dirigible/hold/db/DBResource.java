package com.norvono.dirigible.hold.db;

import com.norvono.dirigible.hold.DataResource;

/**
 * 数据库数据源。
 */
public interface DBResource extends DataResource {
}
