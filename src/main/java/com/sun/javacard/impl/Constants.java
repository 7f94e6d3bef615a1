package com.sun.javacard.impl;

/**
 * Constants shared by the runtime's classes; SimAPDU implements it and reads none yet.
 */
public interface Constants {
}
