package com.galvitor.db.util;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tree of the column-family paths of a row. Each node is a path segment and may hold the serialized
 * buffer of the family rooted there. Nodes are keyed by level and name. insertNode and addBuffer
 * take the reader's map level, where the root map is 1; getLevel and search count from the root at
 * 0, so a node's level is one less than the map level inside it.
 */
public class MCFTree {
  private final Node root = new Node(0, "", null, null);
  private final Map<String, Node> nodes = new HashMap<String, Node>();

  public MCFTree() {
    nodes.put(key(0, ""), root);
  }

  private static String key(int level, String name) {
    return level + ":" + name;
  }

  /**
   * Adds a node under the node parentName of the level above. An existing node is kept as it is.
   */
  public void insertNode(int mapLevel, String name, String parentName, ByteBuffer buf) {
    int level = mapLevel - 1;
    if (nodes.containsKey(key(level, name))) {
      return;
    }
    Node parent = search(level - 1, parentName);
    if (parent == null) {
      throw new IllegalStateException("No parent '" + parentName + "' for '" + name + "'");
    }
    Node node = new Node(level, name, parentName, buf);
    if (parent.children == null) {
      parent.children = new LinkedHashMap<String, Node>();
    }
    parent.children.put(name, node);
    nodes.put(key(level, name), node);
  }

  public void addBuffer(int mapLevel, String name, ByteBuffer buf) {
    search(mapLevel - 1, name).buffer = buf;
  }

  /**
   * Returns null when there is no such node, and for a null name (the root's parent).
   */
  public Node search(int level, String name) {
    if (name == null) {
      return null;
    }
    return nodes.get(key(level, name));
  }

  public static class Node {
    private final int level;
    private final String fieldName;
    private final String parent;
    private ByteBuffer buffer;
    private Map<String, Node> children;
    private boolean visited;

    Node(int level, String fieldName, String parent, ByteBuffer buffer) {
      this.level = level;
      this.fieldName = fieldName;
      this.parent = parent;
      this.buffer = buffer;
    }

    public Node findChild(String name) {
      return children == null ? null : children.get(name);
    }

    public ByteBuffer getBuffer() {
      return buffer;
    }

    public boolean hasBuffer() {
      return buffer != null;
    }

    /**
     * Null when the node has no children. Iteration follows insertion order.
     */
    public Map<String, Node> getChildren() {
      return children;
    }

    public String getFieldName() {
      return fieldName;
    }

    public int getLevel() {
      return level;
    }

    public String getParent() {
      return parent;
    }

    public boolean isRoot() {
      return parent == null;
    }

    public boolean isVisited() {
      return visited;
    }

    public void setVisited() {
      visited = true;
    }

    /**
     * True when every node below this one has been visited; the node itself is not counted.
     */
    public boolean isSubtreeVisited() {
      if (children != null) {
        for (Node c : children.values()) {
          if (!c.visited || !c.isSubtreeVisited()) {
            return false;
          }
        }
      }
      return true;
    }
  }
}
