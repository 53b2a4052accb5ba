/*
 * Defines a callback that receives three orientation angles as floats.
 */
package Helpers;

public interface OrientationListener {

    void onOrientationChanged(float azimuth, float pitch, float roll);
}
