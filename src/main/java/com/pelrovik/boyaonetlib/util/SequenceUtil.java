/*
 * Hands out increasing sequence numbers from one shared, synchronized counter.
 */
package com.pelrovik.boyaonetlib.util;

public class SequenceUtil {
    /**
     * 序号，一直递增，达到65025后重置为0
     */
    private static int sequence = 0;

    public static synchronized int getNewSequence(){
        // After 65024 is returned the counter holds 65025, so the next call resets it and returns
        // 0.
        if(sequence>=65025){
            sequence = 0;
        }
        return sequence++;
    }
}
