/*
 * Holder of a request ID and its comments. The ID is boxed, so a request without one reads null,
 * and the comments stay null unless set.
 */
package com.sap.businessone.sld.complextype;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;

/**
 * One task operation request to approve, reject or cancel, with the comments of the one who processes it.
 */
public class TaskOperationRequestParam {

	@DataServiceColumn(name = "ID")
	private Integer id;

	@DataServiceColumn(name = "Comments")
	private String comments;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}
}
