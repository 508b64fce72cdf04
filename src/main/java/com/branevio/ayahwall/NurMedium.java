/*
 * Empty subclass that gives the medium widget its own provider component; NurWidget.update picks
 * the medium layout and prayer line from this class name.
 */
package com.branevio.ayahwall;

public class NurMedium extends NurWidget {
}
