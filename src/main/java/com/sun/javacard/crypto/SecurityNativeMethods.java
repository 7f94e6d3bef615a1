/*
 * A static set of cryptographic entry points with no state of its own. Most methods pass their
 * arguments unchanged to one helper in the unnamed package: Sha1, Sha256, PseudoRandom,
 * EcdsaEngine, EcbCipher, RsaPkcs1Codec or AesCipher. They return that helper's result as is. Any
 * CryptoException the helper throws reaches the caller unchanged. The elliptic-curve methods share
 * state only through the caller-owned params array that they all receive. The two AES methods add
 * a constant argument, and A_B_C_D is computed entirely here.
 */
package com.sun.javacard.crypto;

import javacard.security.CryptoException;

import unnamed.Sha1;
import unnamed.Sha256;
import unnamed.PseudoRandom;
import unnamed.EcdsaEngine;
import unnamed.EcbCipher;
import unnamed.RsaPkcs1Codec;
import unnamed.AesCipher;

public class SecurityNativeMethods {

    // SHA-1 block processing with intermediate hash output
    public static void computeSHABlock(byte[] msg, byte[] hash) {
        // No offset or length is passed, so how much of msg is read and where the result lands in
        // hash are fixed by Sha1.digest, not by the caller.
        Sha1.digest(msg, hash);
    }

    // SHA-256 block processing with intermediate hash output
    public static void computeSHA256Block(byte[] msg, byte[] hash) {
        // Same contract as computeSHABlock, but forwarded to Sha256.digest, so hash must suit that
        // helper's output size.
        Sha256.digest(msg, hash);
    }

    public static void generateRandomData(byte[] buffer, short offset, short length, byte[] seed, short seedOffset, short seedLength) {
        // Both the output range and the seed range go through unchecked here, so any bounds
        // checking rests with PseudoRandom.scramble.
        PseudoRandom.scramble(buffer, offset, length, seed, seedOffset, seedLength);
    }

    // ECDSA Sign
    // priv_key, priv_key_offset: private key
    // in_data, in_data_offset, in_data_length: input data
    // temp: scratch buffer
    // out_sig, out_sig_offset: output signature
    public static short ECDSASign(byte[] priv_key, short priv_key_offset, byte[] in_data, short in_data_offset, short in_data_length, byte[] temp, byte[] out_sig, short out_sig_offset) throws CryptoException {
        // The returned short comes straight from EcdsaEngine.sign; temp and out_sig are handed
        // over without lengths, so they must already be large enough for the engine.
        return EcdsaEngine.sign(priv_key, priv_key_offset, in_data, in_data_offset, in_data_length, temp, out_sig, out_sig_offset);
    }

    public static boolean ECDSAVerify(byte[] pub_key, short pub_key_offset, byte[] in_data, short in_data_length, byte[] sig) throws CryptoException {
        // Unlike ECDSASign, in_data and sig take no offset and sig takes no length, so their
        // layout is whatever EcdsaEngine.verify expects.
        return EcdsaEngine.verify(pub_key, pub_key_offset, in_data, in_data_length, sig);
    }

    public static boolean setECDomainParameter(byte[] value, short valueOffset, short valueLength, byte type, byte[] params, byte[] temp) throws CryptoException {
        // The same params array is read or written by the set, get, validate, getK and setK
        // methods, so a value stored here is what those later calls see.
        return EcdsaEngine.setParameter(value, valueOffset, valueLength, type, params, temp);
    }

    public static short getECDomainParameter(byte type, byte[] params, byte[] dest, short destOffset) throws CryptoException {
        return EcdsaEngine.getParameter(type, params, dest, destOffset);
    }

    public static boolean validateDomainParameters(byte[] params) throws CryptoException {
        return EcdsaEngine.isValidCurve(params);
    }

    public static short getK(byte[] params) throws CryptoException {
        // getK and setK read and write through EcdsaEngine.getSlotId and setSlotId on the given
        // params array.
        return EcdsaEngine.getSlotId(params);
    }

    public static void setK(short k, byte[] params) throws CryptoException {
        EcdsaEngine.setSlotId(k, params);
    }

    public static void genECKeyPair(byte[] privKey, byte[] pubKey, short pubKeyOffset, short pubKeyLength, byte[] d, short dOffset, short dLength) throws CryptoException {
        EcdsaEngine.generateKeyPair(privKey, pubKey, pubKeyOffset, pubKeyLength, d, dOffset, dLength);
    }

    // ECB encryption
    public static void ecbEnc(byte[] key, byte[] dst, byte[] src, byte opt) throws CryptoException {
        // opt is passed through untouched; its meaning is defined by EcbCipher.
        EcbCipher.encryptBlock(key, dst, src, opt);
    }


