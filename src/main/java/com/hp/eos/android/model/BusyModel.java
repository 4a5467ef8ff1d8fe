/*
 * Subtype of UIModel that adds no fields or behaviour of its own.
 */
package com.hp.eos.android.model;

public class BusyModel extends UIModel {
    private static final long serialVersionUID = 1L;
}
