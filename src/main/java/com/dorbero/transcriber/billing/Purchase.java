package com.dorbero.transcriber.billing;

/**
 * An item the user owns, as the billing listeners pass it.
 */
public class Purchase {
}
