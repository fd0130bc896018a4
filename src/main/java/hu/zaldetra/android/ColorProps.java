/*
 * Plain holder for one colour's red, green and blue components.
 */
package hu.zaldetra.android;

class ColorProps {
    int red;
    int green;
    int blue;
}
