/*
 * Declares three widget actions callable through the delegate, each marked @UIThread.
 */
package com.pelroria.widget.waterfall;

import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.android.delegate.UIThread;

public interface WaterFallWidgetDelegate extends Delegate {
  @UIThread
  void closeDragDown();
  @UIThread
  void reloadData();
  @UIThread
  void scollToTop();
}
