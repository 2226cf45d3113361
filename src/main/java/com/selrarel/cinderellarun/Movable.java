package com.selrarel.cinderellarun;

/**
 * Something in the scene that moves once per game tick.
 */
public abstract class Movable {
    public float x, y, z;

    public abstract void update();
}
