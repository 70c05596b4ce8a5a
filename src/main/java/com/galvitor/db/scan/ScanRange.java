package com.galvitor.db.scan;

import org.ojai.annotation.API;
import org.ojai.store.QueryCondition;

/**
 * <p>Interface for a MapR-DB table range.
 * ScanRange encapsulates a query condition and the preferred locations
 * of the tablets that serve it.
 *
 */
@API.Public
public interface ScanRange {

	/**
	 * Condition that restricts the scan to this range.
	 */
	public QueryCondition getCondition();

	public String[] getLocations();

}
