/*
 * Stand-in for Facebook Conceal's SystemNativeCryptoLibrary (stubs/, see README): there is no
 * native library to load on this JVM; the stand-in Crypto uses javax.crypto instead.
 */
package com.facebook.crypto.util

class SystemNativeCryptoLibrary
