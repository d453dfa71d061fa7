/*
 * Checks that the shared sequence counter runs up to 65024 and then starts again at 0.
 */
package com.pelrovik.boyaonetlib.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SequenceUtilTest {

    @Test
    public void wrapsToZeroAfter65024() {
        int sequence = SequenceUtil.getNewSequence();
        // 65025 steps cover a whole cycle from any starting value, so the loop is sure to reach
        // 65024 whatever earlier calls left behind.
        for (int i = 0; i < 65025 && sequence != 65024; i++) {
            sequence = SequenceUtil.getNewSequence();
        }
        assertEquals(65024, sequence);
        assertEquals(0, SequenceUtil.getNewSequence());
    }
}
