/*
 * Empty marker type for share plug-ins; declares no methods.
 */
package com.elravik.framework;

public interface InterfaceShare {
}
