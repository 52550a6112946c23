/*
 * Declares an empty final class with no fields or methods.
 */
package com.gardazo.xpos.utils;

public final class UtilsHolder {
}
