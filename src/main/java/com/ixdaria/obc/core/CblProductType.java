/*
 * ProductType whose getCode returns "cbl"; it has no other members.
 */
package com.ixdaria.obc.core;

public class CblProductType extends ProductType
{
    public String getCode()
    {
        return("cbl");
    }
}