    public static void ecbDec(byte[] key, byte[] dst, byte[] src, byte opt) throws CryptoException {
        EcbCipher.decryptBlock(key, dst, src, opt);
    }

    public static short RSAES_V15_ENCRYPT(byte[] key, short key_length, byte[] mod, short mod_length, byte[] in_data, short in_length, byte[] out_data, short out_offset, byte mode) {
        // mode and out_offset are forwarded as given, and the returned short is the codec's result
        // unchanged.
        return RsaPkcs1Codec.encryptPkcs1(key, key_length, mod, mod_length, in_data, in_length, out_data, out_offset, mode);
    }

    public static short RSADS_V15_DECRYPT(byte[] priv, short priv_length, byte[] mod, short mod_length, byte[] in_data, byte[] temp, short in_length) throws CryptoException {
        return RsaPkcs1Codec.decryptPkcs1(priv, priv_length, mod, mod_length, in_data, temp, in_length);
    }

    public static short RSASA_V15_SIGN(byte[] priv, short priv_length, byte[] mod, short mod_length, byte[] in_data, byte[] temp, short in_length) throws CryptoException {
        return RsaPkcs1Codec.signPkcs1(priv, priv_length, mod, mod_length, in_data, temp, in_length);
    }

    public static boolean RSASA_V15_VERIFY(byte[] priv, short priv_length, byte[] mod, short mod_length, byte[] in_data, byte[] sig, short in_length, short sig_length) throws CryptoException {
        return RsaPkcs1Codec.verifySignature(priv, priv_length, mod, mod_length, in_data, sig, in_length, sig_length);
    }

    public static short RSA_SIGN(byte[] priv, short priv_length, byte[] mod, short mod_length, byte[] in_data, short in_length, byte[] temp, short temp_offset) throws CryptoException {
        return RsaPkcs1Codec.decryptPrivateBlock(priv, priv_length, mod, mod_length, in_data, in_length, temp, temp_offset);
    }

    public static short RSA_SIG_DECRYPT_REC(byte[] priv, short priv_length, byte[] mod, short mod_length, byte[] in_data, short in_offset, short in_length, byte[] temp, short temp_offset) throws CryptoException {
        // Differs from RSA_SIGN by also passing an input offset, and it calls the codec's swapped
        // private-block routine.
        return RsaPkcs1Codec.decryptPrivateBlockSwapped(priv, priv_length, mod, mod_length, in_data, in_offset, in_length, temp, temp_offset);
    }

    public static short generateRSAKeyData(byte[] priv, short priv_length, byte[] mod, short mod_length, byte[] in_data, byte[] temp) {
        return RsaPkcs1Codec.generateRsaPrimes(priv, priv_length, mod, mod_length, in_data);
    }

    public static short ECSVDP_DH(byte[] privKey, short privKeyLength, byte[] params, byte[] pubKey, short pubKeyLength, byte[] secret, short secretOffset, short secretLength) {
        return EcdsaEngine.deriveSecret(privKey, privKeyLength, params, pubKey, pubKeyLength, secret, secretOffset, secretLength);
    }

    public static short ECSVDP_DHC(byte[] privKey, short privKeyLength, byte[] params, byte[] pubKey, short pubKeyLength, byte[] secret, short secretOffset, short secretLength) {
        return EcdsaEngine.deriveSecretForSlot(privKey, privKeyLength, params, pubKey, pubKeyLength, secret, secretOffset, secretLength);
    }

    public static short getDefaultDomainParameter(byte[] dest, short destOffset, short paramId) {
        return EcdsaEngine.getCurveConstant(dest, destOffset, paramId);
    }

    // AES-CBC Encryption
    public static void aesCBCEncrypt(byte[] key, byte[] dst, byte[] src, byte opt) {
        // Every call passes the fixed short 128 as the last argument, so callers cannot vary it
        // through this method; aesCBCDecrypt does the same.
        AesCipher.encrypt(key, dst, src, opt, (short) 128);
    }

    // AES_CBC Decryption
    public static void aesCBCDecrypt(byte[] key, byte[] dst, byte[] src, byte opt) {
        AesCipher.decrypt(key, dst, src, opt, (short) 128);
    }

    // Subtracts 1 from each char, then XORs it with its index
    public static String A_B_C_D (String val) {
        // A null val throws NullPointerException here; an empty string yields an empty result.
        char[] ret = new char[val.length()];
        val.getChars(0, val.length(), ret, 0);
        for (int i = 0, z = 0; i < ret.length; i++, z++) {
            // z always equals i. Example: 'b' (0x62) at index 2 gives (0x61 ^ 2) = 0x63, 'c'. The
            // value 0 at index 0 becomes -1, which the cast turns into 0xFFFF.
            ret[i] = (char)((ret[i]-1) ^ z);
        }
        return new String(ret);
    }

}
