// Stand-in for the maker's cloud connection settings: a folder-backed storage needs none.
package com.ixdaria.afc.cloud;

public class CloudSettings
{
}
