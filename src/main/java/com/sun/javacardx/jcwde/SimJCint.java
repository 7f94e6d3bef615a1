/*
 * Creates an int array of the given length and registers it through SimSystem.addTransientArray
 * with event before returning it.
 */
package com.sun.javacardx.jcwde;

import com.sun.javacard.jcwde.SimSystem;

import javacard.framework.SystemException;

public class SimJCint 
{

  public static int[] makeTransientIntArray( short length, byte event )
	   throws SystemException
  {
    int[] array = new int[length];
    SimSystem.addTransientArray(array,event);
    return array;
  }
}
