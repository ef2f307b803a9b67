/*
 * Declares BusTuya, an empty public class with no fields or methods of its own.
 */
package com.melrero.device.reader.business;

public class BusTuya {
}
