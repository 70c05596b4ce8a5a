/*
 * Holds a broker's integer id and string property map, both fixed at construction; the map is
 * stored as passed.
 */
package com.galvitor.kwps;

import java.util.Map;

public class BrokerDescriptor {
  private final int id;
  private final Map<String, String> props;

  /**
   * Yields id -1 and a null property map.
   */
  public BrokerDescriptor() {
    this(-1, null);
  }

  public BrokerDescriptor(int id, Map<String, String> props) {
    this.id = id;
    this.props = props;
  }

  public int getId() {
    return this.id;
  }

  public Map<String, String> getProps() {
    return this.props;
  }
}
