/*
 * Holds one nested reply's reply name, post id, content, floor id and time as strings. All five
 * are set together by the constructor and can be changed one at a time through setters, with no
 * checks, so any of them may be null.
 */
package com.dralarel.xunbao.bean;

public class ChildCommentBean {
private String replyName;
private String postId;
private String content;
private String floorId;
private String time;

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
public String getFloorId() {
	return floorId;
}
public void setFloorId(String floorId) {
	this.floorId = floorId;
}
public String getTime() {
	return time;
}
public void setTime(String time) {
	this.time = time;
}
/**
 * Takes its arguments in field order. Since there is no no-argument constructor, callers must
 * supply all five values.
 */
public ChildCommentBean(String replyName, String postId, String content,
		String floorId, String time) {
	super();
	this.replyName = replyName;
	this.postId = postId;
	this.content = content;
	this.floorId = floorId;
	this.time = time;
}


}
