package org.soldatec.crud.util;

/**
 * Declares no fields or methods.
 */
public class SyscodeUtil {
}
