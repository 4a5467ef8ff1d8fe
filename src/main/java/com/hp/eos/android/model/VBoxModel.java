/*
 * Declares a ViewModel subtype that adds no fields or behavior of its own.
 */
package com.hp.eos.android.model;

public class VBoxModel extends ViewModel {

    private static final long serialVersionUID = 1L;
}
