package com.ixdaria.obc.core;

/**
 * The product the install folder belongs to, by its product code.
 */
public abstract class ProductType
{
    public static final String NEW_LINE = System.getProperty("line.separator");

    /**
     * The product code; the default data home is "<user.home>/.<code>".
     */
    public abstract String getCode();
}
