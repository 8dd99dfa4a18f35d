/*
 * ProductType whose getCode returns "cbp"; it has no other members.
 */
package com.ixdaria.obc.core;

public class CbpProductType extends ProductType
{
    public String getCode()
    {
        return("cbp");
    }
}
