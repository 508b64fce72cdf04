/*
 * Empty subclass that gives the large widget its own provider component; NurWidget.update picks
 * the large layout from this class name.
 */
package com.branevio.ayahwall;

public class NurLarge extends NurWidget {
}
