/*
 * Checks that a transient int array is cleared only by NativeMethods.clearTransientObjs with its
 * own clear event, while an array of the other kind keeps its values.
 */
package com.sun.javacardx.jcwde;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.jcwde.SimChannelManager;
import com.sun.javacard.jcwde.SimPrivAccess;
import com.sun.javacard.jcwde.SimSystem;

import java.util.Arrays;

import javacard.framework.JCSystem;

import org.junit.Test;

/** Transient int arrays: registered on creation, cleared on deselect and on reset. */
public class SimJCintTest {

    @Test
    public void transientIntArraysAreClearedOnDeselectAndReset() {
        // Sets up the runtime with channel 0 selected and an applet context, so that the arrays
        // made below are registered under that context.
        SimSystem.init((byte) 1);
        SimChannelManager.init((byte) 20);
        SimPrivAccess.setCurrentlySelectedChannel((byte) 0, (byte) 0);
        // package 1, applet 1: either nibble names the same deselect slot
        SimPrivAccess.setChannelContext((byte) 0, (byte) 0, (byte) 0x11, false);
        // isTransient must report the event each array was made with.
        int[] onDeselect = SimJCint.makeTransientIntArray((short) 2, JCSystem.CLEAR_ON_DESELECT);
        int[] onReset = SimJCint.makeTransientIntArray((short) 2, JCSystem.CLEAR_ON_RESET);
        assertEquals(JCSystem.CLEAR_ON_DESELECT, JCSystem.isTransient(onDeselect));
        assertEquals(JCSystem.CLEAR_ON_RESET, JCSystem.isTransient(onReset));
        Arrays.fill(onDeselect, 7);
        Arrays.fill(onReset, 7);

        // Clearing for deselect must zero only the deselect array, and the reset array must keep
        // its 7s.
        NativeMethods.clearTransientObjs((byte) 0, (byte) 0, JCSystem.CLEAR_ON_DESELECT);
        assertArrayEquals(new int[2], onDeselect);
        assertArrayEquals(new int[] {7, 7}, onReset);
        NativeMethods.clearTransientObjs((byte) 0, (byte) 0, JCSystem.CLEAR_ON_RESET);
        assertArrayEquals(new int[2], onReset);
    }
}
