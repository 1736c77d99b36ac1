/*
 * Empty marker type for ads plug-ins; it declares no methods.
 */
package com.elravik.framework;

public interface InterfaceAds {
}
