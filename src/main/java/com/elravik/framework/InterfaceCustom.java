/*
 * Empty marker type for custom plug-ins; declares no methods.
 */
package com.elravik.framework;

public interface InterfaceCustom {
}
