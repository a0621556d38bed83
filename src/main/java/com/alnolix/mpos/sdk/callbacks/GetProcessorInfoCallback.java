package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.ProcessorInfo;

/**
 * Get processor info callback
 */
public interface GetProcessorInfoCallback {
	/**
	 * Do
	 * @param errorCode errorCode
	 * @param processorInfo processorInfo
	 */
	void done(Integer errorCode, ProcessorInfo processorInfo);
}
