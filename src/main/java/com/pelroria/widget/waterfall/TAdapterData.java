/*
 * Plain holder of a single public count field, with no behaviour.
 */
package com.pelroria.widget.waterfall;

public class TAdapterData {
  public int count;
}
