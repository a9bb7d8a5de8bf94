package com.allavan.access.client.mbean;

import com.allavan.common.config.mbean.IConfigModel;

/**
 * Model of the deprecated HandleAccessConfigHandler; it holds nothing.
 */
@Deprecated
public class HandleAccessConfigModel implements IConfigModel {

	private static final long serialVersionUID = 1L;
}
