/*
 * Wraps a list of CTAdvanceNative as a BaseVO's extended data; setExtendedData casts its argument,
 * so a non-List object throws ClassCastException.
 */
package com.calvanor.null_.core;

import com.calvanor.null_.vo.BaseVO;

import java.util.List;

public final class NativeAdvanceVO implements BaseVO {
	public List<CTAdvanceNative> advanceNatives;

	@Override
	public final void setExtendedData(Object data) {
		advanceNatives = (List<CTAdvanceNative>) data;
	}

	@Override
	public final Object getExtendedData() {
		return advanceNatives;
	}

}
