/*
 * A text-area model with the same settings and behaviour as TextFieldModel.
 */
package com.hp.eos.android.model;

public class TextAreaModel extends TextFieldModel {
	private static final long serialVersionUID = 1L;

}
