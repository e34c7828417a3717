/*
 * Holds one top-level comment: its floor, reply name, post id, content and time as strings, plus
 * its replies as a net.sf.json JSONArray, so a single bean carries its nested replies in JSON
 * form. Values are stored exactly as given, with no checks.
 */
package com.dralarel.xunbao.bean;

import net.sf.json.JSONArray;

public class CommentsBean {
	private String floor;
	private String replyName;
	private String postId;
	private String content;
	private String time;
	/**
	 * The array is kept by reference, so changes made through the getter's result show up in this
	 * bean.
	 */
	private JSONArray childComments;
	public String getFloor() {
		return floor;
	}
	public void setFloor(String floor) {
		this.floor = floor;
	}
	public String getReplyName() {
		return replyName;
	}
	public void setReplyName(String replyName) {
		this.replyName = replyName;
	}
	public String getPostId() {
		return postId;
	}
	public void setPostId(String postId) {
		this.postId = postId;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public JSONArray getChildComments() {
		return childComments;
	}
	public void setChildComments(JSONArray childComments) {
		this.childComments = childComments;
	}
	public CommentsBean(String floor, String replyName, String postId,
			String content, String time, JSONArray childComments) {
		super();
		this.floor = floor;
		this.replyName = replyName;
		this.postId = postId;
		this.content = content;
		this.time = time;
		this.childComments = childComments;
	}

	
}
