/*
 * Empty marker type for push plug-ins; declares no methods.
 */
package com.elravik.framework;

public interface InterfacePush {
}
