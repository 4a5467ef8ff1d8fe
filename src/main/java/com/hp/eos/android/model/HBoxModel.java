/*
 * Subtype of ViewModel that adds no fields or behaviour of its own.
 */
package com.hp.eos.android.model;

public class HBoxModel extends ViewModel {
    private static final long serialVersionUID = 1L;
}
