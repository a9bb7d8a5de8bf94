/*
 * Empty interface implemented by ServiceVariable; it declares no operations.
 */
package com.allavan.access.client.mbean;

public interface ServiceVariableMBean {
}
