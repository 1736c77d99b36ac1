/*
 * Empty marker type for user plug-ins; declares no methods.
 */
package com.elravik.framework;

public interface InterfaceUser {
}
