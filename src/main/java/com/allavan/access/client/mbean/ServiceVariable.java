/*
 * Implements the empty ServiceVariableMBean interface and adds no members.
 */
package com.allavan.access.client.mbean;

public class ServiceVariable implements ServiceVariableMBean{
}
