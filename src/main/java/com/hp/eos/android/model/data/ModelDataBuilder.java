/*
 * A chainable builder: copy pulls named values from existing data, and done returns the result.
 */
package com.hp.eos.android.model.data;

public interface ModelDataBuilder {
	public ModelDataBuilder copy(ModelData data, String name);
	
	public ModelData done();
}
