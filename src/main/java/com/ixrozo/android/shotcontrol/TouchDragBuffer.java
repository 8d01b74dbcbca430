/*
 * Accumulates signed horizontal drag distance: each setNewX adds the change from the previous x to
 * gravity, and pullGravity returns the total and clears both gravity and the baseline. For
 * example, setNewX(100), setNewX(130), setNewX(120) leaves gravity 30 then 20.
 */
package com.ixrozo.android.shotcontrol;

public class TouchDragBuffer {
        
        float gravity = 0;
        float tmpGravity;
        /**
         * The value -1 marks "no baseline yet", so an x of exactly -1 also starts a new baseline
         * instead of adding movement.
         */
        float xBase = -1;
        
        public boolean hasGravity() {
            return gravity != 0;
        }
        
        public synchronized float pullGravity() {
            tmpGravity = gravity;
            gravity = 0;
            xBase = -1;
            return tmpGravity;            
        }
        
        public synchronized void setNewX(float x) {
            if (xBase != -1){
                if (x < xBase){
                    gravity -= xBase - x;
                } else {
                    gravity += x - xBase;                    
                }
                xBase = x;
            } else {
                gravity = 0;
                xBase = x;
            }
        }
    }
