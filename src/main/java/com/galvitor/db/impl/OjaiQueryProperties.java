/*
 * Lets a query report which execution path ran it, which index it used, and its plan.
 */
package com.galvitor.db.impl;

import java.util.List;
import java.util.Map;

import org.ojai.annotation.API;

@API.Internal
public interface OjaiQueryProperties {
  public enum QueryPath {
    DIRECT,
    DRILL;
  }

  public QueryPath getQueryPath();

  public String getIndexUsed();

  public void getQueryPlan(List<Map<String, Object>> queryPlan);
}
