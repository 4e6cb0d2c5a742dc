/*
 * Checked exception that records which ContentCategory failed, built from either a message or a
 * cause; setCategory can change the category later.
 */
package com.sap.businessone.content;

/**
 * content exception
 *
 */
public class ContentException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Package-private, so classes in this package can read it directly.
	 */
	ContentCategory contentCategory;

	public ContentCategory getCategory() {
		return contentCategory;
	}

	public void setCategory(ContentCategory contentCategory) {
		this.contentCategory = contentCategory;
	}

	public ContentException(ContentCategory contentCategory, String msg) {
		super(msg);
		this.contentCategory = contentCategory;
	}

	public ContentException(ContentCategory contentCategory, Throwable throwable) {
		super(throwable);
		this.contentCategory = contentCategory;
	}

}
