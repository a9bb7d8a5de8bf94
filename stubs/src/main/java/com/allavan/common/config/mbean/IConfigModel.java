/* Stand-in for the platform's configuration model marker: what a configuration handler loads and saves. */
package com.allavan.common.config.mbean;

import java.io.Serializable;

public interface IConfigModel extends Serializable {
}
