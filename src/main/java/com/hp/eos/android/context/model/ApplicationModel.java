/*
 * Holds an application's id and the stack of its pages. Navigation works by callers pushing and
 * popping PageModel entries on the stack that getPageModels returns.
 */
package com.hp.eos.android.context.model;

import java.io.Serializable;
import java.util.Stack;

/**
 * One running application: its id and its own stack of pages, the top being the page shown.
 * Equality is identity (PageModel's equality and hash use the application, so a value-based one here
 * would recurse into the pages).
 */
public class ApplicationModel implements Serializable {

	private static final long serialVersionUID = -2379113622813622419L;

	private String id;

	/**
	 * Final, so the stack handed out stays the one this application owns, even after setId changes
	 * the id.
	 */
	private final Stack<PageModel> pageModels = new Stack<PageModel>();

	public ApplicationModel(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Returns the live stack, so callers that change it change the application's pages.
	 */
	public Stack<PageModel> getPageModels() {
		return pageModels;
	}
}
