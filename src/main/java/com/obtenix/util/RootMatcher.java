/*
 * Maps request strings to ids by prefix.
 */
package com.obtenix.util;

import java.util.ArrayList;
import java.util.List;

public class RootMatcher {
  private final int _default;
  private final List<Tagged<Integer>> _list;
  public RootMatcher(final int defaultId) {
    _default = defaultId;
    _list = new ArrayList<Tagged<Integer>>();
  }
  
  public void addRoot(final String root, final int id) {
    _list.add(new Tagged<Integer>(id, root));
  }
  
  /**
   * Roots are tried in the order added and the first prefix wins, so a longer root added after a
   * shorter one it starts with is never reached.
   */
  public int match(final String request) {
    for (final Tagged<Integer> tg : _list) {
      if (request.startsWith(tg.tag())) return tg.object();
    }
    return _default;
  }
}
