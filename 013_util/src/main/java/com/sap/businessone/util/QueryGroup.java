/*
 * Lists twenty query groups in a fixed order: constant i matches character i of a category's
 * PermMask, and permId is the index read from the user's ALLOWENCES string.
 */
package com.sap.businessone.util;

enum QueryGroup {QUERY_GROUP_1(134), QUERY_GROUP_2(135), QUERY_GROUP_3(136), QUERY_GROUP_4(137),
		QUERY_GROUP_5(336), QUERY_GROUP_6(337), QUERY_GROUP_7(338), QUERY_GROUP_8(339),
		QUERY_GROUP_9(340), QUERY_GROUP_10(341), QUERY_GROUP_11(342), QUERY_GROUP_12(343),
		QUERY_GROUP_13(344), QUERY_GROUP_14(345), QUERY_GROUP_15(346), QUERY_GROUP_16(347),
		QUERY_GROUP_17(348), QUERY_GROUP_18(349), QUERY_GROUP_19(350), QUERY_GROUP_20(351);

	public final int permId;

	QueryGroup(int permId) {
		this.permId = permId;
	}
}
