/*
 * Declares an empty public class with no fields or methods.
 */
package com.CyvaTra.TourBeschrieb;

public class Html {
}
