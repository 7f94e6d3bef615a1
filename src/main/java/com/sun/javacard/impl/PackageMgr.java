package com.sun.javacard.impl;

/**
 * The packages of the configured applets, by package id; MaskedApplets fills both tables.
 */
public class PackageMgr {

    /** Each package's entry, with its applets' AIDs and install method addresses. */
    public static PackageEntry[] f_pkgTable;

    /** Each package's context number, the high nibble of its applets' contexts. */
    public static byte[] packageContextTable;
}
