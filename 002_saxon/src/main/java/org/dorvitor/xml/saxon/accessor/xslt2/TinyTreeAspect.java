/*
 * Wraps a Saxon NodeInfo tree so it can be passed between transreptors as a representation. Only
 * this package or a subclass can construct one.
 */
package org.dorvitor.xml.saxon.accessor.xslt2;

import net.sf.saxon.om.NodeInfo;

/**
 * Holds a Saxon tree
 */

public class TinyTreeAspect {
  protected NodeInfo tree = null;
  protected TinyTreeAspect(NodeInfo tree) {
    this.tree = tree;
    }
  public NodeInfo getTree() {
    return tree;
    }
  }
