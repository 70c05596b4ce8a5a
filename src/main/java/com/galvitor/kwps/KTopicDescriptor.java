/*
 * Holds a topic name and its string properties; the map is stored as given, so later changes to it
 * show through getProps.
 */
package com.galvitor.kwps;

import java.util.Map;

public class KTopicDescriptor {
  private final String name;
  private final Map<String, String> props;

  public KTopicDescriptor(String name, Map<String, String> props) {
    this.name = name;
    this.props = props;
  }

  public String getName() {
    return this.name;
  }

  public Map<String, String> getProps() {
    return this.props;
  }
}
