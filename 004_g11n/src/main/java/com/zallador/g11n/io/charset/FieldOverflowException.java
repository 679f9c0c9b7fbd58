package com.zallador.g11n.io.charset;

import java.io.IOException;

/**
 * Indicates that information written to a field is too large for that field.
 */
public class FieldOverflowException extends IOException {
}
