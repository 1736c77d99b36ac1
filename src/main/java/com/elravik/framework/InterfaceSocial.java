/*
 * Empty marker type for social plug-ins; declares no methods.
 */
package com.elravik.framework;

public interface InterfaceSocial {
}
