/*
 * Adds nothing to WebViewModel; gives the custom web view widget its own model type.
 */
package com.hp.marykay.customwebview;

import com.hp.eos.android.model.WebViewModel;

public class CustomWebViewModel extends WebViewModel {
}
