package com.gartevo.fcc.app;

/**
 * 群组类型。
 */
public class ScreenGroupMain {
	/** 讨论组（mygroup.groupType） */
	public static final int TYPE_DISCUSSION = 3;
}
