/*
 * ProductType whose getCode returns "obc"; it has no other members.
 */
package com.ixdaria.obc.core;

public class DefaultProductType extends ProductType
{
    public String getCode()
    {
        return("obc");
    }
}
