package com.dorbera.android.ping;

/**
 * Holds no state here and serves only as the value type of Results entries.
 */
@SuppressWarnings({"JavadocReference", "WeakerAccess"})
public class Results$Result {
}
