/*
 * Empty subclass for the small widget; it also receives the shared refresh alarm, which its
 * inherited onReceive handles for all sizes.
 */
package com.branevio.ayahwall;

public class NurSmall extends NurWidget {
}
