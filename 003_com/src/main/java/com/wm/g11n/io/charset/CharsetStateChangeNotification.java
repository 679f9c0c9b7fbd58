package com.wm.g11n.io.charset;

//This is a class that signifies that a state change has occurred
public class CharsetStateChangeNotification extends Throwable {
    /**
     * This extends Throwable, not Exception, so catch (Exception) blocks do not intercept it.
     */
    int bytesConsumed = 0;

    public CharsetStateChangeNotification(int bytesConsumed) {
        this.bytesConsumed = bytesConsumed;
    }

    public int getCount() {
        return bytesConsumed;
    }
}
