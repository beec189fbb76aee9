/*
 * Declares an empty class with no fields or methods.
 */
package com.evsanex.utils;

public class XmlUtils {
}
