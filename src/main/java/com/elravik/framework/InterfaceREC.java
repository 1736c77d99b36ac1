/*
 * Empty marker type for REC plug-ins; declares no methods.
 */
package com.elravik.framework;

public interface InterfaceREC {
}
