// Stand-in for the maker's destination kinds: only the pooled kind is named by the code.
package com.ixdaria.afc.cloud;

public enum DestinationType
{
    Pooled
}
