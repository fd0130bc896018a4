/*
 * Holds a 2D float vector and gives its Euclidean length, e.g. (3, 4) has length 5.
 */
package hu.zaldetra.android;

class Vector2D {
    float m_posX = 0;
    float m_posY = 0;

    Vector2D(float x, float y) {
        Set(x, y);
    }

    private void Set(float x, float y) {
        m_posX = x;
        m_posY = y;
    }

    float GetLength() {
        return (float) Math.sqrt(m_posX * m_posX + m_posY * m_posY);
    }
}
