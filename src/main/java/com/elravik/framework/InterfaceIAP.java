/*
 * Empty marker type for pay plug-ins; declares no methods.
 */
package com.elravik.framework;

public interface InterfaceIAP {
}
